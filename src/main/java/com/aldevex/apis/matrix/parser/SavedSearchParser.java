/*
 * Reads the response into a string and builds one SavedSearch from the ID and Name of each element
 * of the top-level SavedSearches array. Any exception, such as a missing array or field, is logged
 * and the entries built before it are returned.
 */
package com.aldevex.apis.matrix.parser;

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

public class SavedSearchParser implements ResponseParser<ApiTypeResultList<SavedSearch>> {
	@Override
	public ApiTypeResultList<SavedSearch> parse(InputStream in) {
		List<SavedSearch> list = new ArrayList<>();
		try {
			String json = ApiManager.readStream(in);
			Timber.d("Json: " + json);

			JSONObject obj = new JSONObject(json);

			JSONArray jsonArray = obj.getJSONArray("SavedSearches");

			int count = jsonArray.length();
			for (int i=0; i<count; i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);

				// getString coerces non-string values, so a numeric ID of 17 becomes "17"; a
				// missing ID or Name throws and stops the loop at that element.
				String id = jsonObj.getString("ID");
				String name = jsonObj.getString("Name");

				SavedSearch savedSearch = new SavedSearch(id, name);
				list.add(savedSearch);
			}
		} catch (Exception ex) {
			Timber.e("Error converting JSON to SavedSearch", ex);
		}
		return new ApiTypeResultList<>(list);
	}
}
