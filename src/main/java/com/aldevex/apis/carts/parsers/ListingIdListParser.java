/*
 * Extracts the strings in a listing_ids array into a list; CartContactApi uses it both for cart
 * contents and for saved search results. Errors are logged, and whatever was read before them is
 * returned in a non-null result.
 */
package com.aldevex.apis.carts.parsers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Parse the list of listingIds that are in a cart or saved search result
 *  v2_carts/{customer_short_code}/contents/{cart_id}
 */
public class ListingIdListParser implements ResponseParser<ApiTypeResultList<String>> {

    @Override public ApiTypeResultList<String> parse(InputStream stream) {
        List<String> models = new ArrayList<>();
        try {
            String json = ApiManager.readStream(stream); // convert to string
            JSONObject results = new JSONObject(json);
            JSONArray jsonArray = results.getJSONArray("listing_ids");
            for(int ii=0; ii<jsonArray.length(); ++ii) {
                // optString tolerates non-string items by converting them to text, so one odd
                // element does not end the loop.
                String next = jsonArray.optString(ii);
                models.add(next);
            }
        } catch (Exception e) {
            Timber.e("Error converting JSON to CartInfo", e);
        }
        return new ApiTypeResultList<>(models);
    }
}
