/*
 * Shows a dialog that checks MLS credentials and stores them once they are accepted. The login
 * button starts LoginTask, which sends the username and password to ApiManager.getAgentInfo off
 * the main thread. On success, onPostExecute saves the credentials, then either enables
 * fingerprint unlock, opens the security-pin dialog, or marks the pin inactive. It then tells the
 * listener and dismisses the dialog. On failure it clears the in-memory password and writes the
 * error under the password field. The retained instance keeps loginTask across view recreation, so
 * a login still running when the view is rebuilt is shown as loading.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.ViewIds;
import com.aldevex.LayoutIds2;
import com.aldevex.StringIds;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.apis.ApiManager;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.exceptions.UnauthorizedException;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.login.LoginListener;
import com.aldevex.login.crypto.FingerprintHelper;
import com.aldevex.login.crypto.MlsCredentialStore;
import com.aldevex.models.AgentInfo;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ViewUtils;
import com.aldevex.util.ViewUtils2;
import com.aldevex.widgets.LinkSpan;
import com.aldevex.widgets.ProgressButton;

import java.io.IOException;

public class MlsAuthenticationFragment extends BaseDialogFragment
{
	public static final String TAG = MlsAuthenticationFragment.class.getSimpleName();

	/**
	 * The inflated layout, which showError and the success collapse read after the task finishes,
	 * so both depend on createContentView having run.
	 */
	protected View rootView;
	/**
	 * The task from the most recent button press; it lives on the retained fragment, so it
	 * survives when the view is recreated.
	 */
	protected LoginTask loginTask;
	/**
	 * Called back on a successful login and on cancel; every use checks it for null.
	 */
	protected LoginListener listener;
	
	/**
	 * Creates new instance of MlsAuthenticationFragment
	 * 
	 * @param listener - LoginListener
	 * @return MlsAuthenticationFragment
	 */
	public static MlsAuthenticationFragment newInstance(LoginListener listener)
	{
		MlsAuthenticationFragment fragment = new MlsAuthenticationFragment();
		fragment.setSoftInputAdjust(true);
		fragment.setAlertDialogMode(true);
		// Retaining the instance keeps loginTask and listener across configuration changes, while
		// createContentView builds a fresh view each time.
		fragment.setRetainInstance(true);
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public int getTitleResId()
	{
		return StringIds.mlsAuthenticationTitle;
	}

	/**
	 * Returns the text of a view.
	 * 
	 * @return String
	 */
	protected String getTextOf(View view)
	{
		// Returns null for a null view or one that is not a TextView, and TextUtils.isEmpty treats
		// null as empty, so the click handler simply ignores that field.
		String value = null;
		
		if(view != null && view instanceof TextView)
		{
			value = ((TextView) view).getText().toString();
		}
		
		return value;
	}
	
	/**
	 * Sets the LoginListener
	 * 
	 * @param listener - LoginListener
	 */
	public void setListener(LoginListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Shows error message.
	 * 
	 * @param error - String - the error message to display
	 */
	protected void showError(String error)
	{
		if(rootView != null)
		{
			TextView passwordTextView = (TextView) rootView.findViewById(ViewIds.password);
			TextView errorTextView = (TextView) rootView.findViewById(ViewIds.errorMessage);
			
			if(errorTextView != null && passwordTextView != null)
			{
				// Clearing the password makes the user type it again after every failed attempt.
				passwordTextView.setText("");
				// A null message, such as after a successful call that returned agent ID "0",
				// falls back to "Incorrect password".
				ViewUtils.setErrorMessage((error == null ? "Incorrect password" : error), errorTextView);
				ViewUtils.attachErrorWatcher(ViewUtils.ErrorType.Generic, errorTextView, passwordTextView);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling reports to the listener through onLoginStarted, not through a separate cancel
		// callback.
		super.onCancel(dialog);
		
		if(listener != null)
		{
			listener.onLoginStarted();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(LayoutIds2.mlsAuthentication, container, false);
		
		if(rootView != null)
		{
            String login = MlsCredentialStore.getUsername();
            final EditText usernameField = (EditText) rootView.findViewById(ViewIds.username);

            // A stored username is filled in and locked, so only the password can be entered; with
            // no stored username the field stays editable.
            if (usernameField != null && !TextUtils.isEmpty(login))
            {
                usernameField.setText(login);
                usernameField.setEnabled(false);
            }

            final EditText passwordField = (EditText) rootView.findViewById(ViewIds.password);
            final ProgressButton loginButton = (ProgressButton) rootView.findViewById(ViewIds.loginButton);
				
			if(loginButton != null)
			{
				// check if a login is still pending
				if(TaskUtils.cancelTask(loginTask, false))
				{
					// Puts back the loading look on the newly inflated button while the retained
					// task still runs.
					loginButton.setLoadingState(true, "Checking credentials...");
				}

				loginButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String login = getTextOf(usernameField);
						String password = getTextOf(passwordField);
						
						// Both fields must be non-empty, otherwise the press does nothing and
						// shows no message.
						if(!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password))
						{
							loginTask = new LoginTask(loginButton);
							loginTask.execute(login, password);
						}
					}
				});
			}

			TextView termsOfUseTextView = (TextView) rootView.findViewById(ViewIds.termsOfUse);
			// The terms line appears only when the brand config provides a URL; otherwise the view
			// is hidden.
			String termsOfUseUrl = BrandConfig.getInstance().getString("mraTermsOfUseUrl");
			String brandName = BrandConfig.getInstance().getBrandName();

			if (termsOfUseTextView != null)
			{
				if (termsOfUseUrl != null)
				{
					termsOfUseTextView.setText(ViewUtils.linkifyHtml(getString(StringIds.termsOfUseMessage, brandName, termsOfUseUrl), new LinkSpan.OnLinkClickListener()
					{
						@Override
						public void onLinkClicked(String input)
						{
							// A tapped link opens the action activity with the link text wrapped
							// as a widget action, not in a browser.
							Intent intent = new Intent(getActivity(), ListingDetailsActionActivity.class);
							intent.putExtra("widgetAction", new WidgetActionEvent(new Action(input)));
							startActivity(intent);
						}
					}));

					// Without LinkMovementMethod the spans are drawn but taps on them are not
					// delivered.
					termsOfUseTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					termsOfUseTextView.setVisibility(View.GONE);
				}
			}
		}

		return rootView;
	}
	
	/**
	 * LoginTask to validate user's credentials
	 */
	class LoginTask extends AsyncTask<String, Void, AgentInfo>
	{
		/**
		 * The button from the view that started the task; it is cleared from the loading state
		 * when the task finishes.
		 */
		private ProgressButton button;
		private String username;
		private String password;
		private String errorMessage;
		
		/**
		 * Each press creates a new task, because an AsyncTask instance can be executed only once.
		 */
		public LoginTask(ProgressButton button)
		{
			this.button = button;
		}
		
		/**
		 * Task to query API for AgentInfo using user credentials
		 */
		@Override
		protected AgentInfo doInBackground(String... params)
		{
			AgentInfo agentInfo = null;

			try
			{
				// The caller passes (username, password) in that order; both are kept so
				// onPostExecute can store them.
				this.username = params[0];
				this.password = params[1];
				
				// validate credentials and return agent info
				ApiManager apiManager = ApiManager.getInstance();
				agentInfo = apiManager.getAgentInfo(username, password);
			}
			catch(UnauthorizedException ex)
			{
				// A rejected login maps to a fixed message, while other app exceptions pass
				// through their own message.
				errorMessage = "Incorrect password";
				ex.printStackTrace();
			}
			catch(AldeVexException ex)
			{
				errorMessage = ex.getMessage();
				ex.printStackTrace();
			}
			catch(IOException ex)
			{
				// Network failures get a generic connection message; any other exception type is
				// not caught here.
				errorMessage = "Unable to connect. Please check your network connection and try again.";
				ex.printStackTrace();
			}

			// Null on any caught failure, which onPostExecute treats as a failed login.
			return agentInfo;
		}
		
		/**
		 * Validates results returned by doInBackground and alerts user
		 */
		@Override
		protected void onPostExecute(AgentInfo agentInfo)
		{
			if(button != null)
				button.setIsLoading(false);

			// Agent ID "0" counts as a failure even when the call succeeded; with no exception
			// thrown, errorMessage stays null and showError prints its default text.
			boolean success = agentInfo != null && !"0".equals(agentInfo.getAgentID());

			// if authenticated with valid agentID, store password to memory
			if(success)
			{
				ViewUtils.collapseView(rootView, false);
				MlsCredentialStore.updateLastLogin();
				MlsCredentialStore.setUsername(username);

				// The password is set in memory first; the branches below decide whether it is
				// also persisted.
				MlsCredentialStore.getInstance().setPassword(password);

				boolean showTouchId = MlsCredentialStore.hasSavedFingerPrint();
				boolean hasSecurityPin = MlsCredentialStore.hasSecurityPin();
				
				// Fingerprint is enabled only when none is saved yet, the device runs API 23 or
				// later, and a fingerprint is enrolled; in that case the cached password is
				// persisted.
				if(!showTouchId && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.isFingerprintEnrolled())
				{
					MlsCredentialStore.enableFingerPrint();
					MlsCredentialStore.persistCachedPassword();
				}
				else if(!hasSecurityPin)
				{
					// SHOW DIALOG TO SET SecurityPin
					MlsSecurityPinFragment dialog = MlsSecurityPinFragment.newInstance(null);
					// When there is no pin yet, the password is not persisted here, and the pin
					// dialog is shown with no listener.
					FragmentTransactions.showDialog(getFragmentManager(), dialog);
				}
				else
				{
					// A saved fingerprint together with an existing pin ends here: the pin is
					// marked inactive and the cached password is persisted.
					MlsCredentialStore.setSecurityPinInactive(true);
					MlsCredentialStore.persistCachedPassword();
				}
				
				if(listener != null)
				{
					listener.onLoginFinished();
				}
				
				// The listener is notified before the dialog is dismissed.
				dismissDialog();
			}
			else
			{
				// clear any in-memory values used to process login
				MlsCredentialStore.clearPassword();

				// show error message
				showError(errorMessage);
			}
		}
		
		// show loading state
		@Override
		protected void onPreExecute()
		{
			// onPreExecute runs on the main thread before doInBackground, so the button is in its
			// loading state before the network call starts.
			if(button != null)
				button.setLoadingState(true, "Checking credentials...");
		}
	}

	@Override
	public String getScreenName()
	{
		return TAG;
	}
}
