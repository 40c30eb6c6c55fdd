/*
 * Fetches a URL as text, retrying on failure, and hands the body parsed by Gson to a
 * FetchCallback. When the annotation has non-empty secondary text, it is sent as a request header.
 * doInBackground returns null once its attempts fail, and onPostExecute turns that null into
 * onFailure.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RetryingFetchTask extends AsyncTask<String, Void, String> {

    public interface FetchCallback {
        void onResult(JsonElement json);
        void onFailure(Exception ex);
    }

    HomeAnnotation annotation;
    FetchCallback callback;
    /**
     * Counts failed attempts across the recursive calls in doInBackground; the constructor starts
     * it at zero.
     */
    int retryCount;

    public RetryingFetchTask(HomeAnnotation annotation, FetchCallback callback) {
        this.annotation = annotation;
        this.callback = callback;
        this.retryCount = 0;
    }

    private String fetchWithHeaders(String url, Map<String, String> headers)
            throws AldeVexException, IOException {
        BaseHttpService httpService = BaseHttpService.createWithHeaders(headers);
        return HttpUtil.readStream(httpService.getStream(url));
    }

    @Override
    protected String doInBackground(String... urls) {
        String result = null;
        try {
            // Stays null when there is no annotation or its secondary text is empty, and is then
            // passed as it is to createWithHeaders.
            Map<String, String> headers = null;
            if (annotation != null) {
                String agentId = annotation.getSecondaryText();
                if (!TextUtils.isEmpty(agentId)) {
                    headers = new HashMap<>();
                    headers.put("X-Sponsoring-Agent-Id", agentId);
                }
            }
            result = fetchWithHeaders(urls[0], headers);
        } catch (AldeVexException | IOException ex) {
            // The post-increment compares before counting: failures at counts 0 and 1 retry, and
            // the third failure sees 2 and falls through with a null result, so there are at most
            // three attempts.
            if (retryCount++ < 2) {
                return doInBackground(urls[0]);
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(String result) {
        if (callback != null && !isCancelled()) {
            if (result != null) {
                // Only a non-null body is parsed, and the callback is skipped after cancellation.
                JsonParser parser = new JsonParser();
                JsonElement json = parser.parse(result);
                callback.onResult(json);
            } else {
                callback.onFailure(new Exception("Error ¯\\_(ツ)_/¯"));
            }
        }
    }
}
