/*
 * Parses a JSON object keyed by numeric MLS ids into a map from Integer id to MlsInfo, holding
 * each entry's name and reciprocity icon. A JSON syntax or type error is reported as an
 * IOException carrying a user-facing message.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ApiManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ApiTypeResultMap;
import com.aldevex.models.MlsInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MlsInfoMapMapper implements ResponseParser<ApiTypeResultMap<Integer, MlsInfo>> {

    @Override
    public ApiTypeResultMap<Integer, MlsInfo> parse(InputStream response) throws IOException, AldeVexException {

        Map<Integer, MlsInfo> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(ApiManager.readStream(response));
            Iterator<String> jsonIter = json.keys();
            while(jsonIter.hasNext()){
                String key = jsonIter.next();
                // Each value must itself be an object. A non-object value throws JSONException,
                // which is converted below.
                JSONObject data = json.getJSONObject(key);
                String name = data.optString("name", null);
                String reciprocityIcon = data.optString("reciprocity_icon", null);
                // A key that is not an integer throws NumberFormatException. This is not a
                // JSONException, so it escapes this method uncaught.
                MlsInfo mlsInfo = new MlsInfo(Integer.parseInt(key), name, reciprocityIcon);
                result.put(Integer.parseInt(key), mlsInfo);
                // Each key is removed from the parsed JSONObject once it has been read, so the
                // object is empty when the loop ends.
                jsonIter.remove();
            }
        }
        catch (JSONException e){
            // The original JSONException is not attached, so only this message reaches the caller.
            throw new IOException("There was an error while trying to load required MLS data. Please try again.");
        }
        return new ApiTypeResultMap<>(result);
    }
}
