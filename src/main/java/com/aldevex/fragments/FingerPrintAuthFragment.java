/*
 * Asks the user to confirm login with a fingerprint and reports the outcome to a LoginListener.
 * createContentView finds the FingerprintManager, and onResume starts a scan through
 * startAuthentication, which creates a key and cipher and registers the callback from
 * createAuthCallback; onPause cancels the scan through the shared CancellationSignal. A successful
 * scan records the login, calls onLoginFinished and closes after a short delay. The password
 * button, six failed scans, a missing manager or a setup exception all go through onUsePassword,
 * which clears the stored fingerprint and calls onLoginFailed. Cancelling calls onLoginStarted.
 * The callbacks update statusText and the icon's pulse animation.
 */
package com.aldevex.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.login.LoginListener;
import com.aldevex.login.crypto.FingerprintHelper;
import com.aldevex.login.crypto.MlsCredentialStore;

import logging.core.Logger;

import javax.crypto.Cipher;

/**
 * Authenticates users by scanning their fingerprint on the device.
 */
public class FingerPrintAuthFragment extends BaseDialogFragment
{
    public static final String TAG = FingerPrintAuthFragment.class.getSimpleName();

    /**
     * Counts failed scans so that shouldRetry can give up and switch to password login.
     */
    int failedAttempts = 0;
    ImageView iconView;
    TextView statusText;
    FingerprintManager fingerprintManager;
    ObjectAnimator pulseAnimator;
    CancellationSignal cancellationSignal;
    LoginListener listener;

    public static FingerPrintAuthFragment newInstance(LoginListener listener)
    {
        // The instance is retained across configuration changes. The listener is set as a field,
        // not passed through arguments.
        FingerPrintAuthFragment fragment = new FingerPrintAuthFragment();
        fragment.setRetainInstance(true);
        fragment.setListener(listener);
        return fragment;
    }

    @StringRes
    @Override
    public int getTitleResId()
    {
        return StringIds.fingerPrintTitle;
    }

    @Override
    protected void configureAlertBuilder(AlertDialog.Builder builder)
    {
        // Cancel ends the scan and notifies onLoginStarted; the MLS Login button drops fingerprint
        // login through onUsePassword.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onUserCancel();
            }
        });

        builder.setPositiveButton("MLS Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onUsePassword();
            }
        });
    }

    void cancelAuthentication()
    {
        // Both values exist only after a manager was found and a scan was started, so calling this
        // earlier does nothing.
        if (fingerprintManager != null && cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected FingerprintManager.AuthenticationCallback createAuthCallback()
    {
        return new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString)
            {
                // Errors are logged and shown as text only; the dialog stays open.
                Logger.warn("Error " + errMsgId + ": " + errString);
                statusText.setText(errString);
            }

            @Override
            public void onAuthenticationFailed()
            {
                // Switches to password login after too many failures
                if (shouldRetry()) {
                    // While retries remain, the error prompt is shown and the pulse stops while
                    // the scan continues.
                    updateStatus(false, true);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
            {
                statusText.setText(helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
            {
                onAuthSuccess();
            }
        };
    }

    void onUserCancel()
    {
        cancelAuthentication();

        if (listener != null) {
            listener.onLoginStarted();
        }

        dismissDialog();
    }

    /**
     * Clears the stored fingerprint before reporting failure, so the listener falls back to a
     * password login.
     */
    void onUsePassword()
    {
        MlsCredentialStore.clearFingerPrint();

        if (listener != null) {
            listener.onLoginFailed();
        }

        dismissDialog();
    }

    void onAuthSuccess()
    {
        // The success UI is shown before the listener runs. The 750 ms delay below keeps that
        // state visible before the dialog closes.
        showResult(true);
        MlsCredentialStore.updateLastLogin();

        if (listener != null) {
            listener.onLoginFinished();
        }

        // Dismiss shortly after authentication succeeds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                dismissDialog();
            }
        }, 750);
    }

    boolean shouldRetry()
    {
        // The comparison uses the count before the increment. Counts 0 through 4 return true, so
        // the first five failures retry; on the sixth the count is 5, and the user is sent to
        // password login.
        if (failedAttempts++ < 5) {
            return true;
        }

        onUsePassword();
        return false;
    }

    public void setListener(LoginListener listener)
    {
        this.listener = listener;
    }

    void startListening()
    {
        if (fingerprintManager != null) {
            startAuthentication();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void startAuthentication()
    {
        try {

            // A key is created and a cipher built from it for every scan. If that throws, the
            // exception handler below falls back to password login; a null cipher starts no scan.
            FingerprintHelper.createKey();
            Cipher cipher = FingerprintHelper.createCipher();

            if (cipher != null) {
                FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);
                // A fresh signal is made for each scan because onPause cancels the previous one.
                // With flags 0 and a null handler, the framework delivers callbacks on the main
                // looper.
                cancellationSignal = new CancellationSignal();
                FingerprintManager.AuthenticationCallback callback = createAuthCallback();
                fingerprintManager.authenticate(crypto, cancellationSignal, 0, callback, null);
            }

        } catch (Exception e) {
            Logger.warn("Unable to start finger print authentication", e);
            onUsePassword();
        }
    }

    void updateStatus(boolean success, boolean error)
    {
        // success takes precedence over error. updateStatus(false, true) shows the error text, and
        // updateStatus(false, false) shows the prompt.
        int textId = error ? StringIds.fingerprintErrorText : StringIds.fingerprintPromptText;
        statusText.setText(success ? StringIds.fingerprintVerifiedText : textId);

        if (pulseAnimator != null) {
            if (success) {
                pulseAnimator.start();
            } else {
                pulseAnimator.end();
            }
        }
    }

    void showResult(boolean success)
    {

        if (statusText != null) {
            statusText.setText(success ? StringIds.fingerprintSuccessText : StringIds.fingerprintPromptText);

            if (getResources() != null) {
                statusText.setTextColor(getResources().getColor(ColorRes.errorColor));
            }
        }

        if (pulseAnimator != null) {
            pulseAnimator.end();
        }

        if (iconView != null) {
            iconView.setImageResource(DrawableIds2.fingerprintIcon);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        onUserCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setAlertDialogMode(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancelling here and restarting in onResume means a scan runs only while the dialog is in
        // the foreground.
        cancelAuthentication();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startListening();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds2.fingerprintAuthLayout, container, false);

        if (view != null) {

            statusText = view.findViewById(android.R.id.text1);

            iconView = (ImageView) view.findViewById(android.R.id.icon);
            // Each cycle scales the icon to 110% and fades it to 70% alpha over 350 ms, then
            // reverses, repeating until end() is called.
            pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                    PropertyValuesHolder.ofFloat("scaleX", 1.1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.1f),
                    PropertyValuesHolder.ofFloat("alpha", 0.7f));

            pulseAnimator.setDuration(350);
            pulseAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            pulseAnimator.setRepeatMode(ObjectAnimator.REVERSE);

            fingerprintManager = FingerprintHelper.getFingerprintManager(getActivity());

            // Without a manager, fingerprint login is not possible here, so control goes straight
            // to password login.
            if (fingerprintManager == null) {
                onUsePassword();
            }
        }

        return view;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }
}
