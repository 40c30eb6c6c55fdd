/*
 * Converts the saved_searches array of a JSON body into SavedSearch objects built from each
 * entry's id and name. Malformed JSON or a missing key is logged, and the searches parsed before
 * the failure are still returned in a non-null result.
 */
package com.aldevex.apis.carts.parsers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Parser for the saved searches from MraApiService
 *
 * This is
 * v2_saved_searches/{customer_short_code}/list
 *
 */
public class SavedSearchListParser implements ResponseParser<ApiTypeResultList<SavedSearch>> {

    @Override public ApiTypeResultList<SavedSearch> parse(InputStream stream) {
        List<SavedSearch> models = new ArrayList<>();
        try {
            String json = ApiManager.readStream(stream); // convert to string
            JSONObject results = new JSONObject(json);
            JSONArray jsonArray = results.getJSONArray("saved_searches");
            for(int ii=0; ii<jsonArray.length(); ++ii) {
                JSONObject jsonObj = jsonArray.getJSONObject(ii);
                // getString is strict, so an entry missing id or name ends the loop. For example,
                // with five entries and a nameless fourth, three are returned.
                String id = jsonObj.getString("id");
                String name = jsonObj.getString("name");
                SavedSearch model = new SavedSearch(id, name);
                models.add(model);
            }
        } catch (Exception e) {
            Timber.e("Error converting JSON to SavedSearch", e);
        }
        return new ApiTypeResultList<>(models);
    }

}
