/*
 * A dialog that asks for an email address and requests a password reset for it. createContentView
 * binds the form, success and error views and wires the submit button. The button validates the
 * email, cancels any running ResetPasswordTask and starts a new one. The task shows a loading
 * state, calls MraApiService after a pause, then either cross-fades to the success view or shows
 * an alert with the server's error. resetTask is reset to null when the task finishes or is
 * cancelled.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.models.ResponseStatus;
import com.aldevex.util.ViewUtils;
import com.aldevex.widgets.ProgressButton;

public class ForgotPasswordFragment extends BaseDialogFragment
{
    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private View formView;
    private View successView;

    private TextView errorView;

    /**
     * Holds the request in flight, or null. Only one task is meant to run at a time.
     */
    protected ResetPasswordTask resetTask;

    protected TextView emailInput;
    protected ProgressButton submitButton;

    public static ForgotPasswordFragment newInstance(boolean showTitle)
    {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean("showTitle", showTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cross-fades from the form to the success view when true and back when false, and does
     * nothing until both views are bound.
     */
    public void toggleViews(boolean success)
    {
        if (formView != null && successView != null) {

            if (success) {
                ViewUtils.crossFadeViews(formView, successView);
            } else {
                ViewUtils.crossFadeViews(successView, formView);
            }
        }
    }

    protected boolean validateEmail()
    {
        // A missing input counts as valid. An invalid email attaches an error watcher to the field
        // and shows the message in errorView.
        if (emailInput != null && !ViewUtils.isValidEmail(emailInput.getText())) {
            ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Email, errorView, emailInput);
            ViewUtils.setErrorMessage("ENTER A VALID EMAIL", errorView, emailInput);
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the fragment and its running
        // task carry over when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kick off the keyboard asap
        ViewUtils.toggleKeyboard(getActivity(), emailInput, true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(LayoutIds2.forgotPasswordLayout, container, false);

        if (view != null) {

            formView = view.findViewById(ViewIds.formView);
            successView = view.findViewById(ViewIds.successView);
            errorView = (TextView) view.findViewById(ViewIds.errorView);

            emailInput = (TextView) view.findViewById(ViewIds.emailInput);

            submitButton = (ProgressButton) view.findViewById(ViewIds.resetPasswordButton);

            if (submitButton != null) {
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (validateEmail()) {

                            // Cancel any existing reset task
                            if (resetTask != null) {
                                resetTask.cancel(true);
                            }

                            // The text is passed as a CharSequence; doInBackground converts only
                            // the first parameter to a String.
                            resetTask = new ResetPasswordTask();
                            resetTask.execute(emailInput.getText());
                        }
                    }
                });
            }

            TextView titleView = (TextView) view.findViewById(ViewIds.titleView);

            // The title shows only when the showTitle argument is present and true; a missing
            // argument or a missing key hides it.
            if (getArguments() != null && getArguments().containsKey("showTitle")) {

                if (getArguments().getBoolean("showTitle")) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public int getTitleResId()
    {
        return 0;
    }

    @Override
    public String getScreenName()
    {
        return TAG;
    }

    class ResetPasswordTask extends AsyncTask<CharSequence, Void, ResponseStatus>
    {
        @Override
        protected ResponseStatus doInBackground(CharSequence... params)
        {
            try {
                // The request starts only after a fixed 3000 ms pause on the background thread.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return MraApiService.getInstance().requestPasswordReset(String.valueOf(params[0]));
        }

        @Override
        public void onPostExecute(ResponseStatus status)
        {
            if (submitButton != null) {
                submitButton.setIsLoading(false);
            }

            // A null status produces no message. Success is matched without regard to case against
            // "success".
            if (!isCancelled() && status != null) {

                if ("success".equalsIgnoreCase(status.getStatus())) {
                    toggleViews(true);
                } else {

                    String error = status.getError();

                    // Fall back to the message when no error is set
                    if (TextUtils.isEmpty(error)) {
                        error = status.getMessage();
                    }

                    String title = status.getErrorTitle();

                    // The title comes from the response's error title, and the body is the error,
                    // or the message when the error is empty.
                    showAlertDialog(title, error, false);
                }
            }

            // The field is cleared in both completion paths so that a later click does not cancel
            // a finished task.
            resetTask = null;
        }

        @Override
        public void onCancelled()
        {
            resetTask = null;
        }

        @Override
        public void onPreExecute()
        {
            if (getActivity() != null) {
                submitButton.setLoadingState(true, "Requesting reset...");
                ViewUtils.toggleKeyboard(getActivity(), submitButton, false);
            }
        }
    }
}
