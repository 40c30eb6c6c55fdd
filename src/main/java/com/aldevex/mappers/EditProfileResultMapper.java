/*
 * Reads the whole response body as text and binds it to EditProfileData with Gson. The raw body is
 * logged at debug level before binding.
 */
package com.aldevex.mappers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.aldevex.apis.ApiManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.EditProfileData;

import java.io.IOException;
import java.io.InputStream;
import timber.log.Timber;

public class EditProfileResultMapper implements ResponseParser<EditProfileData> {

    @Override
    public EditProfileData parse(InputStream response) throws IOException, AldeVexException {

        try {
            // The body is fully buffered into a string so that it can be both logged and parsed.
            String json = ApiManager.readStream(response);
            Timber.d("Result: " + json);
            Gson gson = new Gson();
            return gson.fromJson(json, EditProfileData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // This is reached only when the JSON is malformed, and it returns a default-constructed
        // EditProfileData instead of failing.
        return new EditProfileData();
    }
}
