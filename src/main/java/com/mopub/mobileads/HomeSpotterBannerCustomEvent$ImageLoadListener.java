/*
 * Reports an ad image's download result to the MoPub listener held by the owning load listener. A
 * failure becomes INTERNAL_ERROR. A success reports the loaded view and then attaches the click
 * handler for the ad's link.
 */
package com.mopub.mobileads;

import com.aldevex.apis.mra.model.PartnerAd;

class HomeSpotterBannerCustomEvent$ImageLoadListener implements HomeSpotterBannerCustomEvent.AdDownloadListener {
    final HomeSpotterBannerCustomEvent$AdLoadListener adLoadListener;
    final HomeSpotterBannerCustomEvent.AdImageView imageView;
    final PartnerAd ad;

    HomeSpotterBannerCustomEvent$ImageLoadListener(HomeSpotterBannerCustomEvent$AdLoadListener adLoadListener, HomeSpotterBannerCustomEvent.AdImageView imageView, PartnerAd ad) {
        this.adLoadListener = adLoadListener;
        this.imageView = imageView;
        this.ad = ad;
    }

    @Override
    public void onAdDownloadFailure() {
        this.adLoadListener.listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    public void onAdDownloadSuccess() {
        this.adLoadListener.listener.onBannerLoaded(this.imageView);
        this.adLoadListener.owner.setClickHandler(this.imageView, this.ad, this.adLoadListener.listener);
    }
}
