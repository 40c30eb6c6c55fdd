/*
 * Unregisters the device from push. It disables FCM auto-init, deletes the Firebase instance ID,
 * clears the push registration state in PushPreferences and asks the chat backend to drop the
 * token. unregisterDevice fetches the current token first, then unregisterInBackground enables
 * cookies on the HTTP service and runs the work as an AsyncTask from the main thread, or inline
 * otherwise. Only the AsyncTask path logs the outcome; the inline path discards the boolean.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevex.BaseApplication;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.http.BaseHttpService;
import timber.log.Timber;

public class FcmUnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {
    private final String token;

    private FcmUnregisterDeviceTask(String token) {
        this.token = token;
    }

    /**
     * Local cleanup runs before the server call. Any exception, including one from
     * deleteInstanceId, returns false and skips the steps after it. True needs a non-null true
     * result from the backend.
     */
    private static boolean performUnregistration(String token) {
        try {
            Timber.d("Unregistering FCM instance id and token: " + token);
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            FirebaseInstanceId.getInstance().deleteInstanceId();

            PushPreferences.clearLegacyRegistration();
            PushPreferences.markTokenUnsent();

            AsyncResult<Boolean> result = ChatApiClient.newInstance().unregisterPushToken(token);
            return result.getResult() != null && result.getResult();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void unregisterDevice() {
        FirebaseInstanceId.getInstance(BaseApplication.getApp().getFcmInstance()).getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // If the token can't be fetched, nothing is unregistered, either locally or on
                    // the server.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Timber.w(task.getException(), "getInstanceId failed");
                        return;
                    }

                    unregisterInBackground(task.getResult().getToken());
                }
            });
    }

    private static void unregisterInBackground(String token) {
        // Cookies are enabled before the request, on both the AsyncTask path and the inline path.
        BaseHttpService.setCookiesEnabled(true);

        boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isMainThread) {
            new FcmUnregisterDeviceTask(token).execute();
        } else {
            performUnregistration(token);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return performUnregistration(token);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Cookie logging is switched on only after the AsyncTask path finishes.
        BaseHttpService.setCookieLogging(true);
        Timber.d("Unregister successful? " + aBoolean);
    }
}
