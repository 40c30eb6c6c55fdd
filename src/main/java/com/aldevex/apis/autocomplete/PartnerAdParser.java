/*
 * Reads a single partner ad object, with its id, link, banner and priority, from the response
 * stream.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.http.ResponseParser;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerAdParser implements ResponseParser<PartnerAd> {

    @Override
    public PartnerAd parse(InputStream stream) {
        PartnerAd ad = null;

        try {
            String jsonString = ApiManager.readStream(stream);
            JSONObject adData = new JSONObject(jsonString);
            // Missing keys do not cause a failure, because the opt getters give an empty string or
            // a priority of 0. Only invalid JSON leaves the result null.
            String adId = adData.optString("id");
            String targetUrl = adData.optString("link");
            String bannerUrl = adData.optString("banner");
            int priority = adData.optInt("pri");

            ad = new PartnerAd(adId, targetUrl, bannerUrl, priority);
        } catch (JSONException e) {

        }


        return ad;
    }
}
