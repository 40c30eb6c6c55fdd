/*
 * Collects an email address and asks MraApiService to begin a trial for the username passed in the
 * intent. onCreate fills the email field from the intent or the stored trial email and wires the
 * start button, which validates the address and runs BeginTrialTask. The task shows a cancellable
 * progress dialog and calls the service on a background thread. It then either shows the error in
 * a dialog or stores the email, sets RESULT_OK and finishes.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.aldevex.LayoutIds2;
import com.aldevex.ViewIds;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailValidator;

import java.io.IOException;

/**
 * Starts the free trial of an agent who has none yet; RESULT_OK once the trial is started.
 */
public class StartTrialActivity extends BaseActivity {

    /**
     * Read from the intent extra and passed to the service from the task's background thread.
     */
    private String username;

    /**
     * Begins the trial in the background and reports a failure in a dialog.
     */
    class BeginTrialTask extends AsyncTask<String, Void, Exception> {

        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute, which stores the address that
         * succeeded.
         */
        private String emailAddress;

        @Override
        public Exception doInBackground(String... emails) {
            try {
                // With no argument nothing is sent and the result is null.
                if (emails.length > 0) {
                    emailAddress = emails[0];
                    MraApiService.getInstance().beginTrial(username, emailAddress);
                }
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
                // The error is returned rather than thrown, so onPostExecute can show it on the
                // main thread.
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Exception ex) {
            // The progress dialog is dismissed before any result is shown.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            // A task cancelled from the progress dialog neither reports nor finishes, leaving the
            // screen open to try again.
            if (!isCancelled()) {
                if (ex != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(StartTrialActivity.this);
                    dialog.setTitle("Trial Not Started");
                    // An error without a message falls back to the generic connection text.
                    dialog.setMessage(TextUtils.isEmpty(ex.getMessage()) ?
                        "We couldn't start your trial. Please check your connection and try again." : ex.getMessage());
                    dialog.setPositiveButton("Ok", null).show();
                } else {
                    // The stored address pre-fills the field the next time onCreate finds no email
                    // in the intent.
                    AgentSubscription.setTrialEmail(emailAddress);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = ProgressDialog.show(StartTrialActivity.this, "",
                    "Starting your trial...", true, true);
            // Cancelling the dialog calls cancel(true), which also interrupts the background call.
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    BeginTrialTask.this.cancel(true);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds2.activityExpiredTrial);

        Intent intent = getIntent();
        // The intent's value comes first; an empty or missing one falls back to the stored trial
        // email.
        String emailAddress = "";
        if (intent != null) {
            emailAddress = intent.getStringExtra("trialEmail");
            username = intent.getStringExtra("trialUsername");
        }
        if (TextUtils.isEmpty(emailAddress)) {
            emailAddress = AgentSubscription.getTrialEmail();
        }
        final EditText emailField = (EditText) findViewById(ViewIds.trialEmailInput);
        if (emailField != null) {
            emailField.setText(emailAddress);
        }

        Button startButton = (Button) findViewById(ViewIds.trialSendButton);
        if (startButton != null) {
            startButton.setText("Start Free Trial");
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (emailField != null) {
                        String emailAddress = emailField.getText().toString();
                        // An empty field does nothing; an invalid address shows a dialog instead
                        // of starting the task.
                        if (! TextUtils.isEmpty(emailAddress)) {
                            if (EmailValidator.isValidEmail(emailAddress)) {
                                // A new task is made on each click, since an AsyncTask can be
                                // executed only once.
                                new BeginTrialTask().execute(emailAddress);
                            } else {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(StartTrialActivity.this);
                                dialog.setTitle("Invalid Email")
                                    .setMessage("Please verify that the email address you entered is correct and try again.")
                                    .setNeutralButton("Ok", null)
                                    .show();
                            }
                        }
                    }
                }
            });
        }
    }
}
