/*
 * Builds a registration form from the brand config's field list, checks each entry, and posts the
 * result to the configured registration URL on a background task. createContentView calls
 * buildFormFields, which stores each input in inputLayouts under its urlParameter;
 * collectFormData, validateField and onSaveInstanceState all read the fields back through that
 * map. A submit may first pass through a terms-of-use screen. RegisterTask then saves credentials
 * to shared preferences, and onRegistrationComplete shows a message, starts LoginTask with the
 * stored username and password, or calls finishRegistration directly. Completion goes to
 * registrationListener when one was given and otherwise is posted as a UserAccountEvent.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.MessageEvent;
import com.aldevex.events.UserAccountEvent;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LastSearchRequest;
import com.aldevex.http.LoginHttpApi;
import com.aldevex.models.Login;
import com.aldevex.models.ResponseStatus;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.branding.AgentUtils;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.PhoneUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import logging.core.Logger;

public class RegisterDialogFragment extends BaseDialogFragment
{
    /**
     * Also used as the analytics screen name by getScreenName.
     */
    public final static String TAG = RegisterDialogFragment.class.getSimpleName();

    /**
     * Maps each urlParameter to its typed text. onSaveInstanceState fills it, and
     * createContentView replaces it from the saved bundle before buildFormFields writes the values
     * back into the new fields.
     */
    protected HashMap<String, String> savedFormData = new HashMap<>();
    /**
     * Holds one entry per configured field whose urlParameter is non-null. If two fields share a
     * urlParameter, only the layout built last is kept.
     */
    protected final HashMap<String, TextInputLayout> inputLayouts = new HashMap<>();

    protected View rootView;
    protected ProgressButton submitButton;

    protected BrandConfig appConfig;
    /**
     * Set by onSubmitClicked to the validated map. The terms accept callback adds to this same
     * map, and RegisterTask writes the returned agent id into it.
     */
    protected HashMap<String, String> registrationParams;
    protected AccountUtils.AccountListener registrationListener;
    protected RegisterTask registerTask;
    private LoginTask loginTask;

    /**
     * Inflates a fresh unattached input layout; the caller adds it to the form region. The id
     * (position + 1 in buildFormFields) together with setSaveEnabled lets the framework keep the
     * field's own view state across recreation.
     */
    protected TextInputLayout createInputLayout(int id, String hint)
    {
        TextInputLayout inputLayout = (TextInputLayout)LayoutInflater.from(getActivity()).inflate(LayoutIds2.register_input_field, null, false);
        inputLayout.setHint(hint);
        inputLayout.setId(id);
        inputLayout.setSaveEnabled(true);

        return inputLayout;
    }

    @Override
    public int getPhoneStyle()
    {
        return ViewIds.register_dialog;
    }

    @Override
    public int getTitleResId()
    {
        return StringIds.register;
    }

    public static RegisterDialogFragment newInstance()
    {
        return newInstance(null);
    }

    /**
     * The listener is not stored in the arguments bundle, so the fragment is retained across
     * configuration changes to keep that reference. Without a listener, completion is reported
     * through the event bus instead.
     */
    public static RegisterDialogFragment newInstance(AccountUtils.AccountListener listener)
    {
        RegisterDialogFragment fm = new RegisterDialogFragment();
        Bundle bundle = new Bundle();
        fm.setArguments(bundle);

        if (listener != null)
        {
            fm.setRegistrationListener(listener);
            fm.setRetainInstance(true);
            fm.setSoftInputAdjust(true);
        }
        return fm;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        ViewUtils2.hideKeyboard(rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every method below reads appConfig, so it must be assigned here before createContentView
        // runs.
        appConfig = BrandConfig.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Copies the current text of each field into savedFormData under its urlParameter. Fields
        // whose layout has no EditText are left out.
        for (Map.Entry<String, TextInputLayout> e : inputLayouts.entrySet())
        {
            TextInputLayout layout = e.getValue();
            if (layout != null && layout.getEditText() != null)
            {
                savedFormData.put(e.getKey(), layout.getEditText().getText().toString());
            }
        }
        outState.putSerializable("formData", savedFormData);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Both tasks are inner classes whose results update this fragment's button and dialogs, so
        // a request still running when the fragment stops is cancelled rather than left to report
        // back to it.
        TaskUtils.cancelTask(registerTask, true);
        TaskUtils.cancelTask(loginTask, true);
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }

    /**
     * Called when the submit button is clicked.
     */
    protected void onSubmitClicked()
    {
        ViewUtils2.hideKeyboard(rootView);
        // collectFormData returns null at the first problem, after showing an error or focusing
        // the bad field. In that case nothing is sent and no analytics event is tracked.
        if ((registrationParams = collectFormData()) != null)
        {
            // When terms are required, sending waits for the accept callback in showTermsOfUse.
            if (appConfig.getBoolean("mraRequireTermsOnRegistration"))
            {
                showTermsOfUse();
            }
            else
            {
                submitRegistration(registrationParams);
            }
            // Tracked once the form passes validation, even if the terms screen is later declined.
            // The label is "vow registration" only when a listener was supplied and a VOW terms
            // URL is configured.
            HsAnalytics.trackEvent("account", (registrationListener != null && !TextUtils.isEmpty(appConfig.getString("mraVowTermsUrl"))) ? "vow registration"
                    : "register");
        }
    }

    /**
     * Collects and validates the form data entered by the user.
     *
     * @return the registration parameters, or null if validation failed
     */
    private HashMap<String, String> collectFormData()
    {
        SharedPreferences settings = BaseApplication.getSharedPreferences();

        String password = null;
        String password_repeat = null;
        boolean phone = false;

        HashMap<String, String> registrationParams = new HashMap<String, String>();
        // These fixed parameters go with every request. agent_id starts as the stored agent id, or
        // as an empty string when none is stored.
        registrationParams.put("app", "android");
        registrationParams.put("market", String.valueOf(appConfig.getInt("mraMarketNumber")));
        registrationParams.put("agent_id", settings.getString("agentId", ""));

        // Validation follows the configured field order and stops at the first invalid field. A
        // field with no built layout is neither validated nor sent.
        ArrayList<Bundle> fieldList = appConfig.getParcelableList("mraUserRegistrationFieldList");
        for (Bundle b : fieldList)
        {
            String urlParameter = b.getString("urlParameter");
            TextInputLayout layout = inputLayouts.get(urlParameter);
            if (layout == null || layout.getEditText() == null)
            {
                continue;
            }
            TextView inputView = layout.getEditText();
            // The trimmed copy is what gets validated and sent; the EditText keeps its untrimmed
            // text.
            String value = inputView.getText().toString().trim();
            if (!validateField(b, layout, value))
            {
                inputView.requestFocus();
                return null;
            }

            // check if phone field is filled since we'll need
            // to verify it if required
            if (urlParameter != null)
            {
                // The password keys are compared case-insensitively, but endsWith("phone") is
                // case-sensitive. So "mobile_phone" marks a phone as present, while "PHONE" does
                // not.
                if (urlParameter.equalsIgnoreCase("password"))
                {
                    password = value;
                }
                else if (urlParameter.equalsIgnoreCase("password_repeat"))
                {
                    password_repeat = value;
                }
                else if (urlParameter.endsWith("phone") && value.length() > 0)
                {
                    phone = true;
                }

                // don't submit password repeats in registration
                if (!urlParameter.equalsIgnoreCase("password_repeat"))
                {
                    registrationParams.put(urlParameter, value);
                }
            }
        }

        // Test that password and repeated password match
        if (password != null && !password.equals(password_repeat))
        {
            showMessage(StringIds.registration_error_title, StringIds.passwords_do_not_match);
            return null;
        }

        // if required, complain if phone is blank
        if (appConfig.getBoolean("mraRequireRegistrationPhone") && !phone)
        {
            showMessage(StringIds.registration_error_title, StringIds.phone_required);
            return null;
        }

        // Add the stored agent id to the params if there is one
        String agentId = settings.getString("agentId", null);
        // This runs after the field loop, so a stored agent id overrides any configured field that
        // also used agent_id. With nothing stored, the earlier value, either the empty string or
        // the field's value, stays.
        if (!TextUtils.isEmpty(agentId))
        {
            registrationParams.put("agent_id", agentId);
        }

        return registrationParams;
    }

    /**
     * Creates and sends the login request to the server.
     */
    private void startLogin()
    {
        // Once the fragment is detached, neither login nor finishRegistration runs.
        if (getContext() == null)
        {
            return;
        }

        SharedPreferences settings = BaseApplication.getSharedPreferences();
        // Reads the values saveCredentials just wrote. This path runs only when auto login was not
        // skipped, which is also the only case in which the password was stored.
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        loginTask = new LoginTask(username, password);
        loginTask.execute();
    }

    private class LoginTask extends AsyncTask<Void, Void, String>
    {
        private final String username;
        private final String password;

        /**
         * @param username The username for this user.
         * @param password The password for this user
         */
        LoginTask(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // A null result means success. onPostExecute relies on this to choose between
            // finishing and showing an error.
            String errorMessage = null;
            try
            {
                Login login = new LoginHttpApi().login(username, password);

                // Only the exact status "success" counts. A null login or any other status takes
                // the error path, using the server's error text if present and the generic message
                // otherwise.
                if (login != null && login.getStatus() != null && "success".equals(login.getStatus()))
                {
                    // Success
                }
                else
                {
                    errorMessage = login != null ? login.getError() : null;
                    if (TextUtils.isEmpty(errorMessage))
                    {
                        errorMessage = getStringIfAttached(StringIds.generic_error);
                    }
                }
            }
            catch (IOException e)
            {
                errorMessage = getStringIfAttached(StringIds.network_error);
                Logger.error("Error signing in user", e);
            }
            catch (AldeVexException e)
            {
                errorMessage = getStringIfAttached(StringIds.generic_error);
                Logger.error("Error signing in user", e);
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            if (errorMessage == null)
            {
                // The login succeeded, so completion is reported with requireManualLogin false.
                finishRegistration(false);
            }
            else
            {
                showRegistrationError(errorMessage);
            }
        }

    }

    /**
     * Called when registration completes.
     * 
     * @param dialogMessage
     *            The message to display to the user, if any.
     * @param skipAutoLogin
     *            If true, the user is not logged in automatically.
     */
    protected void onRegistrationComplete(String dialogMessage, final boolean skipAutoLogin)
    {
        final String vowTerms = appConfig.getString("mraVowInstructionText");
        // The quiet path is taken only when there is no server message, no VOW instruction text,
        // and the finished alert is switched off.
        if (TextUtils.isEmpty(dialogMessage) && TextUtils.isEmpty(vowTerms) && !appConfig.getBoolean("mraShowRegistrationFinishedAlert"))
        {
            if (!skipAutoLogin)
            {
                startLogin();
            }
            else
            {
                finishRegistration(skipAutoLogin);
            }
        }
        else
        {
            String title = getStringIfAttached(StringIds.registration_instructions_title);
            // The message is chosen in order: the server's message, then the VOW text, then the
            // generic completion text. The title is the instructions title only when the server
            // sent nothing and VOW text exists. For example, an empty server message with VOW text
            // "X" gives the instructions title and message "X".
            String message =
                    !TextUtils.isEmpty(dialogMessage) ? dialogMessage : (TextUtils.isEmpty(vowTerms) ? getStringIfAttached(StringIds.registration_complete_message) : vowTerms);

            if (!TextUtils.isEmpty(dialogMessage))
            {
                title = getStringIfAttached(StringIds.registration_complete_title);
            }
            else if (TextUtils.isEmpty(vowTerms))
            {
                title = getStringIfAttached(StringIds.registration_complete_title);
            }

            AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());
            // The dialog can't be cancelled, so OK is the only way out. OK calls
            // finishRegistration directly; on this path LoginTask is never started, although
            // saveCredentials already set loggedIn.
            b1.setTitle(title).setMessage(message).setCancelable(false).setNeutralButton(getStringIfAttached(StringIds.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finishRegistration(skipAutoLogin);
                }
            });

            b1.show();
        }
    }

    /**
     * Converts a string from the registration field data file to integer field flags
     * 
     * @param flags
     *            current flags
     * @param type
     *            string flag to add/compute
     * @return returns new flags
     */
    protected int imeActionFlags(int flags, String type)
    {
        // Matching is case-insensitive, and an unrecognised type leaves flags unchanged. Each
        // value is ORed into the field's existing IME options rather than replacing them.
        if (type.equalsIgnoreCase("next"))
        {
            // next button
            flags |= 5;
        }
        else if (type.equalsIgnoreCase("done"))
        {
            // done button
            flags |= 6;
        }
        else if (type.equalsIgnoreCase("search"))
        {
            // search button
            flags |= 3;
        }
        else if (type.equalsIgnoreCase("send"))
        {
            // send button
            flags |= 4;
        }
        return flags;
    }

    /**
     * Converts a string from the registration field data file to integer field flags
     * 
     * @param flags
     *            current flags
     * @param inputType
     *            input type of field
     * @param autocorrectType
     *            auto correction type of field
     * @param capType
     *            cap type of field
     * @return returns new flags
     */
    protected int inputTypeFlags(int flags, String inputType, String autocorrectType, String capType)
    {
        // Starts from the EditText's current input type; an unrecognised inputType adds no class
        // bits. Example: ("email", null, "words") adds TYPE_CLASS_TEXT and the email variation,
        // clears auto-correct, then adds CAP_WORDS.
        if (inputType == null || inputType.equalsIgnoreCase("default"))
        {
            flags |= InputType.TYPE_CLASS_TEXT;
        }
        else if (inputType.equalsIgnoreCase("email"))
        {
            flags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        }
        else if (inputType.equalsIgnoreCase("number"))
        {
            flags |= InputType.TYPE_CLASS_NUMBER;
        }
        else if (inputType.equalsIgnoreCase("name"))
        {
            flags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
        }
        else if (inputType.equalsIgnoreCase("password"))
        {
            flags |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        else if (inputType.equalsIgnoreCase("phone"))
        {
            flags |= InputType.TYPE_CLASS_PHONE;
        }

        // autocorrect
        if (autocorrectType == null || autocorrectType.equalsIgnoreCase("no"))
        {
            flags = flags & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        else if (autocorrectType.equalsIgnoreCase("yes"))
        {
            flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }

        // cap type
        if (capType == null || capType.equalsIgnoreCase("none"))
        {
            flags = flags & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        else if (capType.equalsIgnoreCase("words"))
        {
            flags |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        else if (capType.equalsIgnoreCase("sentences"))
        {
            flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        return flags;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if ((rootView = inflater.inflate(LayoutIds2.fragment_register, container, false)) != null)
        {
            // restore any saved form data
            if (savedInstanceState != null)
            {
                // Restored before buildFormFields runs, so the saved text is written into the
                // newly built fields.
                savedFormData = (HashMap<String, String>)savedInstanceState.getSerializable("formData");
            }

            // dismiss login button
            if (isAlertDialog())
            {
                View loginButton = rootView.findViewById(ViewIds.login_button);
                if (loginButton != null)
                {
                    loginButton.setVisibility(View.GONE);
                }
            }

            // retrieve user registration data
            ArrayList<Bundle> fieldList = appConfig.getParcelableList("mraUserRegistrationFieldList");
            // A null field list leaves the form region empty, but the submit and terms setup below
            // still run.
            if (fieldList != null)
            {
                buildFormFields(fieldList, rootView);
            }

            // setup submit button
            submitButton = (ProgressButton)rootView.findViewById(ViewIds.submit_button);
            if (submitButton != null)
            {
                submitButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onSubmitClicked();
                    }
                });
            }

            // Terms text view
            TextView tv = (TextView)rootView.findViewById(ViewIds.terms_text);
            // Only a null URL hides the terms text. Link clicks post a MessageEvent carrying the
            // URL and the terms title string id instead of being handled here.
            final String termsUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
            String brandName = BrandConfig.getInstance().getBrandName();
            if (tv != null)
            {
                if (termsUrl != null)
                {
                    CharSequence termsString =
                            ViewUtils.linkifyHtml(getString(StringIds.terms_of_use_text, brandName, termsUrl), new LinkSpan.OnLinkClickListener()
                            {
                                @Override
                                public void onLinkClicked(String url)
                                {
                                    EventBusHelper.postEvent(new MessageEvent(url, StringIds.terms_of_use));
                                }
                            });
                    tv.setText(termsString);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
                else
                {
                    tv.setVisibility(View.GONE);
                }
            }
        }

        return rootView;
    }

    /**
     * Dynamically build form fields based on the configured field list.
     *
     * @param list
     *            A list of field bundles.
     */
    protected void buildFormFields(ArrayList<Bundle> list, View view)
    {
        // Add form fields
        ViewGroup formRegion = (ViewGroup)view.findViewById(ViewIds.form_fields);

        // Ids are assigned by list position, so a field skipped for lacking urlParameter still
        // uses up its number.
        for (int i = 0; i < list.size(); i++)
        {
            Bundle b = list.get(i);
            String urlParameter = b.getString("urlParameter");
            if (urlParameter == null)
            {
                continue;
            }
            TextInputLayout layout = createInputLayout(i + 1, b.getString("displayName"));
            // The layout is attached before the EditText check. A layout without an EditText
            // therefore stays in the form without a map entry, and every field after it is left
            // unbuilt.
            formRegion.addView(layout);
            EditText editText = layout.getEditText();
            if (editText == null)
            {
                // Bad layout, make sure layout includes an EditText.
                return;
            }

            // restore form data if available
            if (savedFormData.containsKey(urlParameter))
            {
                editText.setText(savedFormData.get(urlParameter));
            }

            // set input type
            String inputType = b.getString("inputType");
            String autocorrectType = b.getString("autoCorrectType");
            String capType = b.getString("capType");
            editText.setInputType(inputTypeFlags(editText.getInputType(), inputType, autocorrectType, capType));

            // set IME options
            String returnKeyType = b.getString("returnKeyType");
            if (returnKeyType != null)
            {
                editText.setImeOptions(imeActionFlags(editText.getImeOptions(), returnKeyType));
            }

            // The field is registered only after its input type and IME options are set, and only
            // these registered fields are later validated and sent.
            inputLayouts.put(urlParameter, layout);
        } // end populating fields
    }

    /**
     * Displays the Terms Of Use fragment.
     */
    protected void showTermsOfUse()
    {
        // Decline and dismiss do nothing, so the form stays as it was and no request is sent.
        // Accept adds termsofuse=1 to the map collected in onSubmitClicked and submits it.
        VowTermsOfUseFragment d = VowTermsOfUseFragment.newInstance(new VowTermsOfUseFragment.TermsListener()
        {
            @Override
            public void onAccept()
            {
                registrationParams.put("termsofuse", "1");
                submitRegistration(registrationParams);
            }

            @Override
            public void onDecline()
            {
            }

            @Override
            public void onDismiss()
            {
            }
        });
        FragmentTransactions.showFragment(getFragmentManager(), d);
    }

    protected boolean validateField(Bundle bundle, TextInputLayout layout, String val)
    {
        boolean passes = true;
        String displayName = bundle.getString("displayName");
        String validationRoutine = bundle.getString("validationRoutine");
        String errorMsg = null;

        // test validation routine
        if (val.length() > 0 && validationRoutine != null)
        {
            // test whether this is an e-mail address
            if ("email".equalsIgnoreCase(validationRoutine))
            {
                passes = EmailValidator.isValidEmail(val);
                if (!passes)
                {
                    errorMsg = getStringIfAttached(StringIds.invalid_email);
                }
            }
            else if ("password".equalsIgnoreCase(validationRoutine))
            {
                passes = isPasswordValid(val);
                if (!passes)
                {
                    errorMsg = getStringIfAttached(StringIds.invalid_password);
                }
            }
            else if ("phone".equalsIgnoreCase(validationRoutine))
            {
                // If the number is not a valid phone number, it can still pass when
                // PhoneUtils.isTestAccount accepts it together with the current email field text.
                passes = PhoneUtils.isValidPhoneNumber(val, false);
                // also accept a value that matches a test account for the entered email
                if (!passes)
                    passes = emailMatches(val);

                if (!passes)
                    errorMsg = getStringIfAttached(StringIds.invalid_phone);
            }
            else if ("zipcode".equalsIgnoreCase(validationRoutine))
            {
                passes = isZipValid(val);
                if (!passes)
                {
                    errorMsg = getStringIfAttached(StringIds.invalid_zipcode);
                }
            }
        }

        // test minimum length
        int minLength = bundle.getInt("minValueLength");
        // Runs only while the field still passes, so a format error message is never replaced by
        // the length message.
        if (passes && minLength > 0)
        {
            if ("phone".equalsIgnoreCase(validationRoutine))
            {
                // if this is a required field and the length of the phone is not zero,
                // then confirm that the length of the phone is an appropriate number of digits.
                // this way, we avoid showing a length error if the phone is optional and not provided
                if ((BrandConfig.getInstance().getBoolean("mraRequireRegistrationPhone") || val.length() != 0) && val.length() < minLength)
                {
                    passes = false;
                }
            }
            else
            {
                // not a phone field and the value is shorter than required
                if (val.length() < minLength)
                {
                    passes = false;
                }
            }
            if (!passes)
            {
                errorMsg = getStringIfAttached(StringIds.please_enter) + " " + displayName;
            }
        }

        // show the error if 'passes' is false
        // or clear it if 'passes' is true
        if (!passes)
        {
            layout.setError(errorMsg);
        }
        else
        {
            // Passing clears any error left from an earlier submit.
            layout.setErrorEnabled(false);
        }
        return passes;
    }

    /**
     * Looks for the email input under the same two keys that saveCredentials uses, and reads its
     * untrimmed text.
     */
    private boolean emailMatches(String val)
    {
        TextInputLayout emailElement = null;
        emailElement = inputLayouts.get("email_address");
        if (emailElement == null)
            emailElement = inputLayouts.get("email_address_1");

        if (emailElement != null && emailElement.getEditText() != null)
        {
            String email = emailElement.getEditText().getText().toString();
            return PhoneUtils.isTestAccount(val, email);
        }
        return false;
    }

    protected boolean isPasswordValid(String val)
    {
        // The whole value must be 6 to 25 ASCII letters or digits. "abc123" passes, while "abc12"
        // and "abc 123" fail.
        Pattern passwordPattern = Pattern.compile("[a-zA-Z0-9]{6,25}");
        return passwordPattern.matcher(val).matches();
    }

    protected boolean isZipValid(String val)
    {
        // The value must be exactly five digits, so "12345-6789" fails.
        Pattern pattern = Pattern.compile("[0-9]{5}");
        return pattern.matcher(val).matches();
    }

    /**
     * Called from RegisterTask's background thread. apply() updates the in-memory preferences
     * right away, so startLogin can read them afterwards. The username falls back to the email
     * address when no username field exists.
     */
    protected void saveCredentials(Map<String, String> formData, boolean requireManualLogin)
    {
        SharedPreferences settings = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        String email = formData.get("email_address");
        if (email == null)
        {
            email = formData.get("email_address_1");
        }
        if (email != null)
        {
            // save email
            editor.putString("email", email);
        }

        // save username
        String username = formData.get("username");
        if (username != null)
        {
            editor.putString("username", username);
        }
        else if (email != null)
        {
            editor.putString("username", email);
        }

        // If we're going to do an auto login upon registration, save the password.
        // Otherwise, don't save the password.
        String password = formData.get("password");
        if (password != null && !requireManualLogin)
        {
            editor.putString("password", password);
        }

        // save full name
        String fullname = formData.get("fullname");
        // The full name is taken from fullname first, then from first_name with last_name. If
        // either of those is missing, both are replaced by the fname and name pair, and first/last
        // names are stored only when both values of the chosen pair exist.
        if (fullname == null)
        {
            String firstname = formData.get("first_name");
            String lastname = formData.get("last_name");
            if (firstname == null || lastname == null)
            {
                // try other possible field parameters
                firstname = formData.get("fname");
                lastname = formData.get("name");
            }
            if (firstname != null && lastname != null)
            {
                // save first/last name
                editor.putString("firstName", firstname);
                editor.putString("lastName", lastname);

                fullname = firstname + " " + lastname;
            }
        }
        if (fullname != null)
        {
            editor.putString("fullName", fullname);
        }

        // save agent id
        String agentId = formData.get("agentId");
        // "agentId" is the camel-case key that RegisterTask fills from the server response; it is
        // separate from the agent_id form parameter. fetchAgent runs on the calling background
        // thread, and its failures are only printed.
        if (agentId != null)
        {
            editor.putString("agentId", agentId);
            try
            {
                AgentUtils.fetchAgent(agentId, false);
            }
            catch (IOException | AldeVexException e)
            {
                e.printStackTrace();
            }
        }

        // Marked as logged in whenever auto login isn't skipped. This is written before LoginTask
        // runs and does not depend on whether the login succeeds.
        editor.putBoolean("loggedIn", !requireManualLogin);
        editor.apply();
    }

    protected void finishRegistration(boolean requireManualLogin)
    {
        if (submitButton != null)
        {
            submitButton.setIsLoading(false);
        }
        if (registrationListener != null)
        {
            // The second argument tells the listener whether the terms-of-use step was required
            // for this registration.
            registrationListener.onAccountAction(requireManualLogin, appConfig.getBoolean("mraRequireTermsOnRegistration"));
        }
        else
        {
            EventBusHelper.postEvent(new UserAccountEvent(UserAccountEvent.UserAccountAction.REGISTER, UserAccountEvent.UserAccountResult.SUCCESSFUL, requireManualLogin));
        }
        if (isAlertDialog())
            dismissDialog();
    }

    /**
     * Performs the registration request to the server.
     */
    protected void submitRegistration(Map<String, String> registrationParams)
    {
        if (submitButton != null)
        {
            submitButton.setLoadingState(true, "Submitting registration...");
        }
        // Each submit creates a new task and replaces the reference that onStop cancels.
        registerTask = new RegisterTask(registrationParams);
        registerTask.execute();
    }

    /**
     * Sets the registration listener
     */
    public void setRegistrationListener(AccountUtils.AccountListener listener)
    {
        this.registrationListener = listener;
    }

    /**
     * Used to show an error if registration failed.
     *
     * @param errorMessage
     *            to display to the user
     */
    private void showRegistrationError(String errorMessage)
    {
        if (submitButton != null)
        {
            submitButton.setIsLoading(false);
        }
        // Resets the button's loading state first so the user can submit again after the error.
        showErrorMessage(errorMessage, false);
    }

    /**
     * Task for performing asynchronous registration
     */
    public class RegisterTask extends AsyncTask<Void, Void, String>
    {
        private Map<String, String> registrationParams;
        private String dialogMessage = null;
        /**
         * dialogMessage and skipAutoLogin are written in doInBackground and read in onPostExecute,
         * which AsyncTask runs after it.
         */
        private boolean skipAutoLogin = false;

        public RegisterTask(Map<String, String> registrationParams)
        {
            this.registrationParams = registrationParams;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String errorMessage = null;
            LastSearchRequest searchClient = new LastSearchRequest();

            try
            {
                ResponseStatus registerResponse = searchClient.post(appConfig.getString("mraUserRegistrationUrl"), registrationParams);
                if (registerResponse != null)
                {
                    // A missing or non-"success" status returns the server's error, or the generic
                    // error, before any credentials are saved.
                    if (registerResponse.getStatus() == null || !registerResponse.getStatus().equals("success"))
                    {
                        errorMessage =
                                registerResponse.getError() != null ? registerResponse.getError() : getStringIfAttached(StringIds.generic_error);
                        return errorMessage;
                    }
                    else
                    {
                        dialogMessage = registerResponse.getDialogMessage();
                        // Auto login is skipped if the server asks for it or the brand config
                        // requires manual login.
                        skipAutoLogin = registerResponse.shouldSkipAutoLogin() || appConfig.getBoolean("mraRequireManualLogin");
                        // registrationParams is the same map that was submitted, so the returned
                        // agent id is stored in it and passed to saveCredentials.
                        registrationParams.put("agentId", registerResponse.getAgentId());
                        saveCredentials(registrationParams, skipAutoLogin);
                    }
                }
            }
            catch (IOException e)
            {
                errorMessage = getStringIfAttached(StringIds.network_error);
                e.printStackTrace();
            }
            catch (AldeVexException e)
            {
                errorMessage = getStringIfAttached(StringIds.generic_error);
                e.printStackTrace();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            if (errorMessage == null)
            {
                onRegistrationComplete(dialogMessage, skipAutoLogin);
            }
            else
            {
                showRegistrationError(errorMessage);
            }
        }
    }
}
