/*
 * Fetches one partner ad in the background for an MLS id, paging values and a latitude/longitude
 * box, then reports the outcome to the listener. A null ad, or one whose isValid is false, counts
 * as a failure. A cancelled task reports cancellation instead of a result.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.apis.client.MraApiService;
import com.aldevex.apis.mra.model.PartnerAd;

public class PartnerAdTask extends AsyncTask<Void, Void, PartnerAd> {
    public interface Listener {
        void onAdLoadSuccess(PartnerAd ad);
        void onAdLoadFailure();
        void onAdLoadCancelled();
    }

    private String mlsId;
    private int page, count;
    private Listener listener;
    /**
     * Corners of the bounding box, passed to fetchPartnerAd in the order minLat, minLng, maxLat,
     * maxLng.
     */
    private double minLat, minLng, maxLat, maxLng;

    public PartnerAdTask(String mlsId, int page, int count, double minLat, double minLng, double maxLat, double maxLng, Listener l) {
        this.mlsId = mlsId;
        this.page = page;
        this.count = count;
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
        listener = l;
    }

    @Override
    protected PartnerAd doInBackground(Void... params) {
        MraApiService service = MraApiService.getInstance();

        PartnerAd ad = service.fetchPartnerAd(mlsId, page, count, minLat, minLng, maxLat, maxLng);

        return ad;
    }

    @Override
    protected void onPostExecute(PartnerAd ad) {
        if (!isCancelled() && listener != null) {
            // A missing ad and an ad that fails isValid both go to onAdLoadFailure.
            if (ad == null || !ad.isValid()) {
                listener.onAdLoadFailure();
            } else {
                listener.onAdLoadSuccess(ad);
            }
        } else if (isCancelled()) {
            listener.onAdLoadCancelled();
        }
    }
}
