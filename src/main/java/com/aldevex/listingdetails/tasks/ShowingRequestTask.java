/*
 * Submits a listing request by POSTing the given parameters to a URL from BrandConfig, picking the
 * showing or information endpoint by the showing flag, and reports the outcome to a
 * ShowingRequestCallback. doInBackground returns an Exception instead of throwing it, with null
 * meaning success, so onPostExecute can choose the callback on the main thread.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.Map;
import timber.log.Timber;

public class ShowingRequestTask extends AsyncTask<Void, Void, Exception> {

    public interface ShowingRequestCallback {
        void onSuccess();
        void onFailure(Exception ex);
    }

    int listingId;
    String listingKey;
    boolean showing;
    Map<String, String> params;
    ShowingRequestCallback callback;

    public ShowingRequestTask(int listingId, String listingKey, boolean showing, Map<String, String> params,
            ShowingRequestCallback callback) {
        this.listingId = listingId;
        this.listingKey = listingKey;
        this.showing = showing;
        this.params = params;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... voids) {

        // params must be non-null; each entry is logged before the request is sent.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Timber.d("URL Param: " + entry.getKey() + " -> " + entry.getValue());
        }

        String url = buildUrl(showing);
        Timber.d("URL: " + url);

        try {
            BaseHttpService httpService = BaseHttpService.create();
            ResponseStatus status =
                    httpService.requestModel(url, params, BaseHttpService.HttpMethod.POST, new ResponseStatusMapper());
            // A null status counts as success, while an error status yields its own message when
            // it has one and a generic message otherwise.
            if (status != null && status.hasErrorStatus()) {
                return new AldeVexException(status.hasMessage() ? status.getMessage()
                        : "There was an error trying to submit your request. Please try again.");
            } else {
                return null; // success
            }
        } catch (IOException | AldeVexException exception) {
            // Network and service exceptions are replaced by a new exception with the generic
            // message, so the cause is not passed on.
            return new AldeVexException("There was an error trying to submit your request. Please try again.");
        }
    }

    String buildUrl(boolean isShowing) {
        String url;
        // The chosen base gets the listing id and key appended as path segments, so base B with id
        // 42 and key abc becomes B/42/abc.
        if (isShowing) {
            url = BrandConfig.getInstance().getString("mraRequestAShowingUrl");
        } else {
            url = BrandConfig.getInstance().getString("mraRequestInfoUrl");
        }

        // Format the base URL with the listingId and listingKey
        url = String.format(url + "/%s/%s", listingId, listingKey);
        return url;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if (callback != null) {
            if (exception == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(exception);
            }
        }
    }
}
