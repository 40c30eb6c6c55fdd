/*
 * Loads share-app text from the share endpoint for the configured customer, and optionally for a
 * given agent, and hands a ShareTemplate to the listener. doInBackground builds the URL, opens the
 * stream and parses the body into a JSON object through readJson. Any request or parse failure
 * results in null, which the listener also receives.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ShareTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppTask extends AsyncTask<Void, Void, ShareTemplate> {
    private static final String shareUrl = BaseApplication.getBaseUrl() + "/info/shareapp/";

    public interface Listener {
        void onShareInfo(ShareTemplate template);
    }

    private String agentId;
    private Listener listener;

    public ShareAppTask(String agentId, Listener l) {
        this.agentId = agentId;
        listener = l;
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks, then decodes it as UTF-8 JSON. An
     * empty body returns null instead of throwing, while a body of only whitespace throws
     * IOException.
     */
    private JSONObject readJson(InputStream stream) throws IOException, JSONException {
        final int read_len = 4096;
        byte[] buffer = new byte[read_len];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read;

        // read returns -1 at end of stream; a return of 0 would also end the loop.
        while ((read = stream.read(buffer)) > 0) {
            bos.write(buffer, 0, read);
        }

        JSONObject jsonObj = null;

        if (bos.size() > 0) {
            String json = new String(bos.toByteArray(), "UTF-8").trim();

            if (TextUtils.isEmpty(json))
                throw new IOException("Web service did not return any JSON data");

            jsonObj = new JSONObject(json);
        }

        stream.close();

        return jsonObj;
    }

    @Override
    protected ShareTemplate doInBackground(Void... params) {
        try {
            String serviceUrl = shareUrl + BrandConfig.getInstance().getString("mraCustomerShortCode");
            InputStream stream;

            // Without an agent id, only the customer short code is sent.
            if (!TextUtils.isEmpty(agentId)) {
                serviceUrl += "?agent_id=" + agentId;
            }

            stream = BaseHttpService.create().getStream(serviceUrl);

            // A null object from an empty body is passed to ShareTemplate as is.
            return new ShareTemplate(readJson(stream));
        } catch (AldeVexException | IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShareTemplate shareTemplate) {
        if (listener != null) {
            // Called even when loading failed, in which case the template is null.
            listener.onShareInfo(shareTemplate);
        }
    }
}
