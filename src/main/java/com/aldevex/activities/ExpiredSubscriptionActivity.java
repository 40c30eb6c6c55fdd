/*
 * Shows an expired-subscription screen with a tinted logo and an email field, and sends the
 * entered address to MraApiService.notifyExpiredSubscription through SendEmailTask. The field is
 * prefilled from the trialEmail extra, or else from AgentSubscription. While the task runs, a
 * cancellable progress dialog is shown. On success, pressing Ok sets RESULT_OK and finishes; on
 * failure, an error dialog appears and the screen stays open.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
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

public class ExpiredSubscriptionActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds2.activity_expired_subscription);

		String trialEmail = "";
		if (getIntent() != null) {
			trialEmail = getIntent().getStringExtra("trialEmail");
		}

		// An empty or missing extra falls back to the stored trial email.
		if (TextUtils.isEmpty(trialEmail)) {
			trialEmail = AgentSubscription.getTrialEmail();
		}

		EditText emailField = (EditText)findViewById(ViewIds.trialEmailField);
		if(emailField != null)
		{
			emailField.setText(trialEmail);
		}

		ImageView logo = (ImageView)findViewById(ViewIds.logoImage);
		if (logo != null)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds2.subscriptionLogo);
			BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
			int primaryColor = getResources().getColor(ColorRes.colorPrimary);
			// SRC_ATOP paints the primary color only over the logo's opaque pixels, so its
			// transparent areas stay clear.
			d.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP));
			logo.setImageDrawable(d);
		}

		View sendEmailButton = findViewById(ViewIds.sendEmailButton);
		if (sendEmailButton != null)
		{
			sendEmailButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (emailField != null)
					{
						String enteredEmail = emailField.getText().toString();
						// Empty input is ignored without feedback; a malformed address gets an
						// alert and nothing is sent.
						if (!TextUtils.isEmpty(enteredEmail))
						{
							if (EmailValidator.isValidEmail(enteredEmail))
							{
								new SendEmailTask().execute(enteredEmail);
							}
							else
							{
								new AlertDialog.Builder(ExpiredSubscriptionActivity.this).setTitle("Invalid Email")
										.setMessage("Please verify that the email address you entered is correct and try again.")
										.setNeutralButton("Ok", null).show();
							}
						}
					}
				}
			});
		}
	}

	class SendEmailTask extends AsyncTask<String, Void, Exception>
	{
		/**
		 * Created in onPreExecute; cancelling it cancels the task.
		 */
		private ProgressDialog progressDialog;

		@Override
		public Exception doInBackground(String... params)
		{
			try
			{
				// With no address nothing is sent, and the null result is shown as success.
				if (params.length > 0) {
					MraApiService.getInstance().notifyExpiredSubscription(params[0]);
				}
			}
			catch (IOException | AldeVexException e)
			{
				e.printStackTrace();
				// The exception is returned rather than thrown so that onPostExecute, on the main
				// thread, can choose the error dialog.
				return e;
			}

			return null;
		}

		@Override
		public void onPostExecute(Exception e)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}

			// A dialog is shown only if the task was not cancelled.
			if(!isCancelled())
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ExpiredSubscriptionActivity.this);
				// Not cancelable, so on success the activity closes only through the Ok button.
				alertBuilder.setCancelable(false);

				if (e != null)
				{
					alertBuilder.setTitle(getString(StringIds.sendEmailErrorTitle))
							.setMessage(getString(StringIds.sendEmailErrorMessage))
							.setPositiveButton("Ok", null);
				}
				else
				{
					alertBuilder.setTitle(getString(StringIds.sendEmailSuccessTitle))
							.setMessage(getString(StringIds.sendEmailSuccessMessage))
							.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Everything is ok. Inform the calling activity.
							setResult(RESULT_OK);
							finish();
						}
					});
				}

				alertBuilder.show();
			}
		}

		@Override
		public void onPreExecute()
		{
			// Indeterminate and cancelable; dismissing it with Back cancels the task through the
			// listener below.
			progressDialog = ProgressDialog.show(ExpiredSubscriptionActivity.this, "", "Sending email now...", true, true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					SendEmailTask.this.cancel(true);
				}
			});
		}
	}
}
