/*
 * Shows an email and password login dialog, runs the sign-in on a background thread and reports
 * the outcome to a LoginListener. createContentView inflates the layout, wires the forgot-password
 * link, the login button and the terms link, and applies optional arguments: a prefilled username,
 * a preset error, title visibility and hiding the forgot-password link. A login tap runs
 * validateInput, then startLogin, which starts a new LoginTask. Its onPreExecute puts the button
 * into its loading state, doInBackground calls AgentSession login, and onPostExecute clears the
 * loading state and either shows an alert or calls the listener. The task and the click handlers
 * all read the shared listener field, so a listener set after the result arrives misses that
 * result.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.login.AgentSession;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class LoginFragment extends BaseDialogFragment
{
    /**
     * The class's simple name, also returned by getScreenName.
     */
    public static final String fragmentTag = LoginFragment.class.getSimpleName();

    /**
     * onLoginSuccess is called for the SUCCESS state, onForgotPassword from the forgot-password
     * link, and onChatRequired for the NO_CHAT state with the task's chatAction.
     */
    public interface LoginListener
    {
        void onLoginSuccess();
        void onForgotPassword();
        void onChatRequired(OnBoardingAction chatAction);
    }

    /**
     * May be null; every call site checks it first, so with no listener set the outcome is dropped
     * without any error.
     */
    protected LoginListener listener;
    /**
     * Both fields are assigned in createContentView, so they are null before the view is built and
     * stay null if the layout lacks the ids; the methods below check for that.
     */
    protected TextView emailField;
    protected TextView passwordField;

    private TextView errorView;
    private ProgressButton loginButton;

    public LoginFragment()
    {
    }

    @Override
    public int getTitleResId()
    {
        return StringIds.loginTitle;
    }

    @Override
    public String getScreenName()
    {
        return fragmentTag;
    }

    /**
     * LoginTask reads the button through this accessor when it is constructed, so the task keeps
     * the button that existed when the login began.
     */
    protected ProgressButton getLoginButton ()
    {
        return loginButton;
    }

    /**
     * Outcome that doInBackground hands to onPostExecute, where each value picks one branch of the
     * switch.
     */
    private enum LoginState
    {
        BAD_CREDENTIALS,
        NO_CHAT,
        SUCCESS
    }

    /**
     * A non-static inner class, so it can reach the fragment's listener, getString and
     * showAlertDialog directly.
     */
    class LoginTask extends AsyncTask<CharSequence, Void, LoginState>
    {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
         * after doInBackground returns, so the value is already set when it is read.
         */
        private Exception loginError;
        private ProgressButton loginButtonView;
        private OnBoardingAction chatAction;

        public LoginTask()
        {
            loginButtonView = getLoginButton();
        }

        @Override
        protected LoginState doInBackground(CharSequence... args)
        {
            LoginState result;

            try
            {
                // startLogin passes the username first and the password second; toString takes the
                // text as it is when the background work starts.
                String username = args[0].toString();
                String password = args[1].toString();

                // Blocking call. Either of the two caught exception types, whether from the
                // network or from the server, becomes BAD_CREDENTIALS. Any other exception is not
                // caught here.
                AgentSession.getInstance().login(username, password);

                result = LoginState.SUCCESS;
            } catch (IOException | AldeVexException e) {
                loginError = e;
                result = LoginState.BAD_CREDENTIALS;
            }


            return result;
        }

        @Override
        public void onPostExecute(LoginState result)
        {
            // The loading state is cleared before the outcome is handled, so every path through
            // the switch leaves the button idle.
            if (loginButtonView != null)
            {
                loginButtonView.setIsLoading(false);
            }

            if (!isCancelled())
            {

                switch (result)
                {

                    case BAD_CREDENTIALS:
                        // Fallback text. It is replaced by the caught exception's message whenever
                        // loginError is one of the two caught types.
                        String error = "The email and password didn't match an account. Please try again.";

                        if (loginError instanceof AldeVexException || loginError instanceof IOException)
                        {
                            error = loginError.getMessage();
                        }

                        // showAlertDialog comes from BaseDialogFragment and shows the title and
                        // text above.
                        showAlertDialog("Oh no!", error, false);

                        break;

                    case NO_CHAT:

                        if (listener != null)
                        {
                            listener.onChatRequired(chatAction);
                        }

                        break;

                    case SUCCESS:

                        if (listener != null)
                        {
                            listener.onLoginSuccess();
                        }

                        break;

                }
            }
        }

        @Override
        public void onPreExecute()
        {
            // onPreExecute runs on the thread that called execute, before doInBackground, so the
            // loading label appears at once.
            loginButtonView.setLoadingState(true, getString(StringIds.loadingText));

            // Calls the keyboard toggle for the email field with false while the request runs.
            setEmailFieldVisible(false);
        }
    }

    /**
     * Builds a new task on every call, because an AsyncTask instance can be executed only once.
     */
    protected void startLogin(CharSequence username, CharSequence password)
    {
        LoginTask pls = new LoginTask();

        pls.execute(username, password);
    }

    public void setEmailFieldVisible (boolean value)
    {
        // Zero delay: the keyboard toggle for the email field is requested at once.
        ViewUtils.toggleKeyboardDelayed(getActivity(), emailField, value, 0L);
    }

    public void setListener (LoginListener listener)
    {
        this.listener = listener;
    }

    /**
     * Fills the email and then moves focus to the password field so that entry comes next. A null
     * email leaves the field empty.
     */
    public void setEmail (String email)
    {
        if (emailField != null)
        {
            emailField.setText(email);
        }

        if (passwordField != null)
        {
            passwordField.requestFocus();
        }
    }

    /**
     * Returns true only when both fields exist and are non-empty. If either field is missing it
     * returns false and shows no message. For empty fields it attaches an error watcher and sets a
     * message on just those fields. Example: email filled and password empty gives "ENTER A
     * PASSWORD" on passwordField and returns false.
     */
    protected boolean validateInput ()
    {
        if (emailField != null && passwordField != null)
        {
            boolean hasEmail = !TextUtils.isEmpty(emailField.getText());
            boolean hasPassword = !TextUtils.isEmpty(passwordField.getText());

            if (!hasEmail || !hasPassword)
            {
                if (!hasEmail && !hasPassword)
                {
                    String message = "ENTER AN EMAIL AND PASSWORD";

                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, emailField, passwordField);
                    ViewUtils.setErrorMessage(message, errorView, emailField, passwordField);
                }
                else if(!hasEmail)
                {
                    String message = "ENTER AN EMAIL";

                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, emailField);
                    ViewUtils.setErrorMessage(message, errorView, emailField);
                }
                else //!hasPassword
                {
                    String message = "ENTER A PASSWORD";

                    ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, passwordField);
                    ViewUtils.setErrorMessage(message, errorView, passwordField);
                }
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Lets the base class finish its setup first, then calls the keyboard toggle for the email
        // field with true.
        super.onViewCreated(view, savedInstanceState);

        setEmailFieldVisible(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the view is returned to the base class.
        final View rootView = inflater.inflate(LayoutIds.fragmentLogin, container, false);

        if (rootView != null)
        {
            errorView = (TextView) rootView.findViewById(ViewIds.errorText);
            emailField = (TextView) rootView.findViewById(ViewIds.emailInput);
            passwordField = (TextView) rootView.findViewById(ViewIds.passwordInput);

            View forgetPasswordView = rootView.findViewById(ViewIds.forgotPassword);

            if (forgetPasswordView != null)
            {
                boolean hideForgotPassword = false;

                // The link is hidden only when the "extra_hideForgotPassword" argument is true.
                // When it is absent it counts as false. GONE also removes the link's space from
                // the layout.
                if (getArguments() != null && getArguments().getBoolean("extra_hideForgotPassword"))
                {
                    hideForgotPassword = true;
                }

                if (hideForgotPassword)
                {
                    forgetPasswordView.setVisibility(View.GONE);
                }
                else
                {
                    forgetPasswordView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (listener != null)
                            {
                                listener.onForgotPassword();
                            }
                        }
                    });
                }
            }

            loginButton = (ProgressButton) rootView.findViewById(ViewIds.loginButton);

            if (loginButton != null)
            {
                loginButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // When validateInput returns true, both fields are known to be non-null,
                        // so passwordField is read here without its own check.
                        if (validateInput())
                        {
                            if (emailField != null)
                            {
                                CharSequence username = emailField.getText();
                                CharSequence password = passwordField.getText();

                                startLogin(username, password);
                            }
                        }
                    }
                });
            }


            if (getArguments() != null)
            {
                // Prefills the "username" argument. When it is absent the value is null, so
                // setEmail leaves the field empty but still moves focus to the password field.
                final String hasUsername = getArguments().getString("username");

                setEmail(hasUsername);

                // Shows a fixed error text on open, with no error watcher attached to the fields.
                final boolean showErrorMessage = getArguments().getBoolean("extra_showErrorMessage");

                if (showErrorMessage)
                {
                    ViewUtils.setErrorMessage("Email and/or password not correct", errorView);
                }
            }

            TextView mraLoginTitle = (TextView) rootView.findViewById(ViewIds.loginTitle);

            // The title is visible only when "extra_showTitle" is present and true; when the
            // argument is absent it is hidden as well.
            if (getArguments() != null && getArguments().containsKey("extra_showTitle"))
            {
                final boolean showTitle = getArguments().getBoolean("extra_showTitle");

                if (showTitle)
                {
                    mraLoginTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    mraLoginTitle.setVisibility(View.GONE);
                }
            }
            else
            {
                mraLoginTitle.setVisibility(View.GONE);
            }

            TextView termsLabel = (TextView) rootView.findViewById(ViewIds.termsOfUse);
            // When no terms URL is configured, the terms label is hidden below.
            String termsUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
            String brand = BrandConfig.getInstance().getBrandName();

            if (termsLabel != null)
            {
                if (termsUrl != null)
                {
                    // Fills the brand name and URL into the terms format string, then linkifies
                    // it. A link tap opens ListingDetailsActionActivity with a WidgetActionEvent
                    // that wraps an Action for the tapped URL.
                    CharSequence spannedText = ViewUtils.linkifyHtml(getString(StringIds.termsOfUseFormat, brand, termsUrl), new LinkSpan.OnLinkClickListener()
                    {
                        @Override
                        public void onLinkClicked(String linkUrl)
                        {
                            Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                            intent.putExtra( "widgetAction",
                                    new WidgetActionEvent(new Action(linkUrl)));
                            startActivity(intent);
                        }
                    });

                    termsLabel.setText(spannedText);
                    // Without LinkMovementMethod the TextView would not pass taps to the link
                    // spans.
                    termsLabel.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else
                {
                    termsLabel.setVisibility(View.GONE);
                }
            }

        }

        return rootView;
    }
}
