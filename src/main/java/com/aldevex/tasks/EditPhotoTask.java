/*
 * Runs one of several API calls chosen by an edit type and reports start, completion, cancellation
 * or error to a listener. The factory methods fix the type and the data it needs: a file path for
 * CREATE, a position for UPDATE, and neither for SAVED_SEARCH. onPreExecute announces the start
 * with a title resource chosen by type. doInBackground returns any thrown exception instead of a
 * result, and onPostExecute routes on it. toBundle and fromBundle let the fields be saved and
 * restored, with the listener supplied again on restore.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.StringIds;
import com.aldevex.apis.ApiManager;

import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class EditPhotoTask extends AsyncTask<String, Void, Exception> {
    /**
     * These int values are stored in the Bundle by toBundle and checked by fromBundle, so changing
     * them breaks restoring bundles that were already saved.
     */
    private static final int CREATE = 0;
    private static final int UPDATE = 1;
    private static final int SAVED_SEARCH = 2;
    private static final int AGENT_VERIFY = 3;

    private String requestUrl;
    private String filePath;
    private Map<String, String> params;
    /**
     * Holds one of the four constants above and selects both the API call and the title resource.
     */
    private int editType;
    /**
     * Passed back through onEditComplete; it is -1 for every factory except createWithPosition.
     */
    private int position;
    private Listener listener;

    private EditPhotoTask(int editType, String filePath, Map<String, String> params,
                          int position, String requestUrl, Listener listener) {
        this.editType = editType;
        this.filePath = filePath;
        this.params = params;
        this.position = position;
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    public static EditPhotoTask createUpload(String url, String filePath, Map<String, String> params, Listener l) {
        // A CREATE task calls updateContact with the file path and the params.
        return new EditPhotoTask(CREATE, filePath, params, -1, url, l);
    }

    public static EditPhotoTask createWithPosition(String editUrl, int position, Map<String, String> params, Listener l) {
        // An UPDATE task calls saveSearch and keeps the position for the completion callback.
        return new EditPhotoTask(UPDATE, null, params, position, editUrl, l);
    }

    public static EditPhotoTask createRequest(String editUrl, Map<String, String> params, Listener l) {
        // A SAVED_SEARCH task calls updateSavedSearch, with no file and a position of -1.
        return new EditPhotoTask(SAVED_SEARCH, null, params, -1, editUrl, l);
    }

    // Reconstructs an object from a Bundle. Bundle should have been previously saved using toBundle().
    public static EditPhotoTask fromBundle(Bundle bundle, Listener listener) {
        int position, type;
        String filePath, requestUrl;
        Map<String, String> params;

        // Missing int keys read as 0, so a bundle without editType is treated as CREATE.
        position = bundle.getInt("position");
        type = bundle.getInt("editType");
        filePath = bundle.getString("filePath");
        requestUrl = bundle.getString("requestUrl");
        // Null when toBundle was given params that were not a HashMap.
        params = (HashMap<String, String>) bundle.getSerializable("params");

        // make sure we got required field and valid type...
        if (!TextUtils.isEmpty(requestUrl) && (type == CREATE || type == UPDATE || type == SAVED_SEARCH || type == AGENT_VERIFY)) {
            return new EditPhotoTask(type, filePath, params, position, requestUrl, listener);
        } else {
            return null;
        }
    }

    @Override
    public Exception doInBackground(String... params) {
        try {
            ApiManager api = ApiManager.getInstance();

            switch (editType) {
                case CREATE:
                    api.updateContact(requestUrl, filePath, this.params);
                    break;
                case UPDATE:
                    api.saveSearch(requestUrl, this.params);
                    break;
                case SAVED_SEARCH:
                    api.updateSavedSearch(requestUrl, this.params);
                    break;
                case AGENT_VERIFY:
                    api.verifyAccess(requestUrl, params[0]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }

        return null;
    }

    int getTitleRes() {
        switch (editType) {
            case CREATE:
                return StringIds.edit_photo_create_title;
            case UPDATE:
                return StringIds.edit_photo_update_title;
            case SAVED_SEARCH:
                return StringIds.edit_photo_saved_search_title;
            case AGENT_VERIFY:
                return StringIds.edit_photo_agent_verify_title;
            default:
                // Returns 0 for a type outside the four constants.
                return 0;
        }
    }

    int getStartMessageRes() {
        return StringIds.edit_photo_started_message;
    }

    // Saves this task's data to a Bundle.
    // To reconstruct an object from a Bundle, call fromBundle().
    // todo - consider something less scary than casting...
    @SuppressWarnings("unchecked")
    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putInt("position", position);
        b.putInt("editType", editType);
        b.putString("filePath", filePath);
        b.putString("requestUrl", requestUrl);
        // Only a HashMap is stored, because fromBundle reads it back as a serializable HashMap;
        // other Map types are left out of the Bundle.
        if (params instanceof HashMap) {
            b.putSerializable("params", (HashMap<String, String>) params);
        }

        return b;
    }

    @Override
    public void onPostExecute(Exception e) {
        // Cancelled tasks skip these callbacks, and onCancelled reports them instead.
        if (!isCancelled() && listener != null) {
            if (e == null) {
                listener.onEditComplete(editType, position);
            } else {
                listener.onError(e);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) listener.onEditCancelled();
    }

    @Override
    public void onPreExecute() {
        Timber.d("Edit photos task started");
        if (listener != null) {
            listener.onEditStarted(getTitleRes(), getStartMessageRes());
        }
    }

    public interface Listener {
        void onEditStarted(int titleRes, int messageRes);

        void onEditComplete(int editType, int position);

        void onEditCancelled();

        void onError(Exception e);
    }
}
