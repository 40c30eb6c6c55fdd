/*
 * Sign-in form, shown as a dialog or as a page, that takes an email and, depending on brand
 * config, a password, and logs in on a background task. The password field starts hidden when
 * config says it is not needed. If the login API then reports that one is needed, SignInTask sets
 * the flag and onPostExecute shows the field so the user can submit again. On success the login is
 * saved, chat push registration may start, and onLoginSuccess notifies either the caller's
 * AccountListener or the event bus. A forgot-password button appears only when a reset URL is
 * configured and runs ForgotPasswordTask; each task disables the other's button while it runs, and
 * onStop cancels both.
 */
package com.aldevex.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.push.PushPreferences;
import com.aldevex.chat.tasks.FcmRegisterDeviceTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ForgotPasswordHttpApi;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.listings.LoginSession;
import com.aldevex.models.Login;
import com.aldevex.security.exceptions.NotAuthenticatedException;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import timber.log.Timber;

public class SignInDialogFragment extends BaseDialogFragment {

    public static final String TAG = SignInDialogFragment.class.getSimpleName();

    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    protected ProgressButton forgotPasswordButton;

    protected View rootView;

    /**
     * Read by validatePassword and sent with the login call; set from config in createContentView
     * and set to true by SignInTask when the API asks for a password.
     */
    protected boolean passwordRequired = true;

    protected ProgressButton signInButton;

    protected SignInTask signInTask;
    protected ForgotPasswordTask forgotPasswordTask;

    /**
     * When set, login success goes to this listener instead of the event bus, and the register
     * link is hidden.
     */
    protected AccountUtils.AccountListener callback;


