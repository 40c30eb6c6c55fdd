/*
 * Turns a JSON status response into a ResponseStatus, copying the status, error, title, message,
 * agent id, success message and auto-sign-in flag. Unparseable text yields an empty
 * ResponseStatus.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ApiManager;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.ResponseStatus;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class ResponseStatusMapper implements ResponseParser<ResponseStatus> {

    @Override
    public ResponseStatus parse(InputStream response) {

        String data = ApiManager.readStream(response);
        return parseStatus(data);
    }

    /**
     * Package-private and string-based, this method lets callers that already hold the response
     * text reuse the same mapping.
     */
    ResponseStatus parseStatus(String data) {

        Timber.d("Result: " + data);

        // The object is created before parsing, so invalid JSON still returns a non-null
        // ResponseStatus with default fields.
        ResponseStatus status = new ResponseStatus();
        try {
            JSONObject json = new JSONObject(data);
            // The keys here are camelCase, unlike the snake_case keys read by the other mappers.
            status.setStatus(json.optString("status", null));
            status.setError(json.optString("error", null));
            status.setErrorTitle(json.optString("errorTitle", null));
            status.setMessage(json.optString("message", null));
            status.setAgentId(json.optString("agentId", null));
            // The server's "successMessage" value is stored as the dialog message.
            status.setDialogMessage(json.optString("successMessage", null));
            status.setSkipAutoSignIn(json.optBoolean("skipAutoSignIn", false));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }
}
