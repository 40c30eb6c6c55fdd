/*
 * Dialog that logs in and registers an account through VowService and reports the outcome as a
 * VowAccountEvent. Credentials come from shared preferences: the email, falling back to the
 * username, plus the password. VowLoginTask and VowRegistrationTask run the network calls in the
 * background and update rootView on the main thread. A successful login leads to onAccountAction,
 * which finishes, shows the terms dialog, shows a success message or dismisses. finishWithEvent
 * posts the event and dismisses; it is reached on cancel, on the dismiss button and when already
 * logged in.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.listings.LoginSession;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.VowAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.http.VowService;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.AccountUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;

public class VowDialogFragment extends AccountDialogFragment {
    /**
     * The tasks are kept so onCancel can cancel whichever is running.
     */
    protected VowLoginTask loginTask;
    protected VowRegistrationTask registrationTask;
    protected SharedPreferences preferences;

    /**
     * These record the last message shown. Because the instance is retained, createContentView
     * uses them to show the same message again when the view is rebuilt; 0 means no message.
     */
    private int messageResId = 0;
    private boolean showSuccessOnLogin;

    public static VowDialogFragment newInstance(VowAccountEvent event) {
        VowDialogFragment fragment = new VowDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("eventObject", event);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    private VowAccountEvent event;

    @Override
    public int getTitleResId() {
        return StringIds.vow_dialog_title;
    }

    @Override
    protected void readEventArgument() {
        if (getArguments() != null) {
            event = getArguments().getParcelable("eventObject");
        }
    }

    @Override
    public void onDismissClicked() {
        finishWithEvent(false);
    }

    /**
     * The email key wins over username when it is non-empty. Missing keys become empty strings and
     * are still sent.
     */
    protected void loginWithStoredCredentials() {
        String username = preferences.getString("email", "");
        if (TextUtils.isEmpty(username)) {
            username = preferences.getString("username", "");
        }

        String password = preferences.getString("password", "");

        loginTask = new VowLoginTask();
        loginTask.execute(username, password);
    }

    /**
     * Builds an event with null criteria when none came in through the arguments, then sets mode 0
     * for success and 1 otherwise. The event is posted before the dialog is dismissed.
     */
    protected void finishWithEvent(boolean result) {
        if (event == null) {
            event = new VowAccountEvent((FilterCriteria) null);
        }
        event.setMode(result ? 0 : 1);

        EventBusHelper.postEvent(event);
        dismissDialog();
    }

    /**
     * showSuccess is handed to the task and decides which message a successful registration shows.
     */
    protected void registerAccount(boolean showSuccess) {
        String username = preferences.getString("email", "");
        if (TextUtils.isEmpty(username)) {
            username = preferences.getString("username", "");
        }

        String password = preferences.getString("password", "");
        registrationTask = new VowRegistrationTask(showSuccess);
        registrationTask.execute(username, password);

    }

    protected void showSuccess(boolean showAlert) {
        showMessage(showAlert, StringIds.vow_registration_success);
    }

    /**
     * Swaps the welcome container for the message container and sets the text; state controls
     * whether the register button, used for resending, is visible. Each view is null-checked, so a
     * layout without one still works. With no view yet, the early return means nothing is
     * recorded.
     */
    protected void showMessage(boolean state, int messageResId) {
        if (rootView == null) return;

        final View formContainer = rootView.findViewById(ViewIds.vow_message_container);
        if (formContainer != null) {
            formContainer.setVisibility(View.VISIBLE);
        }

        View welcomeContainer = rootView.findViewById(ViewIds.vow_welcome_container);
        if (welcomeContainer != null) {
            welcomeContainer.setVisibility(View.GONE);
        }

        View vowSuccess = rootView.findViewById(ViewIds.vow_register_button);
        if (vowSuccess != null) {
            vowSuccess.setVisibility(state ? View.VISIBLE : View.GONE);
        }

        TextView messageView = rootView.findViewById(ViewIds.vow_message_text);

        if (messageView != null) {
            messageView.setText(messageResId);
        }
        this.messageResId = messageResId;
        this.showSuccessOnLogin = state;
    }

    protected void showLoading(boolean state) {
        setLoadingState(state, StringIds.vow_loading);
    }


    /**
     * Does nothing when there is no view or the fragment is detached. Turning loading on hides
     * both containers. Turning it off only hides the progress view, leaving the next content to
     * the caller, as showMessage does after registration.
     */
    protected void setLoadingState(boolean state, int textId) {
        if (rootView != null && getActivity() != null) {
            ProgressTextView progressView = rootView.findViewById(ViewIds.vow_progress);
            if (progressView != null) {
                progressView.setVisibility(state ? View.VISIBLE : View.GONE);
                progressView.setText(getStringIfAttached(textId));
            }

            if (state) {
                final View welcomeScreen = rootView.findViewById(ViewIds.vow_message_container);
                if (welcomeScreen != null) {
                    welcomeScreen.setVisibility(View.GONE);
                }

                View v = rootView.findViewById(ViewIds.vow_welcome_container);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    class VowLoginTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        /**
         * Returns a string resource id to show as an error, or 0 on success after saving the
         * session. Example: status "error" with text containing "account already exists" returns
         * vow_account_exists, and any other error returns vow_login_error. A null response, an
         * unknown status or a caught exception all end at login_no_response.
         */
        @Override
        protected Integer doInBackground(String... params) {
            String username = params[0];
            String password = params[1];

            try {
                LoginHttpApi api = new LoginHttpApi();
                Login login = api.login(username, password);

                if (login == null) {
                    return StringIds.login_no_response;
                } else if ("error".equals(login.getStatus())) {
                    String error = login.getError();
                    if (error.contains("account already exists")) {
                        return StringIds.vow_account_exists;
                    }

                    return StringIds.vow_login_error;
                } else if ("success".equals(login.getStatus())) {
                    LoginSession.saveLogin(username, password, login, true);
                    return 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AldeVexException e) {
                e.printStackTrace();
            }
            return StringIds.login_no_response;
        }

        @Override
        protected void onPostExecute(Integer result) {
            showLoading(false);
            // 0 hands control to onAccountAction with hasAccepted false, so required terms are
            // always shown after a login.
            if (result != 0) {
                showErrorMessage(getStringIfAttached(result), true);
            } else {
                onAccountAction(false, false);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (loginTask != null) {
            loginTask.cancel(true);
        }

        if (registrationTask != null) {
            registrationTask.cancel(true);
        }

        finishWithEvent(false);
    }

    class VowRegistrationTask extends AsyncTask<String, Void, Boolean> {
        private boolean showSuccessMessage;

        public VowRegistrationTask(boolean showSuccessMessage) {
            this.showSuccessMessage = showSuccessMessage;
        }

        @Override
        protected void onPreExecute() {
            setLoadingState(true, StringIds.vow_registering);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean registered = false;
            String username = params[0];
            String password = params[1];

            VowService service = new VowService();
            ResponseStatus status = new ResponseStatus();
            try {
                status = service.submitVow(username, password);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AldeVexException e) {
                e.printStackTrace();
            }

            registered = status != null && status.getStatus() != null && status.getStatus().contains("success");

            return registered;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showLoading(false);
            // After a resend (showSuccessMessage true) the completion text is shown; otherwise the
            // success text is shown. Both hide the register button.
            if (result) {
                if (showSuccessMessage) {
                    showMessage(false, StringIds.vow_registration_complete);
                } else {
                    showSuccess(false);
                }

                HsAnalytics.trackEvent("account", "vow registration");
            } else {
                showErrorMessage(getStringIfAttached(StringIds.vow_registration_failed), true);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = BaseApplication.getSharedPreferences();
    }

    @Override
    public void onAccountAction(boolean firstAccount, boolean hasAccepted) {
        if (LoginSession.isLoggedIn()) {
            finishWithEvent(true);
        } else {
            final BrandConfig brandConfig = BrandConfig.getInstance();
            boolean skipSuccess = brandConfig.getBoolean("mraShowRegistrationFinishedAlert");

            if (!skipSuccess) {
                boolean requireTermsOnRegistration = brandConfig.getBoolean("mraRequireTermsOnRegistration");

                boolean hasAcceptedTerms = hasAccepted;

                if (requireTermsOnRegistration && !hasAcceptedTerms) {

                    VowTermsOfUseFragment.TermsListener termsListener = new VowTermsOfUseFragment.TermsListener() {
                        @Override
                        public void onAccept() {
                            registerAccount(true);
                        }

                        @Override
                        public void onDecline() {
                            dismissDialog();
                        }

                        @Override
                        public void onDismiss() {
                            dismissDialog();
                        }
                    };

                    VowTermsOfUseFragment fragment = VowTermsOfUseFragment.newInstance(termsListener);

                    FragmentTransactions.showDialog(getFragmentManager(), fragment);
                } else {
                    showSuccess(true);
                }
            } else {
                dismissDialog();
            }

        }
    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A stored message takes priority so a rebuilt view shows the same state; otherwise a
        // logged-out user gets the buttons set up. The register button re-runs registration with
        // showSuccess true, and the later button just dismisses.
        rootView = inflater.inflate(LayoutIds2.fragment_vow_dialog, container, false);

        if (rootView == null) {
            return null;
        }


        // if message is set show it, otherwise check logged in status and perform an action
        if (messageResId != 0) {
            showMessage(showSuccessOnLogin, messageResId);
        } else if (!LoginSession.isLoggedIn()) {
            setupButtons();
        } else if (!LoginSession.isLoggedIn()) {
            loginWithStoredCredentials();
        }

        View resendButton = rootView.findViewById(ViewIds.vow_register_button);
        if (resendButton != null) {
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerAccount(true);
                }
            });
        }

        View laterButton = rootView.findViewById(ViewIds.vow_later_button);
        if (laterButton != null) {
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }


        return rootView;
    }
}
