/*
 * Turns a cart listing response into a list of MraCartInfo, each holding a table id, a display
 * name and an item count. Known table codes are translated into readable labels.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class CartInfoListParser implements ResponseParser<ApiTypeResultList<MraCartInfo>> {
	
	/**
	 * Maps a table code to its display label and is filled once when the class loads; names
	 * without an entry are shown as sent.
	 */
	public static final HashMap<String, String> typeLabels = new HashMap<String, String>();
	
	static {
		typeLabels.put("RES", "Single-Family");
		typeLabels.put("MUL", "Multi-Family");
		typeLabels.put("LND", "Lots & Land");
		typeLabels.put("COM", "Commercial");
		typeLabels.put("listing_rmls_crossproperty", "Cross Property");
	}

	@Override
	public ApiTypeResultList<MraCartInfo> parse(InputStream stream) {
		List<MraCartInfo> results = new ArrayList<MraCartInfo>();
		
		try {
			String jsonString = ApiManager.readStream(stream);
			
			JSONArray arr = null;
			// The response may be an object with a Carts array or a bare array. If parsing as an
			// object or the Carts lookup fails, the same text is parsed as an array.
			try {
				JSONObject object = new JSONObject(jsonString);
				arr = object.getJSONArray("Carts");
			} catch(JSONException e) {
				arr = new JSONArray(jsonString);
			}
			
			int size = arr.length();
			for (int i = 0; i < size; i++) {
				JSONObject json = arr.getJSONObject(i);
				
				String id = json.getString("TableID");
				String name = json.getString("TableName");
				if(typeLabels.containsKey(name)) {
					name = typeLabels.get(name);
				}

				int total = json.optInt("TotalInCart", 0);
				results.add(new MraCartInfo(id, name, total));
			}

		} catch (Exception e) {
			Timber.e("Error converting JSON to CartInfo", e);
		}
		
		// If an exception occurs, the carts parsed before it are still returned.
		return new ApiTypeResultList<MraCartInfo>(results);
	}
}
