/*
 * Turns a partner ad request's outcome into MoPub banner callbacks: a cancelled request reports
 * CANCELLED and a failed one NETWORK_NO_FILL. A valid ad gets an image view and an image listener,
 * and the view's download starts. A null or invalid ad produces no callback.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.tasks.PartnerAdTask;

class HomeSpotterBannerCustomEvent$AdLoadListener implements PartnerAdTask.Listener {
    /**
     * Package-visible so that the image listener can reach the owner and the MoPub listener
     * through this object.
     */
    final HomeSpotterBannerCustomEvent owner;
    final Context context;
    final CustomEventBanner.CustomEventBannerListener listener;

    HomeSpotterBannerCustomEvent$AdLoadListener(HomeSpotterBannerCustomEvent homeSpotterBannerCustomEvent, Context context, CustomEventBanner.CustomEventBannerListener customEventBannerListener) {
        this.owner = homeSpotterBannerCustomEvent;
        this.context = context;
        this.listener = customEventBannerListener;
    }

    @Override
    public void onAdLoadCancelled() {
        this.listener.onBannerFailed(MoPubErrorCode.CANCELLED);
    }

    @Override
    public void onAdLoadFailure() {
        this.listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onAdLoadSuccess(PartnerAd ad) {
        if (ad != null && ad.isValid()) {
            HomeSpotterBannerCustomEvent.AdImageView adView = this.owner.new AdImageView(this.context);
            adView.setImageUrl(ad.getImageUrl());
            adView.setAdDownloadListener(new HomeSpotterBannerCustomEvent$ImageLoadListener(this, adView, ad));
            adView.downloadImage();
            // Covers an image that is already complete when downloadImage returns, reporting the
            // banner and wiring its click handler straight away.
            if (adView.readyToDisplay()) {
                this.listener.onBannerLoaded(adView);
                this.owner.setClickHandler(adView, ad, this.listener);
            }
        }
    }
}
