/*
 * Sends a POST to the given URL with headers carrying the last stored location and listing number,
 * and maps the reply into a ResponseStatus. Headers supplied by the caller are kept and extended,
 * and a null map is replaced by a fresh one.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LastSearchRequest {

    public ResponseStatus post(String url, Map<String, String> headers)
            throws IOException, AldeVexException {
        SharedPreferences preferences = BaseApplication.getSharedPreferences();
        String coords = preferences.getString("lastZipcode", "");
        String mlsNumber = preferences.getString("lastMls", "");
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // Missing preferences are sent as empty header values, not left out. The caller's map is
        // changed in place, so it keeps both headers after the call.
        headers.put("X-Current-Location", coords);
        headers.put("X-Last-Mlsnumber", mlsNumber);
        return BaseHttpService.create().requestModel(url, headers,
                BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
    }
}
