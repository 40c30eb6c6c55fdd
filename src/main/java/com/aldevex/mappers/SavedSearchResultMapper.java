/*
 * Parses the "saved_search_ids" array of a saved-search response into SavedSearch models. Each
 * model copies its flags, description and criteria when those keys are present. Any error is
 * logged, and the searches parsed so far are returned.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.http.SearchParams;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class SavedSearchResultMapper implements ResponseParser<ApiTypeResultList<SavedSearch>> {

    @Override
    public ApiTypeResultList<SavedSearch> parse(InputStream response) {

        // The list is created outside the try block, so an error partway through still returns the
        // searches parsed before it.
        ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();
        try {
            String data = ApiManager.readStream(response);
            Timber.d("Json: " + data);
            JSONObject knwn = new JSONObject(data);
            // If the "saved_search_ids" key is missing, the result is an empty list rather than
            // null.
            JSONArray arr = knwn.getJSONArray("saved_search_ids");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObj = arr.getJSONObject(i);
                // Every entry needs string "id" and "name" values. An entry without them ends
                // parsing at that entry.
                String id = jsonObj.getString("id");
                String name = jsonObj.getString("name");
                SavedSearch search = new SavedSearch(id, name);
                if (jsonObj.has("can_edit")) {
                    search.setNotifyNew(jsonObj.getBoolean("can_edit"));
                }
                if (jsonObj.has("can_edit_name")) {
                    search.setPinned(jsonObj.getBoolean("can_edit_name"));
                }
                if (jsonObj.has("can_delete")) {
                    search.setEnabled(jsonObj.getBoolean("can_delete"));
                }
                if (jsonObj.has("criteria_description")) {
                    search.setQuery(jsonObj.getString("criteria_description"));
                }
                // getJSONObject throws instead of returning null when the value is not an object,
                // so the null check never rejects a value here.
                if (jsonObj.has("criteria")) {
                    JSONObject criteria = jsonObj.getJSONObject("criteria");
                    if (criteria != null) {
                        search.setFilterCriteria(SearchParams.criteriaFromJson(criteria));
                    }
                }
                searches.add(search);
            }

        } catch (Exception e) {
            // Errors are logged but not rethrown.
            Timber.e("Error converting JSON to SavedSearch", e);
        }
        return new ApiTypeResultList<>(searches);
    }
}
