/*
 * Parses a JSON object whose keys are region labels and whose values are arrays of MLS objects. It
 * builds a sorted map from label to the list of MLS models. The "_nearby" key marks its entries as
 * nearby. Any parsing error makes parse return null.
 */
package com.aldevex.mappers;

import android.text.TextUtils;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MLS;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class MlsByRegionMapper implements ResponseParser<ApiTypeResultMap<String, ArrayList<MLS>>> {

    @Override
    public ApiTypeResultMap<String, ArrayList<MLS>> parse(InputStream response) {

        try {
            // A TreeMap keeps labels in natural String order. For example, the keys "CA",
            // "_nearby" and "ny" iterate as CA, _nearby, ny, because '_' sorts between uppercase
            // and lowercase letters.
            TreeMap<String, ArrayList<MLS>> result = new TreeMap<String, ArrayList<MLS>>();
            String jsonData = ApiManager.readStream(response);
            JSONObject jObj = new JSONObject(jsonData);
            Iterator<String> keysItr = jObj.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                // A value that is not an array throws ClassCastException, which is caught below
                // and turns the whole result into null.
                JSONArray jArray = (JSONArray) jObj.get(key);
                ArrayList<MLS> mlses = new ArrayList<MLS>();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) jArray.get(i);
                    MLS mls = new MLS(jsonObj.optInt("id", 0), jsonObj.optString("name"));
                    // The comparison ignores case, so "_NEARBY" also marks its entries as nearby.
                    mls.setNearby("_nearby".equalsIgnoreCase(key));
                    if (!TextUtils.isEmpty(key)) {
                        mls.setLabel(key);
                    }
                    if (jsonObj.has("lat")) {
                        mls.setLatitude(jsonObj.optDouble("lat", 0.00));
                    }
                    if (jsonObj.has("lon")) {
                        mls.setLongitude(jsonObj.optDouble("lon", 0.00));
                    }
                    if (jsonObj.has("enable_free_mls")) {
                        mls.setHighlighted(jsonObj.optInt("enable_free_mls", 0) == 1);
                    }
                    mlses.add(mls);
                    // Because the put happens inside the inner loop, a key whose array is empty
                    // never gets an entry in the map.
                    result.put(key, mlses);
                }
            }
            return new ApiTypeResultMap<>(result);
        } catch (Exception e) {
            Timber.e("Error converting JSON to MLS List", e);
            // Callers receive null rather than an empty map when the body cannot be parsed.
            return null;
        }
    }
}
