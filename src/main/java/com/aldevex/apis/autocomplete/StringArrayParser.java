/*
 * Parses a bare JSON array into a list of strings, converting each element with optString.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import timber.log.Timber;

public class StringArrayParser implements ResponseParser<ApiTypeResultList<String>> {

	@Override
	public ApiTypeResultList<String> parse(InputStream stream) {
		List<String> results = new ArrayList<String>();
		
		try {
			String jsonString = ApiManager.readStream(stream);
			
			// If the text is not a JSON array, the exception is logged and an empty list is
			// returned instead of null.
			JSONArray arr = new JSONArray(jsonString);

			int size = arr.length();
			for (int i = 0; i < size; i++) {
				results.add(arr.optString(i));
			}

		} catch (Exception e) {
			Timber.e("Error converting JSON to CartInfo", e);
		}
		
		return new ApiTypeResultList<String>(results);
	}
}
