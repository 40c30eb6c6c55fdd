/*
 * Sends a request to the account brand endpoint that links the given agent id to the configured
 * customer short code. start picks the thread: on the main thread it runs the request through an
 * AsyncTask, and on any other thread it calls postBrandAgent directly, blocking the caller. The
 * request is skipped unless a stored email and password both exist or the brand config sets
 * mraPasswordNotRequired.
 */
package com.aldevex.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BrandAgentTask extends AsyncTask<String, Void, Void> {
    protected static final String baseUrl = BaseApplication.getBaseUrl();

    public static void start(String agentId) {
        boolean fromUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();

        if (fromUiThread) {
            BrandAgentTask task = new BrandAgentTask();

            task.execute(agentId);
        } else {
            postBrandAgent(agentId);
        }
    }

    private static void postBrandAgent(String agentId) {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        String email = prefs.getString("email", "");
        String password = prefs.getString("password", "");
        // Reads as (email and password both non-empty) or mraPasswordNotRequired, because && binds
        // tighter than ||.
        boolean credentialsPresent = !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) ||
                BrandConfig.getInstance().getBoolean("mraPasswordNotRequired");

        if (!credentialsPresent) {
            return;
        }

        String customerShortCode = BrandConfig.getInstance().getString("mraCustomerShortCode");
        String url = baseUrl + "/account/brand/" + customerShortCode;
        Map<String, String> params = new HashMap<>();

        // A null agent id is sent as an empty string rather than being left out.
        params.put("agent_id", (agentId == null) ? "" : agentId);

        try {
            BaseHttpService service = BaseHttpService.create();

            // Stored credentials are applied before the request is made. The returned stream is
            // not read, and failures are only printed, so callers get no success signal.
            service.applyStoredCredentials();
            service.getStreamWithParams(url, params);
        } catch (IOException | AldeVexException e) {
            e.printStackTrace();
        }

    }

    /**
     * Protected, so tasks are created by start or by subclasses.
     */
    protected BrandAgentTask() {
    }

    @Override
    protected Void doInBackground(String... params) {
        postBrandAgent(params[0]);

        return null;
    }
}
