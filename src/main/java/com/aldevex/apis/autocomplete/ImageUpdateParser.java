/*
 * Parses an image upload reply into an ImageUpdate that carries the error messages and a success
 * flag, logging the raw response first.
 */
package com.aldevex.apis.autocomplete;

import com.aldevex.apis.ApiManager;
import com.aldevex.apis.mra.model.ImageUpdate;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

public class ImageUpdateParser {

	public ImageUpdate parseStream(InputStream stream) {
		String jsonString = ApiManager.readStream(stream);
		return parseJson(jsonString);
	}

	public ImageUpdate parseJson(String jsonString) {
		Timber.d("Response: " + jsonString);
		ImageUpdate update = new ImageUpdate();
		try {
			JSONObject json = new JSONObject(jsonString);
            // error-messages is read before success, so when it is missing the exception skips
            // both and the update keeps its defaults.
            JSONArray messages = json.getJSONArray("error-messages");
            for(int i = 0 ; i < messages.length(); ++i){
                update.addErrorMessage(messages.getString(i));
            }
            update.setSuccess(json.getBoolean("success"));
		} catch (Exception e) {
			Timber.e("Unable to convert JSON to error message");
		}
		return update;
	}

}
