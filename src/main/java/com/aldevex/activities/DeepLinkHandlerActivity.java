/*
 * Routes an incoming VIEW URL to one of two paths. URLs that contain the custom scheme checked in
 * onCreate are posted as a sticky DeepLink, and the app's launch activity is started. Any other
 * URL goes to DeepLinkTask, which logs in with saved credentials and resolves the link in the
 * background, then hands the result to DeepLinks.handleDeepLink. A null resolution shows a dialog
 * offering to open the URL in another app, as does an AnnotationEvent of type DeepLink with no
 * annotation. linkUrl is set in onCreate and read later by that dialog.
 */
package com.aldevex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.LayoutIds2;
import com.aldevex.StartupService;
import com.aldevex.analytics.AnalyticEvent;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.DeepLinks;

import logging.core.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeepLinkHandlerActivity extends BaseActivity
{
	/**
	 * Kept so onStop can cancel it; it stays null for scheme links and when the intent carried no
	 * data.
	 */
	DeepLinkTask linkTask;
	/**
	 * Incoming data string with each %26 turned into &; null when the intent had no data.
	 */
	String linkUrl;
	
	Intent createViewIntent(String url)
	{
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		viewIntent.setData(Uri.parse(url));
		return viewIntent;
	}
	
	/**
	 * Queries the activities that can VIEW the URL, drops those in this app's package, and wraps
	 * the rest in a chooser. Returns null when no outside activity matches, for example when only
	 * this app handles the URL.
	 */
	Intent createAppChooserIntent(Context context, String url)
	{
		String myPackageName = getApplicationContext().getPackageName();
		List<Intent> targetIntents = new ArrayList<Intent>();
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(createViewIntent(url), 0);
		
		Intent chooserIntent = null;
		if(!resInfoList.isEmpty())
		{
			for (ResolveInfo resolveInfo : resInfoList)
			{
				Intent targetIntent = createViewIntent(url);
				
				if(!resolveInfo.activityInfo.packageName.equalsIgnoreCase(myPackageName))
				{
					targetIntent.setPackage(resolveInfo.activityInfo.packageName);
					targetIntents.add(targetIntent);
				}
			}
			
			if(targetIntents.size() > 0)
			{
				// remove(0) makes the first match the chooser's main target so it is not listed
				// twice; with three outside matches, one becomes the target and two go into
				// EXTRA_INITIAL_INTENTS.
				chooserIntent = Intent.createChooser(targetIntents.remove(0), "Choose App");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
			}
		}
		return chooserIntent;
	}
	
	void showLoadErrorDialog()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("Load Error");
		alertBuilder.setMessage("There was an error while trying to load the data. Would you like to attempt to open the data in a different app?");
		alertBuilder.setPositiveButton("Choose App", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (!TextUtils.isEmpty(linkUrl))
				{
					Intent chooserIntent = createAppChooserIntent(DeepLinkHandlerActivity.this, linkUrl);
					if (chooserIntent == null) {
						// The fallback chooser is built over a plain VIEW intent, so it is not
						// filtered by package.
						chooserIntent = Intent.createChooser(createViewIntent(linkUrl), "Choose App");
					}

					startActivity(chooserIntent);
				}
				// Finishes whether or not a chooser was started, so an empty linkUrl just closes
				// the activity.
				finish();
			}
		});
		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();	
			}
		});
		// Back or a tap outside the dialog also finishes, so every way of leaving the dialog ends
		// the activity.
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();	
			}
		});
		alertBuilder.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds2.activity_deep_link_handler);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
// clear FLAG_TRANSLUCENT_STATUS flag:
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// make the status bar transparent
			window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent ));
		}
		
		Intent intent = getIntent();
		String data = intent.getDataString();
		
		if(data != null && !data.isEmpty())
		{
			// Only %26 is unescaped; other percent escapes stay as they are.
			linkUrl = data.replace("%26", "&");
			if (linkUrl.contains("homespotter://")) {
				// Posted sticky so the event is held for a subscriber that registers after this
				// activity finishes.
				EventBusHelper.postSticky(new DeepLink(linkUrl));

				Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if(appIntent != null)
				{
					// addFlags keeps whatever flags the launch intent already has and adds these
					// to them.
					appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(appIntent);
				}

				finish();
			}
			else {
				linkTask = new DeepLinkTask();
				linkTask.execute(linkUrl);
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEvent(AnnotationEvent event)
	{
		HomeAnnotation annotation = event.getAnnotation();
		if (event.getType() == AnnotationEvent.Type.DeepLink) {
			if (annotation != null) {
				Intent launchLdp = new Intent(this, ListingDetailsActivity.class);
				launchLdp.putExtra("com.aldevex.URL", annotation.getPropertyUrlForAgent());
				launchLdp.putExtra("com.aldevex.ANNOTATION", annotation);
				startActivity(launchLdp);

				HashMap<String, String> params = new HashMap<>();
				params.put("URL", annotation.getPropertyUrlForAgent());
				HsAnalytics.trackEvent(AnalyticEvent.LDP___OPEN_LDP, "from deep link", null, params);

				HashMap<String, String> properties = new HashMap<>();
				properties.put("listing_number", annotation.getMls());
				properties.put("source", "deeplink");
				HsAnalytics.track(AnalyticsEvent.withProperties("Connect LDP Opened", properties));

				finish();
			} else {
				showLoadErrorDialog();
			}
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Stops the resolve task once the activity is no longer visible.
		TaskUtils.cancelTask(linkTask, true);
	}
	
	public class DeepLinkTask extends AsyncTask<String, Void, DeepLink>
	{
		@Override
		protected DeepLink doInBackground(String... params)
		{
			try
			{
				// A failed login is only logged; resolution still runs with whatever session is in
				// place.
				StartupService.loginWithSavedCredentials(BaseApplication.getSharedPreferences());
			}
			catch (AldeVexException | IOException e)
			{
				Logger.error("DeepLinkTask", "Unable to authenticate the user due to an exception", e);
			}

			// params[0] is the linkUrl passed to execute in onCreate.
			return DeepLinks.resolveDeepLink(params[0]);
		}
		
		@Override
		protected void onPostExecute(DeepLink link)
		{
			// A null link means resolution failed, so the user is offered another app instead.
			if(link != null)
			{
				DeepLinks.handleDeepLink(link);
			}
			else
			{
				showLoadErrorDialog();
			}
		}
	}
}
