/*
 * Registers the device's FCM token with the chat backend, and also with Intercom when the brand
 * config enables it, then reports ALREADY_REGISTERED, ERROR or SUCCESS to a listener.
 * registerDevice and registerDeviceWithRetry fetch the token from Firebase Instance ID, while
 * registerToken takes one directly. All three pass through dispatchRegistration, which runs an
 * AsyncTask on the main thread or calls directly elsewhere. performRegistration holds the logic
 * and uses the token-sent flag in PushPreferences as shared state, so after a successful send
 * later calls stop early until the flag is cleared.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.aldevex.BaseApplication;
import com.aldevex.chat.AsyncResult;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.exceptions.UnauthorizedException;

import io.intercom.android.sdk.push.IntercomPushClient;
import timber.log.Timber;

public class FcmRegisterDeviceTask extends AsyncTask<Void, Void, FcmRegisterDeviceTask.Result> {
    private RegisterListener listener;
    private String token;
    private boolean reauthenticate;

    public enum Result {
        ALREADY_REGISTERED,
        ERROR,
        SUCCESS
    }

    public interface RegisterListener {
        void onResult(Result result, String token);
    }

    private FcmRegisterDeviceTask(RegisterListener listener, boolean retry, String token) {
        this.listener = listener;
        reauthenticate = retry;
        this.token = token;
    }

    /**
     * Returns ERROR without touching preferences when Play Services is unavailable. On an
     * UnauthorizedException with retry true, it re-authenticates and recurses once with retry
     * false, so there are at most two server attempts. Any thrown exception marks the token unsent
     * and yields ERROR.
     */
    private static Result performRegistration(String token, boolean retry) {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseApplication.getApp()) != ConnectionResult.SUCCESS) {
                return Result.ERROR;
            }

            if (!PushPreferences.isTokenSentToServer()) {
                // The app version is saved before the send, whatever the send's outcome.
                PushPreferences.saveAppVersion();

                if (BrandConfig.getInstance().getBoolean("mraEnableIntercomSupport")) {
                    Timber.d("Sending FCM token to intercom");
                    IntercomPushClient client = new IntercomPushClient();
                    client.sendTokenToIntercom(BaseApplication.getApp(), token);
                }

                AsyncResult result = ChatApiClient.newInstance().registerPushToken(token);

                // Success needs a non-null Boolean true result. A null or false result without an
                // UnauthorizedException falls through to the last branch.
                if (result.getResult() != null && (Boolean) result.getResult()) {
                    PushPreferences.saveRegistrationTime();
                    PushPreferences.setTokenSentToServer(true);
                    return Result.SUCCESS;
                } else if (result.getException() != null && result.getException() instanceof UnauthorizedException) {
                    // On an unauthorized failure with retry false, the token is not marked unsent,
                    // unlike the other failure paths.
                    if (!retry) {
                        Timber.d("Device registration failed with authentication error");
                        return Result.ERROR;
                    }

                    // Re-authenticate once, then try again without another retry
                    Timber.d("Attempting to re-authenticate user");
                    ChatApiClient.newInstance().reAuthenticate();
                    return performRegistration(token, false);
                } else {
                    Timber.d("Device registration failed for token: " + token);
                    PushPreferences.markTokenUnsent();
                    return Result.ERROR;
                }
            }
        } catch (Exception e) {
            Timber.d("Error registering token", e);
            PushPreferences.markTokenUnsent();
            return Result.ERROR;
        }

        // Reached only when the token was already flagged as sent. Nothing is sent to Intercom or
        // the backend in that case.
        return Result.ALREADY_REGISTERED;
    }

    public static void registerDevice(RegisterListener listener) {
        registerDeviceWithRetry(listener, false);
    }

    /**
     * Returns at once, and the listener is called later from the Firebase completion callback. The
     * listener is never called if fetching the instance ID fails or the token is empty.
     */
    public static void registerDeviceWithRetry(final RegisterListener listener, final boolean retry) {
        FirebaseInstanceId.getInstance(BaseApplication.getApp().getFcmInstance()).getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Timber.w(task.getException(), "getInstanceId failed");
                        return;
                    }

                    String token = task.getResult().getToken();
                    Timber.d("Registered FCM token = " + token);
                    if (!TextUtils.isEmpty(token)) {
                        dispatchRegistration(token, listener, retry);
                    }

                    // Auto-init is switched on after any successful token fetch, even when the
                    // token was empty.
                    if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    }
                }
            });
    }

    /**
     * Registers a token supplied by the caller and always allows the one re-authentication retry.
     */
    public static void registerToken(String token, RegisterListener listener) {
        dispatchRegistration(token, listener, true);
    }

    // On the main thread the work goes to a background task, otherwise it runs right here
    private static void dispatchRegistration(String token, RegisterListener listener, boolean retry) {
        // Off the main thread, the listener runs synchronously on the calling thread, so it cannot
        // assume it is on the UI thread. The listener must be non-null here, whereas onPostExecute
        // tolerates null.
        boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (isMainThread) {
            new FcmRegisterDeviceTask(listener, retry, token).execute();
        } else {
            listener.onResult(performRegistration(token, retry), token);
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        return performRegistration(token, reauthenticate);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onResult(result, token);
        }
    }

}
