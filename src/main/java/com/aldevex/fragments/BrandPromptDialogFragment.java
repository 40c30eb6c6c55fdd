/*
 * Shows a dialog asking the user to brand their account to an agent, with the dialog's wording
 * loaded from the server. When the dialog starts, BrandPromptFetchTask sends the stored
 * credentials and an optional agent id to a brand-prompt URL. It fills the title, message and
 * button labels from the reply's "confirm" object and swaps the progress view for them. Pressing
 * OK runs BrandUpdateTask to fetch a search context, and applyBrand turns that context into an
 * agent role and a property-search configuration before telling the listener. Failures, empty
 * replies, task cancellation and user cancels all end in listener.onDeclined.
 */
package com.aldevex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds;
import com.aldevex.ViewIds;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.client.MraApiService;
import com.aldevex.branding.AgentUtils;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtil;
import com.aldevex.models.Agent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressTextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandPromptDialogFragment extends BaseDialogFragment {

	public static final String TAG = BrandPromptDialogFragment.class.getSimpleName();

	/**
	 * Callbacks telling the host whether the brand was applied or the prompt ended without
	 * applying it.
	 */
	public interface Listener {
		void onBrandApplied();
		void onDeclined();
	}

	/**
	 * Loads the prompt wording off the main thread and returns either a four-element array or
	 * null, where null means there is nothing to show.
	 */
	class BrandPromptFetchTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				//load credentials
				SharedPreferences sp = BaseApplication.getSharedPreferences();
				// Missing preferences fall back to empty strings, so the request is still sent.
				String email = sp.getString("username", "");
				String password = sp.getString("password", "");

				Map<String, String> avars = new HashMap<String, String>();
				avars.put("email_address", email);
				avars.put("password", password);
				// agent_id is added only when an agent was passed in through the arguments.
				if(agent != null) {
					avars.put("agent_id", agent.getAgentId());
				}

				// The request path ends with the customer short code from the brand config.
				String url = BaseApplication.getBaseUrl() + "/account/brandprompt/" + BrandConfig.getInstance().getString("mraCustomerShortCode");
				String val = HttpUtil.readStream(BaseHttpService.create().getStreamWithParams(url, avars));

				JSONObject result = new JSONObject(val);
				JSONObject confirm = result.optJSONObject("confirm");
				// A missing or empty "confirm" object falls through to return null, which
				// onPostExecute treats as a decline.
				if(confirm != null && confirm.length() > 0) {
					//0 title
					//1 message
					//2 okbutton
					//3 cancelbutton

					String title = confirm.isNull("title") ? null : confirm.optString("title");
					// isNull is true for both a missing key and a JSON null, so either case
					// reaches the views as Java null rather than as text.
					String message = confirm.isNull("message") ? null : confirm.optString("message");
					String okButton = confirm.isNull("ok_button") ? null : confirm.optString("ok_button");
					String cancelButton = confirm.isNull("cancel_button") ? null : confirm.optString("cancel_button");

					return new String[]{ title, message, okButton, cancelButton };
				}
			} catch (AldeVexException e) {
				// Errors are only logged, and the method then returns null, so the listener
				// receives onDeclined.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Cancellation from onCancel also reports a decline.
		 */
		@Override
		protected void onCancelled(String[] result) {
			if(listener != null) {
				listener.onDeclined();
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			if(result != null) {
				// Guards the indexing below; doInBackground only ever returns a four-element array
				// or null.
				if(result.length >= 4) {
					setTitleText(result[0]);
					setMessageText(result[1]);
					setOkButtonText(result[2]);
					setCancelButtonText(result[3]);
				}

				// Hides the progress view and reveals the text and buttons.
				setLoading(false);
			} else {
				if(listener != null) {
					listener.onDeclined();
				}
			}
		}
	}

	/**
	 * Runs when OK is pressed: it shows progress with an updating message, asks MraApiService for
	 * the agent's search context, and applies it. A null context or an error counts as a decline.
	 */
	class BrandUpdateTask extends AsyncTask<Void, Void, String> {
		@Override
		public void onPreExecute() {

			setLoading(true);	
			setProgressText("Updating your account...");
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				return MraApiService.getInstance().getBrandSearchContext(agent);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCancelled(String result) {
			if(listener != null) {
				listener.onDeclined();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				applyBrand(result);
			} else {
				if(listener != null) {
					listener.onDeclined();
				}
			}
		}
	}

	/**
	 * Read from the arguments in createContentView; both tasks and applyBrand use it.
	 */
	protected Agent agent;
	/**
	 * The task references are kept so that onCancel and the OK handler can cancel them.
	 */
	protected BrandPromptFetchTask fetchTask;
	protected BrandUpdateTask updateTask;
	protected Listener listener;
	/**
	 * Every setter below does nothing while this is null.
	 */
	private View rootView;

	/**
	 * The Agent is stored under the "agent_id" key, which createContentView reads back. The
	 * listener is set on the instance rather than in the arguments.
	 */
	public static BrandPromptDialogFragment newInstance(Agent agent, Listener listener) {

		BrandPromptDialogFragment fragment = new BrandPromptDialogFragment();
		fragment.setListener(listener);

		Bundle args = new Bundle();
		args.putParcelable("agent_id", agent);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Dismisses first, then applies the agent and role. The role is the search context with
	 * hyphens turned into underscores, so "a-b-c" becomes "a_b_c", and the same role drives the
	 * property-search configuration.
	 */
	protected void applyBrand(String searchContext) {
		dismiss();

		//apply the agent
		AgentUtils.applyAgent(agent, false);

		String role = searchContext.replace("-", "_");

		//apply the new agent properties
		AgentUtils.setAgentRole(role);

		BaseApplication.getApp().processPropertySearchConfiguration(role, true);

		if(listener != null) {
			listener.onBrandApplied();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Each text setter looks its view up in rootView and skips silently if the view is absent.
	 */
	protected void setCancelButtonText(String cancelButtonText) {
		if(rootView != null) {
			TextView tv = (TextView) rootView.findViewById(ViewIds.brandPromptCancelButton);
			if(tv != null) {
				tv.setText(cancelButtonText);
			}
		}
	}

	protected void setMessageText(String message) {
		if(rootView != null) {
			TextView tv = (TextView) rootView.findViewById(ViewIds.brandPromptMessage);
			if(tv != null) {
				tv.setText(message);
			}
		}
	}

	protected void setOkButtonText(String okButtonText) {
		if(rootView != null) {
			TextView tv = (TextView) rootView.findViewById(ViewIds.brandPromptOkButton);
			if(tv != null) {
				tv.setText(okButtonText);
			}
		}
	}

	/**
	 * Also puts the progress view into its loading state with the given text.
	 */
	protected void setProgressText(String text) {
		if(rootView != null) {
			ProgressTextView tv = (ProgressTextView) rootView.findViewById(ViewIds.brandPromptProgress);
			if(tv != null) {
				tv.updateLoading(true, text);
			}
		}
	}

	protected void setTitleText(String title) {
		if(rootView != null) {
			TextView tv = (TextView) rootView.findViewById(ViewIds.brandPromptTitle);
			if(tv != null) {
				tv.setText(title);
			}
		}
	}

	/**
	 * The progress view and the four prompt views are always set to opposite visibility, so only
	 * one of the spinner or the prompt shows.
	 */
	protected void setLoading(boolean isLoading) {
		if(rootView != null) {
			View v = rootView.findViewById(ViewIds.brandPromptProgress);
			if(v != null) {
				v.setVisibility(isLoading ? View.VISIBLE : View.GONE);
			}

			v = rootView.findViewById(ViewIds.brandPromptTitle);
			if(v != null) {
				v.setVisibility(isLoading ? View.GONE : View.VISIBLE);
			}

			v = rootView.findViewById(ViewIds.brandPromptMessage);
			if(v != null) {
				v.setVisibility(isLoading ? View.GONE : View.VISIBLE);
			}

			v = rootView.findViewById(ViewIds.brandPromptOkButton);
			if(v != null) {
				v.setVisibility(isLoading ? View.GONE : View.VISIBLE);
			}

			v = rootView.findViewById(ViewIds.brandPromptCancelButton);
			if(v != null) {
				v.setVisibility(isLoading ? View.GONE : View.VISIBLE);
			}
		}
	}

	/**
	 * Stops any running fetch or update and reports the decline. It then records an analytics
	 * event whose action depends on whether an agent was given.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		TaskUtils.cancelTask(fetchTask, true);
		TaskUtils.cancelTask(updateTask, true);

		if(listener != null) {
			listener.onDeclined();
		}

		Agent a = agent;
		if(a == null) {
			HsAnalytics.trackEvent("agent branding", "decline remove branded agent", AgentUtils.getAgentDisplayName(a));
		} else {
			HsAnalytics.trackEvent("agent branding", "decline brand to agent", AgentUtils.getAgentDisplayName(a));
		}
	}

	/**
	 * A new fetch starts on every onStart, so the wording is reloaded each time the dialog becomes
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		fetchTask = new BrandPromptFetchTask();
		fetchTask.execute();
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.dialogBrandPrompt, container);

		Bundle args = getArguments();
		if(args != null) {
			// Stays null when there are no arguments.
			agent = args.getParcelable("agent_id");
		}

		if(rootView != null) {
			ProgressTextView tv = (ProgressTextView) rootView.findViewById(ViewIds.brandPromptProgress);
			if(tv != null) {
				// The dialog opens in the loading state until the fetch fills in the prompt.
				tv.setIsLoading(true);
			}

			View v = rootView.findViewById(ViewIds.brandPromptOkButton);
			if(v != null) {
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancels any earlier update so that repeated taps leave a single task
						// running.
						TaskUtils.cancelTask(updateTask, true);

						updateTask = new BrandUpdateTask();
						updateTask.execute();
					}
				});
			}

			v = rootView.findViewById(ViewIds.brandPromptCancelButton);
			if(v != null) {
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Routes through the same cancel path as back or outside touches; dismiss
						// alone does not call onCancel.
						Dialog dialog = getDialog();
						if(dialog != null) {
							onCancel(dialog);
						}

						dismiss();
					}
				});
			}
		}

		return rootView;
	}

	@Override
	public String getScreenName() {
		return TAG;
	}
}
