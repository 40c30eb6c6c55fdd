/*
 * Shows an expired-trial screen where the user confirms an email address, which is then sent to
 * MraApiService in the background. onCreate pre-fills the address, tints the logo and wires the
 * send button. The button validates the address and starts SendTrialEmailTask. That task shows a
 * cancelable progress dialog, makes the call off the UI thread and reports the outcome in a
 * dialog. Only a successful send lets the activity finish with RESULT_OK.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.aldevex.ColorRes;
import com.aldevex.DrawableIds2;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.ViewIds;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.AgentSubscription;
import com.aldevex.util.EmailValidator;

import java.io.IOException;

public class ExpiredTrialActivity extends BaseActivity {

    /**
     * Sends the trial email in the background and reports the result
     * in a dialog.
     */
    class SendTrialEmailTask extends AsyncTask<String, Void, Exception> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute; cancelling this dialog cancels
         * the task.
         */
        private ProgressDialog progressDialog;

        @Override
        public Exception doInBackground(String... emails) {
            // Returns the caught exception instead of throwing, so onPostExecute on the UI thread
            // can pick the error dialog; null means success, and an empty argument list also
            // yields null without any call.
            try {
                if (emails.length > 0) {
                    String emailAddress = emails[0];
                    MraApiService.getInstance().notifyExpiredTrial(emailAddress);
                }
            } catch (IOException | AldeVexException e) {
                e.printStackTrace();
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Exception ex) {
            // Dismissed before the cancellation check, so the spinner goes away on every path that
            // reaches here.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }

            // No result dialog is shown once the user has cancelled the task through the progress
            // dialog.
            if (!isCancelled()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ExpiredTrialActivity.this);
                // The result dialog cannot be dismissed without pressing Ok; on success that
                // button is the only path that finishes the activity.
                dialog.setCancelable(false);

                if (ex != null) {
                    dialog.setTitle(getString(StringIds.trialEmailErrorTitle));
                    dialog.setMessage(getString(StringIds.trialEmailErrorMessage));
                    // The error dialog's button has no listener, so the activity stays open and
                    // the user can edit the address and retry.
                    dialog.setPositiveButton("Ok", null).show();
                } else {
                    dialog.setTitle(getString(StringIds.trialEmailSentTitle));
                    dialog.setMessage(getString(StringIds.trialEmailSentMessage));
                    dialog.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // RESULT_OK tells the caller the email went out before this
                                    // screen closes.
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).show();
                }
            }
        }

        @Override
        public void onPreExecute() {
            // The last two arguments make the dialog indeterminate and cancelable, so back or an
            // outside tap triggers the cancel listener below.
            this.progressDialog = ProgressDialog.show(ExpiredTrialActivity.this, "",
                    "Sending email now...", true, true);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Requests cancellation with thread interruption allowed, so onPostExecute
                    // skips its result dialog.
                    SendTrialEmailTask.this.cancel(true);
                }
            });
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds2.activityExpiredTrial);

        Intent intent = getIntent();
        // The intent extra wins; getStringExtra can return null, and TextUtils.isEmpty treats null
        // and "" alike, so either falls back to the stored trial email.
        String emailAddress = "";
        if (intent != null) {
            emailAddress = intent.getStringExtra("trialEmail");
        }
        if (TextUtils.isEmpty(emailAddress)) {
            emailAddress = AgentSubscription.getTrialEmail();
        }
        final EditText emailField = (EditText) findViewById(ViewIds.trialEmailInput);
        if (emailField != null) {
            emailField.setText(emailAddress);
        }

        ImageView logo = (ImageView)findViewById(ViewIds.trialLogoImage);
        if (logo != null) {
            // The logo is decoded from its resource and tinted with SRC_ATOP, which keeps the
            // bitmap's alpha shape but paints the opaque pixels in the tint colour.
            BitmapDrawable logoDrawable = new BitmapDrawable(getResources(),
                BitmapFactory.decodeResource(getResources(), DrawableIds2.trialLogo));
            int filterColor = getResources().getColor(ColorRes.trialLogoTint);
            PorterDuffColorFilter porterDuffColorFilter= new PorterDuffColorFilter(filterColor,
                PorterDuff.Mode.SRC_ATOP);
            logoDrawable.setColorFilter(porterDuffColorFilter);
            logo.setImageDrawable(logoDrawable);
        }

        View sendEmailButton = findViewById(ViewIds.trialSendButton);
        if (sendEmailButton != null) {
            sendEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty field does nothing at all, with no dialog.
                    if (emailField != null) {
                        String emailAddress = emailField.getText().toString();
                        if (! TextUtils.isEmpty(emailAddress)) {
                            if (EmailValidator.isValidEmail(emailAddress)) {
                                // A new task is created on each click because an AsyncTask
                                // instance can be executed only once.
                                SendTrialEmailTask sendEmailTask = new SendTrialEmailTask();
                                sendEmailTask.execute(emailAddress);
                            } else {
                                // An invalid address shows a message and starts no network call.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(ExpiredTrialActivity.this);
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