    /**
     * Shows the caller's error message and attaches an error watcher when the email is invalid;
     * returns false without showing anything if the layout is missing.
     */
    private boolean validateEmail(@NonNull final String email, final String errorMsg) {

        if (emailLayout != null) {
            if (EmailValidator.isValidEmail(email)) {
                emailLayout.setErrorEnabled(false);
                return true;
            } else {
                emailLayout.setError(errorMsg);
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, emailLayout);
            }
        }
        return false;
    }

    /**
     * Accepts any text, even an empty one, when no password is required; an empty password fails
     * only when one is required or the layout is missing.
     */
    private boolean validatePassword(@NonNull final String password) {

        if (passwordLayout != null) {
            if (!passwordRequired || !TextUtils.isEmpty(password)) {
                passwordLayout.setErrorEnabled(false);
                return true;
            } else {
                passwordLayout.setError("Invalid password entered");
                ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, passwordLayout);
            }
        }
        return false;
    }

    @Override
    public int getPhoneStyle() {
        return ViewIds.sign_in_phone_style;
    }

    public static SignInDialogFragment newInstance() {
        return newInstanceWithCallback(null);
    }

    /**
     * With a callback the instance is retained, so the listener held in the field survives
     * activity recreation; without one the fragment reports through the event bus.
     */
    public static SignInDialogFragment newInstanceWithCallback(final AccountUtils.AccountListener callback) {
        SignInDialogFragment signIn = new SignInDialogFragment();
        signIn.setArguments(new Bundle());
        if (callback != null) {
            signIn.setCallback(callback);
            signIn.setRetainInstance(true);
            signIn.setSoftInputAdjust(true);
        }

        return signIn;
    }

    @Override
    public int getTitleResId() {
        return StringIds.sign_in;
    }

    /**
     * Falls back to the stored "username" when no "email" is saved, and returns an empty string if
     * neither exists.
     */
    protected String getDefaultEmail(SharedPreferences prefs) {

        String defaultValue = prefs.getString("email", "");
        if (TextUtils.isEmpty(defaultValue)) {
            defaultValue = prefs.getString("username", "");
        }
        return defaultValue;
    }

    /**
     * Never returns null: a missing view or empty text gives "".
     */
    @NonNull
    protected String getTextValue(TextView textView) {
        if (textView != null) {
            CharSequence cs = textView.getText();
            if (cs != null) {
                return cs.toString();
            }
        }
        return "";
    }

    protected void showPasswordField() {
        if (passwordLayout != null) {
            passwordLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void onRegisterClick(View v) {
        EventBusHelper.postEvent(UserAccountEvent.UserAccountAction.REGISTER);
    }

    /**
     * The reset runs only for a valid email, with a message that tells the user which email to
     * enter.
     */
    protected void onForgotPasswordClick(View v) {

        ViewUtils2.hideKeyboard(v);

        String email = getTextValue(emailLayout.getEditText());
        if (validateEmail(email, "Enter the email associated with your account")) {
            forgotPasswordTask = new ForgotPasswordTask();
            forgotPasswordTask.execute(email);
        }
    }

    /**
     * Only the password is checked here; the email is sent as typed.
     */
    protected void onSignInClick(View v) {

        String email = getTextValue(emailLayout.getEditText());
        String password = getTextValue(passwordLayout.getEditText());

        if (validatePassword(password)) {
            signInTask = new SignInTask();
            signInTask.execute(email, password);
        }
    }

    /**
     * The password field is cleared so the entered password does not stay in the form after login.
     */
    protected void onLoginSuccess() {

        // Hide the soft keyboard
        ViewUtils2.hideKeyboard(rootView);

        if (passwordLayout.getEditText() != null) {
            passwordLayout.getEditText().setText("");
        }

        if (callback != null) {
            callback.onAccountAction(false, false);
        } else {
            EventBusHelper.postEvent(new UserAccountEvent(UserAccountEvent.UserAccountAction.LOGIN, UserAccountEvent.UserAccountResult.SUCCESSFUL));
        }

        // Only the dialog form closes itself; as a page, closing is left to whoever gets the
        // callback or the event.
        if (isAlertDialog()) {
            dismissDialog();
        }
    }

    public void setCallback(AccountUtils.AccountListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels both tasks so that none of them updates the form after it stops being visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        TaskUtils.cancelTask(signInTask, true);
        TaskUtils.cancelTask(forgotPasswordTask, true);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds2.fragment_sign_in, container, false);

        if (rootView != null) {

            BrandConfig config = BrandConfig.getInstance();
            SharedPreferences prefs = BaseApplication.getSharedPreferences();

            // Inside an alert dialog the wrapper view is hidden.
            if (isAlertDialog()) {
                View wrapperView = rootView.findViewById(ViewIds.sign_in_wrapper);
                if (wrapperView != null) {
                    wrapperView.setVisibility(View.GONE);
                }
            }

            emailLayout = (TextInputLayout) rootView.findViewById(ViewIds.email_layout);
            TextView emailView = (TextView) rootView.findViewById(ViewIds.email);
            if (emailView != null) {
                emailView.setText(getDefaultEmail(prefs));
            }

            passwordLayout = (TextInputLayout) rootView.findViewById(ViewIds.password_layout);
            TextView passwordView = (TextView) rootView.findViewById(ViewIds.password);
            if (passwordView != null) {
                // Hide the password entry if logins do not require it
                passwordRequired = !config.getBoolean("mraPasswordNotRequired");
                if (!passwordRequired) {
                    passwordLayout.setVisibility(View.GONE);
                    passwordView.setText("");
                } else {
                    // When a password is required, the field is filled with the password saved in
                    // preferences, if there is one.
                    passwordView.setText(prefs.getString("password", ""));
                }
            }

            signInButton = (ProgressButton) rootView.findViewById(ViewIds.sign_in_button);
            if (signInButton != null) {
                signInButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignInClick(v);
                    }
                });
            }

            View registerButton = rootView.findViewById(ViewIds.register_button);
            if (registerButton != null) {
                // Hide the register link when a callback is set
                registerButton.setVisibility(callback != null ? View.GONE : View.VISIBLE);
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRegisterClick(v);
                    }
                });
            }

            // Hide forgot password button when no URL is configured
            String forgotUrl = config.getString("mraForgotPasswordUrl");

            forgotPasswordButton = (ProgressButton) rootView.findViewById(ViewIds.forgot_password_button);
            if (forgotPasswordButton != null) {
                // Any non-null URL shows the button; a null URL hides it.
                forgotPasswordButton.setVisibility(forgotUrl != null ? View.VISIBLE : View.GONE);
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onForgotPasswordClick(v);
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * Returns null on success or an exception whose message or type tells onPostExecute what to
     * show.
     */
    class SignInTask extends AsyncTask<String, Void, Exception> {

        /**
         * Shows progress on the sign-in button and disables the forgot-password button while the
         * login runs.
         */
        private void setLoading(boolean isLoading) {
            if (signInButton != null) {
                if (isLoading) {
                    signInButton.setLoadingState(true, "Checking Credentials...");
                } else {
                    signInButton.setIsLoading(false);
                }
            }

            if (forgotPasswordButton != null) {
                forgotPasswordButton.setEnabled(!isLoading);
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Exception doInBackground(String... args) {
            LoginHttpApi api = new LoginHttpApi();

            try {
                String username = args[0];
                String password = args[1];

                // The required flag is sent along so the API can accept a login without a
                // password.
                Login login = api.loginUsingPasswordFlag(username, password, passwordRequired);
                String status = login.getStatus();
                // A missing status is reported as a general login error and leaves the session
                // logged out.
                if (status == null) {

                    // No status, unknown error from login API
                    LoginSession.setLoggedIn(false);
                    return new AldeVexException(getStringIfAttached(StringIds.login_error));
                }
                else if ("error".equals(status)) {

                    // A needs-password error is not shown as a message; the returned
                    // NotAuthenticatedException makes onPostExecute show the password field, and
                    // the next attempt then requires a password.
                    if (login.getErrorType() == Login.NEEDS_PASSWORD) {

                        // APIs say that password is required so we will show it in the form
                        passwordRequired = true;
                        return new NotAuthenticatedException("Password needed");
                    } else {

                        // Login credentials were entered but were incorrect
                        LoginSession.setLoggedIn(false);
                        return new AldeVexException(getStringIfAttached(StringIds.invalid_credentials));
                    }
                }
                else if ("success".equals(status)) {

                    // Succesfully logged in
                    LoginSession.saveLogin(username, password, login, true);

                    // Register with firebase if chat is enabled...
                    if (BrandConfig.getInstance().getBoolean("mraEnableChat")) {

                        FcmRegisterDeviceTask.registerDeviceWithRetry(new FcmRegisterDeviceTask.RegisterListener() {
                            @Override
                            public void onResult(FcmRegisterDeviceTask.Result result, @Nullable String token) {
                                // A successful registration stores its time; an error resets the
                                // stored registration so it can be tried again.
                                switch (result) {
                                    case SUCCESS:
                                        PushPreferences.saveRegistrationTime();
                                        break;

                                    case ERROR:
                                        PushPreferences.resetRegistration();
                                        break;
                                }
                            }
                        }, true);
                    }

                    HsAnalytics.trackEvent("account", "login");

                } // End of login success
            } catch (IOException | AldeVexException e) {
                return new AldeVexException(getStringIfAttached(StringIds.login_error));
            } // End of call to login

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {

            setLoading(false);

            // Check for exceptions and errors first
            if (exception != null) {
                // A NotAuthenticatedException means only that a password is needed, so the
                // password field is shown instead of an error.
                if (exception instanceof NotAuthenticatedException) {
                    showPasswordField();
                } else {

                    // Exception is an error to display to the user
                    String message = exception.getMessage();
                    showErrorMessage(message, false);
                }
            } else {

                // No exceptions, dismiss form and let controlling activity know
                onLoginSuccess();
            }
        }
    }

    /**
     * Asks the server to send a password reset for one email and shows the outcome in an alert.
     */
    class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Shows progress on the forgot-password button and disables sign-in while the request
         * runs.
         */
        private void setLoading(boolean isLoading) {
            if (forgotPasswordButton != null) {
                if (isLoading) {
                    forgotPasswordButton.setLoadingState(true, "Checking account...");
                } else {
                    forgotPasswordButton.setIsLoading(false);
                }
            }

            if (signInButton != null) {
                signInButton.setEnabled(!isLoading);
            }
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                ForgotPasswordHttpApi api = new ForgotPasswordHttpApi();
                // Any exception is logged and treated as a failed request.
                return api.requestPasswordReset(args[0]);
            } catch (Exception ex) {
                Timber.e("Exception in sending forgotten password: ", ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            setLoading(false);

            // The alert text is chosen from the result: the sent message on true, the failed
            // message on false.
            int messageId = success ? StringIds.forgot_password_sent : StringIds.forgot_password_failed;
            showAlertDialog(getStringIfAttached(StringIds.forgot_password_title), getStringIfAttached(messageId), false);
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
