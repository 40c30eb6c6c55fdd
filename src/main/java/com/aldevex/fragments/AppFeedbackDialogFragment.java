/*
 * Collects free-text feedback and, when brand config enables it, an optional reply email, then
 * sends them to the feedback API in the background. submitFeedback validates the fields, hides the
 * keyboard and starts a FeedbackTask. The task builds a note with app version, device name, OS
 * level and send time, shows a progress dialog while it runs, and reports success or failure in a
 * message dialog. The fragment is retained across configuration changes, and onDestroy cancels the
 * task and closes its progress dialog.
 */
package com.aldevex.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.http.AppFeedbackHttpApi;
import com.aldevex.listings.LoginSession;
import com.aldevex.config.BrandConfig;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.EmailValidator;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import timber.log.Timber;

/**
 * Dialog for collecting end user feedback.
 */

public class AppFeedbackDialogFragment extends BaseDialogFragment {
    public static final String TAG = AppFeedbackDialogFragment.class.getSimpleName();
    /**
     * The running send task, kept so onDestroy can cancel it and dismiss its dialog.
     */
    private FeedbackTask feedbackTask;
    private TextInputLayout feedbackLayout;
    /**
     * Null unless the config enables the email field.
     */
    private TextInputLayout emailLayout;

    /**
     * Uppercases only the first character. For example, "abc" becomes "Abc", a string that already
     * starts with a capital is returned unchanged, and null or empty gives an empty string.
     */
    private String capitalize(String s) {
        String result = "";
        if (s != null && s.length() != 0) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                result = s;
            } else {
                result = Character.toUpperCase(first) + s.substring(1);
            }
        }

        return result;
    }

    /**
     * Reads trimmed text from a TextInputLayout's editor or from a plain TextView; a null view,
     * any other view type or a layout without an editor gives an empty string.
     */
    private String getTextFrom(View view) {
        String result = "";
        if (view != null) {
            TextView text = null;
            if (view instanceof TextInputLayout) {
                text = ((TextInputLayout)view).getEditText();
            }
            else if (view instanceof TextView) {
                text = (TextView)view;
            }
            if (text != null) {
                result = text.getText().toString().trim();
            }
        }

        return result;
    }

    public static AppFeedbackDialogFragment newInstance() {
        AppFeedbackDialogFragment fragment = new AppFeedbackDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Retaining keeps this fragment, and with it feedbackTask, across configuration changes
        // instead of recreating it.
        fragment.setRetainInstance(true);
        fragment.setSoftInputAdjust(true);
        return fragment;
    }

    /**
     * The email is optional, so a blank value passes.
     */
    private boolean isEmptyOrValidEmail(String email) {
        return TextUtils.isEmpty(email) || EmailValidator.isValidEmail(email);
    }

    /**
     * Avoids repeating the maker: manufacturer "abc" with model "Z10" gives "Abc Z10", and model
     * "abc Z10" starts with the manufacturer, so it also gives "Abc Z10", from the model alone.
     * The prefix check is case-sensitive.
     */
    protected String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Checks the feedback first, then the email, stopping at the first error and attaching an
     * error watcher to that field; a field that passes has its error cleared. Without an email
     * layout the email reads as empty and passes.
     */
    public void submitFeedback() {
        String feedback = getTextFrom(feedbackLayout);
        if (TextUtils.isEmpty(feedback)) {
            feedbackLayout.setError("Please enter your feedback");
            ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Generic, feedbackLayout);
            return;
        }
        else {
            // clear errors
            feedbackLayout.setErrorEnabled(false);
        }
        String email = getTextFrom(emailLayout);
        if (!isEmptyOrValidEmail(email)) {
            emailLayout.setError("Invalid email entered");
            ViewUtils.attachLayoutErrorWatcher(ViewUtils.ErrorType.Email, emailLayout);
            return;
        }
        else if (emailLayout != null) {
            // clear errors
            emailLayout.setErrorEnabled(false);
        }
        // the email field only exists when enabled in the config
        ViewUtils2.hideKeyboard(emailLayout != null ? emailLayout : feedbackLayout);

        // execute the task in the background.
        feedbackTask = new FeedbackTask();
        feedbackTask.execute(feedback, email);
    }

    class FeedbackTask extends AsyncTask<String, String, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... params) {
            // The send time uses a fixed GMT-5 zone in 12-hour form with AM/PM, whatever the
            // device's zone is.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT-5:00"));
            String sentOn = format.format(new Date());
            try {
                AppFeedbackHttpApi feedbackHttpApi = new AppFeedbackHttpApi();
                // format notes.
                String emailAddress = (params.length > 1 && !TextUtils.isEmpty(params[1])) ? ("by: " + params[1] + " ") : "";
                String noteFormat = "%s\nVersion: %s on %s, OS %s\nSubmitted %son %s";
                String note = String.format(Locale.getDefault(), noteFormat, params[0], BaseApplication.getVersionName(),
                        getDeviceName(), Build.VERSION.SDK_INT, emailAddress, sentOn);
                Timber.d("Feedback = " + note);
                Thread.sleep(1000);
                // actually submit the feedback.
                return feedbackHttpApi.sendFeedback(note);
            }
            catch (Exception ex) {
                // Any exception, including an interruption of the one-second wait, becomes a false
                // result.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A false result, from the API or from a caught exception, shows the generic error
            // dialog.
            if (!success) {
                showDefaultErrorDialog(StringIds.defaultErrorMessage, false);
            }
            else {
                showMessageDialog(StringIds.feedbackSentTitle, StringIds.feedbackSentMessage, true);
            }
        }

        @Override
        public void onPreExecute() {
            // No progress dialog is created when detached; onPostExecute and onDestroy both check
            // for null.
            if (getActivity() != null) {
                String progressText = getStringIfAttached(StringIds.feedbackProgressText);
                progressDialog = ProgressDialog.show(getActivity(), "", progressText);
            }
        }
    }

    @Override
    public int getPhoneStyle() {
        return -9999;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds2.dialogAppFeedback, container, false);
        if (view != null) {
            View submitButton = view.findViewById(ViewIds.submitFeedbackButton);
            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitFeedback();
                    }
                });
            }

            feedbackLayout = (TextInputLayout) view.findViewById(ViewIds.feedbackInputLayout);

            // The email field shows only when the config enables it, and it is pre-filled with the
            // login username only when that name is blank or a valid email.
            if (BrandConfig.getInstance().getBoolean("mraAppFeedbackIncludeEmail")) {
                emailLayout = (TextInputLayout)view.findViewById(ViewIds.emailInputLayout);
                emailLayout.setVisibility(View.VISIBLE);
                if (emailLayout.getEditText() != null) {
                    // try to pre-populate the last used login email address.
                    String email = LoginSession.getUsername();
                    if (isEmptyOrValidEmail(email)) {
                        emailLayout.getEditText().setText(email);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending send and closes its progress dialog so the dialog does not outlive the
        // fragment.
        TaskUtils.cancelTask(feedbackTask, true);
        if (feedbackTask != null && feedbackTask.progressDialog != null) {
            feedbackTask.progressDialog.dismiss();
            feedbackTask.progressDialog = null;
        }
    }

    @Override
    public int getTabletStyle() {
        return -9999;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
