/*
 * Reads the response into a string and collects the strings of a ListingKeys array, which may sit
 * at the top level or under Listings, given either as an array or as an object. Any exception is
 * logged and the keys gathered so far are returned, so callers receive a possibly empty list
 * rather than an error.
 */
package com.aldevex.apis.matrix.parser;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class ListingKeysParser implements ResponseParser<ApiTypeResultList<String>> {
	@Override
	public ApiTypeResultList<String> parse(InputStream in) {
		List<String> list = new ArrayList<>();
		try {
			String json = ApiManager.readStream(in);
			Timber.d("Json: " + json);

			JSONObject obj = new JSONObject(json);

            if (obj.has("Listings")) {
                JSONArray jsonArray = obj.optJSONArray("Listings");
                if (jsonArray != null) {
                    // Only the first element is used:
                    // {"Listings":[{"ListingKeys":["a"]},{"ListingKeys":["b"]}]} yields ["a"].
                    obj = jsonArray.getJSONObject(0);
                } else {
                    obj = obj.optJSONObject("Listings");
                }
            }

            // A missing ListingKeys array throws JSONException, and a Listings value that is
            // neither array nor object leaves obj null; both end in the catch below with an empty
            // list.
            JSONArray jsonArray = obj.getJSONArray("ListingKeys");
            if (jsonArray != null) {
                for (int i=0; i<jsonArray.length(); i++) {
                    String key = jsonArray.getString(i);
                    list.add(key);
                }
            }
		} catch (Exception ex) {
			Timber.e("Error converting JSON to SavedSearch", ex);
		}
		return new ApiTypeResultList<>(list);
	}
}
