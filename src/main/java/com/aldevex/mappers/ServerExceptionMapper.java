/*
 * Builds a ServerException from an error body's "error-messages" array. It uses the first two
 * messages when there are at least two, and the first when there is one. Otherwise it falls back
 * to a generic message.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.http.exceptions.ServerException;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerExceptionMapper implements ResponseParser<ServerException> {

    @Override
    public ServerException parse(InputStream response) {

        try {
            String jsonData = ApiManager.readStream(response);
            JSONObject json = new JSONObject(jsonData);
            String errorKey = "error-messages";
            JSONArray errors = json.getJSONArray(errorKey);
            // For example, ["A","B","C"] yields ServerException("A","B"), and any messages beyond
            // the second are ignored.
            if(errors.length() > 1){
                return new ServerException(errors.getString(0), errors.getString(1));
            }else if(errors.length() > 0){
                return new ServerException(errors.getString(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This line is reached when the array is empty, missing or unparseable, so callers always
        // receive a non-null exception.
        return new ServerException("Service is down. Please try again later.");
    }
}
