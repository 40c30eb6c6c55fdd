/*
 * Collects listing keys from a JSON response into a flat list of strings. It accepts three shapes:
 * Listings as an array of groups, Listings as a single object, or ListingKeys at the top level.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class ListingKeysParser implements ResponseParser<ApiTypeResultList<String>> {

	@Override
	public ApiTypeResultList<String> parse(InputStream stream) {
		List<String> results = null;
		
		try {
			String jsonString = ApiManager.readStream(stream);
			Timber.d("Json: " + jsonString);
			JSONObject object = new JSONObject(jsonString);
			
			// "Listings" may be an array of listing groups or a single object
			JSONArray arr = null;
			JSONObject obj = null;
			// getJSONArray throws when Listings is an object, which sends that shape to the catch.
			try {
				if(object.has("Listings"))
				{
					arr = object.getJSONArray("Listings");
				}
			} catch(JSONException e) {
				if(object.has("Listings"))
				{
					obj = object.getJSONObject("Listings");
				}
			}

			JSONArray keysData = null;
			if (arr != null){
				
				JSONArray tempkeysData = new JSONArray();
				
				// The keys of all groups are joined in order, so groups [a,b] and [c] give
				// [a,b,c]. An empty Listings array gives an empty but non-null result, so the
				// top-level fallback is not used.
				for(int i = 0 ; i < arr.length(); ++i){
					JSONObject tempListing = arr.getJSONObject(i);	
					JSONArray tempkeys = tempListing.getJSONArray("ListingKeys");
					for(int j = 0 ; j < tempkeys.length(); ++j){
						tempkeysData.put(tempkeys.get(j));
					}
				}
				
				keysData = tempkeysData;
			}
			else if (obj != null){
				keysData = obj.getJSONArray("ListingKeys");
			}
			if(keysData == null)
				keysData = object.getJSONArray("ListingKeys");
			int size = keysData.length();
			results = new ArrayList<String>(size);
			for (int i = 0; i < size; i++) {
				results.add(keysData.getString(i));
			}

		} catch (Exception e) {
			Timber.e("Error converting JSON to SavedSearch", e);
		}
		
		// If an exception happens before the list is created, the returned result wraps null
		// instead of an empty list.
		return new ApiTypeResultList<String>(results);
	}	

}
