/*
 * Collects an MLS ID and a password in a dialog whose texts come from a JSON object, and hands the
 * entered values to an MlsAccountListener instead of logging in itself. newInstance turns the JSON
 * into string arguments through buildArguments. createContentView reads those arguments with
 * getArgument to set the hint, title, preset error, field hints, username and button label. A
 * button tap runs validateInputs and then submitCredentials, which puts the button into its
 * loading state and calls the listener.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.LayoutIds;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

public class MlsAccountFragment extends BaseDialogFragment
{
    public static final String fragmentTag = MlsAccountFragment.class.getSimpleName();

    /**
     * Receives the MLS ID and password as plain strings, as taken from the two fields.
     */
    public interface MlsAccountListener
    {
        void onCredentials(String mlsId, String password);
    }

    private TextView errorView;
    protected TextView mlsIdField;
    protected TextView passwordField;
    /**
     * Set in createContentView; submitCredentials uses it for the loading state.
     */
    protected ProgressButton loginButton;


    /**
     * May be null; submitCredentials then shows the loading state but hands the values to no one.
     */
    private MlsAccountListener listener;

    public MlsAccountFragment()
    {
    }

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    @Override
    public String getScreenName()
    {
        return fragmentTag;
    }

    /**
     * Copies seven known keys, under the same names, only when each is present and not JSON null.
     * A null object gives an empty bundle. getAsString throws if a value is an array or an object.
     */
    protected static Bundle buildArguments (JsonObject data)
    {
        Bundle args = new Bundle();

        if (data != null)
        {
            if (data.has("hint-text") && !data.get("hint-text").isJsonNull())
            {
                args.putString("hint-text", data.get("hint-text").getAsString());
            }

            if (data.has("password-label") && !data.get("password-label").isJsonNull())
            {
                args.putString("password-label", data.get("password-label").getAsString());
            }

            if (data.has("username-label") && !data.get("username-label").isJsonNull())
            {
                args.putString("username-label", data.get("username-label").getAsString());
            }

            if (data.has("username") && !data.get("username").isJsonNull())
            {
                args.putString("username", data.get("username").getAsString());
            }

            if (data.has("log-in-label") && !data.get("log-in-label").isJsonNull())
            {
                args.putString("log-in-label", data.get("log-in-label").getAsString());
            }

            if (data.has("title") && !data.get("title").isJsonNull())
            {
                args.putString("title", data.get("title").getAsString());
            }

            if (data.has("error-message") && !data.get("error-message").isJsonNull())
            {
                args.putString("error-message", data.get("error-message").getAsString());
            }
        }

        return args;
    }

    /**
     * Returns "" for a missing key and null when there is no arguments bundle. Callers test with
     * TextUtils.isEmpty, which treats both the same.
     */
    private String getArgument (String key)
    {
        String result = null;
        Bundle args = getArguments();

        if (args != null)
        {
            result = args.getString(key, "");
        }

        return result;
    }

    public static MlsAccountFragment newInstance(JsonObject data)
    {
        MlsAccountFragment maf = new MlsAccountFragment();

        maf.setArguments(buildArguments(data));

        return maf;
    }

    /**
     * Returns early once the view is gone, so the listener is not called for a dialog that has
     * been torn down. The value passed as zipcode is the password field text.
     */
    void submitCredentials (CharSequence mlsId, CharSequence zipcode)
    {
        if (getView() == null)
        {
            return;
        }

        if (loginButton != null)
        {
            loginButton.setLoadingState(true, getString(StringIds.loadingText));
        }

        if (listener != null)
        {
            listener.onCredentials(mlsId.toString(), zipcode.toString());
        }
    }

    public void setListener (MlsAccountListener listener)
    {
        this.listener = listener;
    }

    /**
     * Calls the keyboard toggle for the password field with false and no delay.
     */
    public void hidePasswordField ()
    {
        ViewUtils.toggleKeyboardDelayed(getActivity(), passwordField, false, 0L);
    }

    /**
     * When either field is missing it skips every check and returns true. Otherwise it returns
     * true only when both fields are non-empty. Prompts come from the field hints in upper case,
     * with fixed fallbacks when a hint is empty. Example: hint "Agent ID", ID empty and password
     * filled gives "Enter your AGENT ID".
     */
    boolean validateInputs()
    {
        if (mlsIdField != null && passwordField != null)
        {
            CharSequence mlsId = mlsIdField.getText();
            CharSequence password = passwordField.getText();

            String mlsPrompt = mlsIdField.getHint().toString().toUpperCase();

            if (TextUtils.isEmpty(mlsPrompt))
            {
                mlsPrompt = "MLS ID";
            }

            String passwordPrompt = passwordField.getHint().toString().toUpperCase();

            if (TextUtils.isEmpty(passwordPrompt))
            {
                // Unlike the ID fallback, this fallback stays in lower case because it is assigned
                // after the upper-casing.
                passwordPrompt = "password";
            }

            if (TextUtils.isEmpty(mlsId) && TextUtils.isEmpty(password))
            {
                String message = String.format("Enter your %s and %s", mlsPrompt, passwordPrompt);

                // When both fields are empty, watchers go on both fields, but the message is
                // attached to mlsIdField only.
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, mlsIdField);
                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, passwordField);
                ViewUtils.setErrorMessage(message, errorView, mlsIdField);

                return false;
            }
            else if (TextUtils.isEmpty(mlsId))
            {
                String message = String.format("Enter your %s", mlsPrompt);

                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, mlsIdField);
                ViewUtils.setErrorMessage(message, errorView, mlsIdField);

                return false;
            }
            else if (TextUtils.isEmpty(password))
            {
                String message = String.format("Enter a %s", passwordPrompt);

                ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorView, passwordField);
                ViewUtils.setErrorMessage(message, errorView, passwordField);

                return false;
            }
        }

        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(LayoutIds.fragmentMlsAccount, container, false);

        if (rootView != null)
        {
            String hint = getArgument("hint-text");
            TextView hintTextView = (TextView) rootView.findViewById(ViewIds.hintText);

            if (hintTextView != null && !TextUtils.isEmpty(hint))
            {
                hintTextView.setVisibility(View.VISIBLE);
                hintTextView.setText(hint);
            }

            TextView titleView = (TextView) rootView.findViewById(ViewIds.loginTitle);

            String title = getArgument("title");

            if (titleView != null && !TextUtils.isEmpty(title))
            {
                titleView.setText(title);
            }

            errorView = (TextView) rootView.findViewById(ViewIds.errorText);

            String errorMessage = getArgument("error-message");

            // Shows an error passed in the arguments as soon as the dialog opens.
            if (errorView != null && !TextUtils.isEmpty(errorMessage))
            {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            }

            mlsIdField = (TextView) rootView.findViewById(ViewIds.usernameInput);

            if (mlsIdField != null)
            {
                String hintLabel = getArgument("username-label");

                if (!TextUtils.isEmpty(hintLabel))
                {
                    // This hint also feeds the prompts built in validateInputs.
                    mlsIdField.setHint(hintLabel);
                }

                String hintValue = getArgument("username");

                if (!TextUtils.isEmpty(hintValue))
                {
                    mlsIdField.setText(hintValue);
                }
            }

            passwordField = (TextView) rootView.findViewById(ViewIds.passwordInput);

            String passwordLabel = getArgument("password-label");

            if (passwordField != null && !TextUtils.isEmpty(passwordLabel))
            {
                passwordField.setHint(passwordLabel);
            }

            loginButton = (ProgressButton) rootView.findViewById(ViewIds.loginButton);

            if (loginButton != null)
            {
                String buttonText = getArgument("log-in-label");

                if (!TextUtils.isEmpty(buttonText))
                {
                    loginButton.setText(buttonText);
                }

                loginButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (validateInputs())
                        {
                            // Missing fields fall back to "", so submitCredentials always receives
                            // non-null values.
                            CharSequence mlsId = "";

                            if (mlsIdField != null)
                            {
                                mlsId = mlsIdField.getText();
                            }

                            CharSequence password = "";

                            if (passwordField != null)
                            {
                                password = passwordField.getText();
                            }

                            submitCredentials(mlsId, password);
                        }
                    }
                });
            }

            TextView termsLabel = (TextView) rootView.findViewById(ViewIds.termsOfUse);
            String termsUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
            String brand = BrandConfig.getInstance().getBrandName();

            if (termsLabel != null)
            {
                if (termsUrl != null)
                {
                    // Same terms handling as the login dialog: a link tap opens
                    // ListingDetailsActionActivity with a WidgetActionEvent that wraps an Action
                    // for the tapped URL.
                    CharSequence spannedText = ViewUtils.linkifyHtml(getString(StringIds.termsOfUseFormat, brand, termsUrl), new LinkSpan.OnLinkClickListener()
                    {
                        @Override
                        public void onLinkClicked(String linkUrl)
                        {
                            Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
                            intent.putExtra( "widgetAction", new WidgetActionEvent(new Action(linkUrl)));
                            startActivity(intent);
                        }
                    });

                    termsLabel.setText(spannedText);
                    // LinkMovementMethod is needed for taps to reach the link spans.
                    termsLabel.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else
                {
                    termsLabel.setVisibility(View.GONE);
                }
            }

            // Calls the keyboard toggle for the ID field with true after a 500 ms delay;
            // mlsIdField may be null here if the layout lacks it.
            ViewUtils.toggleKeyboardDelayed(getActivity(), mlsIdField, true, 500L);
        }

        return rootView;
    }
}
