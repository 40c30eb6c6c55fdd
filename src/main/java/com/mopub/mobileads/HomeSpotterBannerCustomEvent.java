/*
 * Serves MoPub banner requests with partner image ads. loadBanner takes a customer short code from
 * the brand config and the map center and device location from the local extras, cancels any
 * earlier task, and starts a 320x50 PartnerAdTask. The task's result goes to the ad load listener,
 * which downloads the image in an AdImageView, and the view reports back through
 * AdDownloadListener. Only the latest task is kept in adLoader, and onInvalidate cancels it.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.Coordinate;
import com.aldevex.tasks.PartnerAdTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.WebImage;

import java.util.Map;

/** MoPub banner custom event that loads partner image ads. */
public class HomeSpotterBannerCustomEvent extends CustomEventBanner
{
	public static final String KEY_CURRENT_LOCATION = "currentLocation";
	public static final String KEY_CURRENT_MAP_COORDINATES = "currentMapCoordinates";
	
	PartnerAdTask adLoader;

	/**
	 * Image view that forwards its own download callbacks to one AdDownloadListener and shows
	 * itself on success or hides itself on error.
	 */
	class AdImageView extends WebImage implements WebImage.DownloadListener
	{
		private AdDownloadListener adListener;

		public AdImageView(Context context)
		{
			super(context);
			// Routes WebImage's download callbacks to this view's own onDownloadFinished and
			// onError.
			setDownloadListener(this);
			// the banner's size (the 320x50 asked of the server): WebImage fits the image to the view, which MoPub lays out only once loaded
			float density = context.getResources().getDisplayMetrics().density;
			layout(0, 0, Math.round(320 * density), Math.round(50 * density));
		}

		@Override
		public void onDownloadFinished(String url)
		{
			setVisibility(View.VISIBLE);
			AdDownloadListener adDownloadListener = adListener;
			if ( adDownloadListener != null ) {
				adDownloadListener.onAdDownloadSuccess();
			}
		}

		@Override
		public void onError()
		{
			setVisibility(View.GONE);
			AdDownloadListener adDownloadListener = adListener;
			if ( adDownloadListener != null ) {
				adDownloadListener.onAdDownloadFailure();
			}
		}
		
		public boolean readyToDisplay()
		{
			return isDownloadComplete();
		}

		public void setAdDownloadListener(AdDownloadListener listener)
		{
			this.adListener = listener;
		}
	}

	protected interface AdDownloadListener
	{
		void onAdDownloadSuccess();

		void onAdDownloadFailure();
	}
	
	@Override
	protected void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
		String customerShortCode = getCustomerShortCode();
		Coordinate currentMapCenter = getCurrentMapCoordinates(localExtras);
		Coordinate currentLocation = getCurrentLocation(localExtras);

		// Cancels the previous request so that a stale result cannot report into a newer banner
		// load.
		TaskUtils.cancelTask(adLoader, true);
		
		adLoader = new PartnerAdTask(
			customerShortCode, 
			320, 50, 
			currentMapCenter.getLatitude(), 
			currentMapCenter.getLongitude(),
			currentLocation.getLatitude(), 
			currentLocation.getLongitude(),
			new HomeSpotterBannerCustomEvent$AdLoadListener(this, context, listener));
		adLoader.execute();
	}

	@Override
	protected void onInvalidate()
	{
		TaskUtils.cancelTask(adLoader, true);
	}

	protected Coordinate getCurrentLocation(Map<String, Object> localExtras)
	{
		// Falls back to (0, 0) when the key is missing or holds something other than a Coordinate;
		// the map-center lookup below follows the same rule.
		if ( localExtras.containsKey(KEY_CURRENT_LOCATION) ) {
			Object data = localExtras.get(KEY_CURRENT_LOCATION);
			if ( data instanceof Coordinate ) {
				return (Coordinate)data;
			}
		}
		
		return new Coordinate(0d, 0d);
	}
	
	protected Coordinate getCurrentMapCoordinates(Map<String, Object> localExtras)
	{
		if ( localExtras.containsKey(KEY_CURRENT_MAP_COORDINATES) ) {
			Object data = localExtras.get(KEY_CURRENT_MAP_COORDINATES);
			if ( data instanceof Coordinate ) {
				return (Coordinate)data;
			}
		}
		
		return new Coordinate(0d, 0d);
	}

	protected String getCustomerShortCode()
	{
		String value = BrandConfig.getInstance().getString("mraCustomerShortCode");
		
		// A missing or empty config value becomes "UNKNOWN", so the request always carries a short
		// code.
		if ( value == null || TextUtils.isEmpty(value) ) {
			value = "UNKNOWN";
		}
		
		return value;
	}

	/**
	 * Sets a handler only when the ad has a link; onBannerClicked is reported only after
	 * startActivity returns without an exception.
	 */
	protected void setClickHandler(View anchor, final PartnerAd ad, final CustomEventBannerListener listener)
	{
		if ( ad != null && ad.getLink() != null ) {
			anchor.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v)
				{
					try {
						Context context = anchor.getContext();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(ad.getLink()));
						context.startActivity(intent);
						listener.onBannerClicked();
					}
					catch ( Exception ex ) {
						// Failures to open the link are ignored
					}
				}
				
			});
		}
	}
}
