package com.aldevex.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.viewmodel.AppLaunchPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

/**
 * Common utility methods for handling listing data.
 */
public class ListingUtils extends ShareUtil {

	// mail apps known to not display HTML-based email properly
	private final static String[] excludedPackages = new String[]{};

	/**
	 * Create an Intent to provide driving directions to a listing
	 * @param listing Listing to show directions to
	 * @return Intent set up for starting an external activity with driving directions to the listing
	 */
	public static Intent getDirectionsIntent(Context context, HomeAnnotation listing) {

		// try to get current device location, it's ok if this fails, no worries
		Location start = null;
		try {
			// When permission is denied, start stays null and the Google Maps URL simply omits
			// saddr.
			LocationProvider provider = new LocationProvider(BaseApplication.getApp());
			start = provider.getCurrentLocation();
		} catch (PermissionDeniedException ex) {
			// no big
		}

		try
		{
			// String.format writes a null address part as the text "null".
			String destination = String.format("%s, %s, %s", listing.getAddress(), listing.getCity(), listing.getState());
			Intent mapIntent;

			// build up a list of mapping apps to use
			List<Intent> intentList = new ArrayList<Intent>();

			// build intent for google maps
			String googleMapsUrl = "https://maps.google.com/maps?";
			if(start != null)
				googleMapsUrl += String.format(Locale.US, "saddr=%f,%f&", start.getLatitude(), start.getLongitude());
			googleMapsUrl += "daddr=" + URLEncoder.encode(destination, "utf-8");
			mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUrl));
			mapIntent.setPackage("com.google.android.apps.maps");
			intentList.add(mapIntent);

			// build intent for waze
			String wazeUrl = "https://waze.com/ul?q=" + URLEncoder.encode(destination, "utf-8") + "&navigate=yes";
			mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUrl));
			mapIntent.setPackage("com.waze");
			intentList.add(mapIntent);

			// build a general intent that any map application registered on the user's phone should respond to
			String mapUrl = "geo:0,0?q=" + URLEncoder.encode(destination, "utf-8");
			// This geo intent is only used to find other map apps. It is never added to the list
			// itself.
			mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));

			// get additional registered maps apps to put in list
			PackageManager packageManager = context.getPackageManager();
			if(packageManager != null) {

				// list of any additional activities that can handle the map intent built above
				List<ResolveInfo> mapActivities = packageManager.queryIntentActivities(mapIntent, 0);
				if(mapActivities != null && !mapActivities.isEmpty()) {
					for(ResolveInfo mapActivity : mapActivities) {

						// extract the necessary information required to embed each activity in the launcher
						boolean exportedActivity = mapActivity.activityInfo.exported;
						String packageName = mapActivity.activityInfo.packageName;
						String activityName = mapActivity.activityInfo.name;

						// only evaluate correct activities
						if(exportedActivity && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {

							// exclude apps previously added
							if(!"com.google.android.apps.maps".equals(packageName) && !"com.waze".equals(packageName)) {

								// The label and icon come from the resolved app. The component
								// pins the geo intent to that exact activity.
								final Intent intent = new LabeledIntent(mapIntent, packageName, mapActivity.loadLabel(packageManager), mapActivity.icon);
								intent.setComponent(new ComponentName(packageName, activityName));
								intentList.add(intent);
							}
						}
					}
				}
			}

			// The last list entry becomes the chooser's main target and the rest become initial
			// intents. The two fixed entries mean the list is never empty here.
			final Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size()-1), context.getString(StringIds.directionsChooserTitle));
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
			return chooserIntent;

		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			return null;
		}
	}

	/**
	 * If there is no value for an html share property, return "N/A"
	 * @param value Value to display
	 * @return Returned value
	 */
	private static String orNotAvailable(String value) {
		// Covers both null and "", e.g. a missing MLS number prints "MLS #: N/A".
		if(TextUtils.isEmpty(value))
			return "N/A";
		else
			return value;
	}

	/**
	 * Return a list of the currently available apps that can share HTML content
	 * @param context Calling context
	 * @return A list of app package names
	 */
	private static List<String> getHtmlShareTargets(Context context) {

		List<String> appList = new ArrayList<String>();

		// build an intent to request the list of activities capable of sharing HTML
		Intent basicIntent = new Intent(Intent.ACTION_SEND);
		basicIntent.setType("text/html");

		PackageManager packageManager = context.getPackageManager();
		if(packageManager != null) {

			List<ResolveInfo> emailActivities = context.getPackageManager().queryIntentActivities(basicIntent, 0);
			if(emailActivities != null && !emailActivities.isEmpty()) {
				for(ResolveInfo emailActivity : emailActivities) {
					// A package with several matching activities appears more than once. This is
					// harmless, since callers only use contains().
					appList.add(emailActivity.activityInfo.packageName);
				}
			}
		}

		return appList;
	}

	/**
	 * Build the share text of a listing, either as HTML or as plain text lines.
	 */
	private static StringBuilder buildListingText(HomeAnnotation listing, boolean html) {

		StringBuilder text = new StringBuilder();
		// A null listing yields an empty builder.
		if(listing != null) {

			String newLine = html ? "<br>" : "\n";

			// link to open the listing's details page
			String listingUrl = listing.getEmailFriendUrl();

			text.append("<html><body>");

			// listing price
			text.append(listing.getPriceText())
				.append(newLine);

			// MLS#
			text.append("MLS #: ")
				.append(orNotAvailable(listing.getMls()))
				.append(newLine);

			// beds/baths/sqFt
			text.append("BD: ")
				.append(orNotAvailable(String.valueOf(listing.getBedrooms())))
				.append(newLine);

			text.append("BA: ")
				.append(orNotAvailable(listing.getBathroomsText()))
				.append(newLine);

			text.append("SF: ")
				.append(orNotAvailable(listing.getSquareFootageText()))
				.append(html ? "<br>" : "\n");

			text.append("YB: ")
				.append(orNotAvailable(String.valueOf(listing.getYearBuilt())))
				.append(html ? "<br><br>" : "\n\n");

			text.append("To view this home, visit the link below:");
			if(html) {
				// only include a clickable link if sending HTML-formatted data
				text.append("\n<br><a href=\"")
					.append(listingUrl)
					.append("\">");
			} else {
				text
					.append("\n");
			}

			// always include direct URL
			text
				.append(listingUrl)
				.append("</body></html>");

			// Logs the whole share text, including the listing URL, at debug level.
			Timber.d("Html: " + text.toString());
		}

		return text;
	}

	/**
	 * Create an Intent that when launched will present the user with different
	 * sharing options depending on what apps they have installed
	 */
	public static Intent createShareIntent(HomeAnnotation listing) {

		BrandConfig brandConfig = BrandConfig.getInstance();
		String mlsNumber = listing.getMls();

		// if we're being forced to use email as the default share mechanism, honor that here
		if(brandConfig.shareDirectlyToEmail()) {

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, listing.getShareEmailSubject() + "(MLS#: " + mlsNumber + ")");
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(listing.buildShareEmailBody(true)));

			// clear the subject if subjects are not to be included in shares
			if(!brandConfig.shouldIncludeSubjectInShare()) {
				// putExtra replaces the subject set above under the same key. The chooser title
				// below still contains the subject.
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			}

			String emailTitle = listing.getShareEmailSubject() + "(MLS#: " + mlsNumber + ")";
			return Intent.createChooser(emailIntent, emailTitle);
		}

		HsAnalytics.trackEvent("ldp", "share property", null, null, null, listing);

		// Checking to see if subjects are required; if not, the subject stays null.
		// List the MLS# in the share subject so that informed consumers will know exactly what home they're sending.
		String subject = brandConfig.shouldIncludeSubjectInShare() ?
			listing.getShareEmailSubject() + " (MLS#: " + mlsNumber + ")" :
			null;

		return createDefaultChooser(BaseApplication.getApp(), subject, listing);
	}

	/**
	 * Analytic specific wrapper on top of base method.
	 * @param listing Listing to email
	 * @param submode Email address of the recipient
	 * @param trackAnalytics Whether analytics should be tracked for the type send selected or not
	 * @return Intent that when launched will allow for emailing the specified listing
	 */
	public static Intent createEmailIntent(HomeAnnotation listing, String submode, boolean trackAnalytics) {

		BrandConfig brandConfig = BrandConfig.getInstance();

		if(trackAnalytics) {
			HsAnalytics.trackEvent("ldp", "share property", "email", "SentEmailWithListingDetails", null, listing);
			// Both events are recorded only when the caller asks for it. The chooser callback can
			// record its own events when a target is picked.
			HsAnalytics.track(AnalyticsEvent.fromListing("Connect LDP Shared", listing, "shared_via", "email"));
		}

		// subject is empty unless subjects are to be included in shares
		String subject = "";
		if(brandConfig.shouldIncludeSubjectInShare()) {
			subject = "Quick question for you";
		}

		// submode is passed on as the recipient and placed in EXTRA_EMAIL for each per-app intent.
		return createChooserWithTargets(BaseApplication.getApp(), subject, submode, listing);
	}

	/**
	 * Create an Intent that when triggered will provide the user with the full list
	 * of options available for sharing the listing in question
	 * @param context Calling context
	 * @param subject Share subject
	 * @return Intent displaying all of the target apps the user can share with
	 */
	private static Intent createDefaultChooser(Context context, String subject, HomeAnnotation listing) {
		return createChooserWithTargets(context, subject, null, listing);
	}

	/**
	 * Build a chooser for sharing a listing
	 * @param context Calling context
	 * @param subject Email subject
	 * @param recipient Email recipient
	 * @param listing Listing to share
	 * @return Intent able to launch the activity necessary to send the email
	 */
	private static Intent createChooserWithTargets(Context context, String subject, String recipient,
		HomeAnnotation listing) {

		int sdkVersion = Build.VERSION.SDK_INT;

		// define an intent for sharing via text/plain
		Intent basicIntent = new Intent(Intent.ACTION_SEND);
		basicIntent.setType("text/plain");

		// claim callback capability only if the sdk will support the callback
		final boolean claimCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

		// list of apps the user can interact with
		List<LabeledIntent> packageNames = new ArrayList<>();

		// grab reference to the application's package manager
		PackageManager packageManager = context.getPackageManager();
		// On API 29 and above the per-app list is never built, and the plain chooser at the bottom
		// is always returned.
		if(packageManager != null && sdkVersion < 29) {

			// list of activities that can share via text/plain
			List<ResolveInfo> mailActivities = packageManager.queryIntentActivities(basicIntent, 0);

			if(mailActivities == null || mailActivities.isEmpty()) {
				// nothing handles the share action, fall through to the basic chooser
			} else {

				// pull out details of html-capable share apps
				List<String> mailWebActivities = getHtmlShareTargets(context);

				// build a share intent for every exported activity, using HTML where supported
				for(ResolveInfo mailActivity : mailActivities) {

					// extract the necessary information required to embed each activity in the launcher
					boolean exportedActivity = mailActivity.activityInfo.exported;
					String packageName = mailActivity.activityInfo.packageName;
					String activityName = mailActivity.activityInfo.name;

					// only evaluate correct activities
					if(exportedActivity && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {

						// Define an intent for sharing to this particular activity, which might support HTML, maybe not.
						boolean usesHtml = supportsHtml(mailWebActivities, packageName);
						Intent threadIntent = new Intent(Intent.ACTION_SEND);
						threadIntent.setType(usesHtml ? "text/html" : "text/plain");
						threadIntent.setPackage(packageName);
						threadIntent.setComponent(new ComponentName(packageName, activityName));

						if(recipient != null) {
							threadIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
						}

						// set the subject and listing text only if the receiving app supports subjects
						CharSequence threadBody;
						// Apps outside the HTML list get no subject, and they get the listing's
						// own plain body instead of buildListingText.
						if(supportsSubject(mailWebActivities, packageName)) {
							threadIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							threadBody = buildListingText(listing, usesHtml);
						} else {
							threadBody = listing.buildShareEmailBody(false);
						}

						if(usesHtml) {
							// HTML-capable apps get the raw markup here and also a tag-stripped
							// EXTRA_TEXT below.
							threadIntent.putExtra(Intent.EXTRA_HTML_TEXT, threadBody.toString());
						}

						// and fallback to plain text
						threadIntent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(threadBody.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT).toString());

						// create labeled intent to display all sharing options to the user
						final LabeledIntent intent = new LabeledIntent(
							threadIntent, packageName, mailActivity.loadLabel(packageManager), mailActivity.icon);
						packageNames.add(intent);
					}
				}

				// kick out the chooser dialog only if there are options to display
				if(packageNames.size() > 0) {

					Intent chooserIntent;
					if(claimCallback) {

						// broadcast that reports which app the user chose
						Intent extra = new Intent(context, ChooserBroadcastReceiver.class);

						Bundle args = new Bundle(1);
						// The key must match the one ChooserBroadcastReceiver reads back.
						args.putParcelable("com.aldevex.ANNOTATION", listing);
						extra.putExtra("args", args);

						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// replaces its extras. The receiver therefore sees the listing from the
						// most recent share.
						PendingIntent pending = PendingIntent.getBroadcast(context, 0, extra, PendingIntent.FLAG_UPDATE_CURRENT);
						IntentSender sender = pending.getIntentSender();

						// Removing the last labeled intent makes it the main target. The size
						// check above keeps the list non-empty here.
						chooserIntent = Intent.createChooser(packageNames.remove(packageNames.size() - 1), context.getString(StringIds.shareChooserTitle), sender);
					} else {

						chooserIntent = Intent.createChooser(packageNames.remove(packageNames.size() - 1), context.getString(StringIds.shareChooserTitle));
					}
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, packageNames.toArray(new Parcelable[] {}));
					// The chooser is started from the application context, which needs a new task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					return chooserIntent;
				}
			}
		}

		// fallback to plain text
		basicIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		CharSequence emailMessage = listing.buildShareEmailBody(false);
		basicIntent.putExtra(Intent.EXTRA_HTML_TEXT, emailMessage.toString());
		basicIntent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(emailMessage.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT).toString());
		// This chooser has no IntentSender, so ChooserBroadcastReceiver never runs for it.
		Intent chooserIntent = Intent.createChooser(basicIntent, context.getString(StringIds.shareChooserTitle));
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return chooserIntent;
	}

	/**
	 * HTML-supported sharing is based on an exclusion list of known bad apps and
	 * the list of apps that accept HTML content
	 * @param mailActivitiesWithHtml List of activities that already are known to support HTML
	 * @param packageName Package name to check
	 * @return True if the app supports rendering HTML or not
	 */
	private static boolean supportsHtml(List<String> mailActivitiesWithHtml, String packageName) {

		// While excludedPackages is empty, the result depends only on membership in the HTML list.
		boolean usesHtml = true;

		// any app added in this static array is known to not know how to render the HTML content of an email
		for(String brokenHtmlPackage : excludedPackages) {
			if(brokenHtmlPackage.equalsIgnoreCase(packageName)) {
				usesHtml = false;
				break;
			}
		}

		if(usesHtml) {
			usesHtml = mailActivitiesWithHtml.contains(packageName);
		}

		return usesHtml;
	}

	/**
	 * @param mailActivitiesWithHtml List of apps known to support HTML
	 * @param packageName Package name to check
	 * @return True if the app supports subjects, false otherwise
	 */
	private static boolean supportsSubject(List<String> mailActivitiesWithHtml, String packageName) {

		// only apps that support HTML are assumed to support subjects
		boolean supportsSubject = false;

		// known to ignore the subject line
		if("com.android.mms".equalsIgnoreCase(packageName)) {
			supportsSubject = false;
		}
		else if(mailActivitiesWithHtml.contains(packageName)) {
			supportsSubject = true;
		}

		return supportsSubject;
	}

	public static class ChooserBroadcastReceiver extends BroadcastReceiver {

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
		public void onReceive(Context context, Intent intent) {

			HomeAnnotation listing = null;
			// Missing args leave listing null, and it is passed on to analytics as is.
			Bundle args = (Bundle)intent.getParcelableExtra("args");
			if(args != null) {
				listing = args.getParcelable("com.aldevex.ANNOTATION");
			}

			// This extra is present only when the user picked a target. A dismissed chooser does
			// not invoke the sender.
			ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
			if(component != null) {

				String shareTarget = null;
				String analyticSubmode = null;
				// Facebook and Twitter keep "social", since their cases do not set sharedVia.
				String sharedVia = "social"; // default for share targets not identified below
				switch (ShareUtil.getShareAppType(component.getPackageName())) {

					case EMAIL:
						analyticSubmode = "SentEmailWithListingDetails";
						shareTarget = "email";
						sharedVia = "email";
						break;

					case FACEBOOK:
						analyticSubmode = "SentFacebookPostWithListingDetails";
						shareTarget = "facebook";

						break;

					case TEXT_MESSAGE:
						analyticSubmode = "SentSMSWithListingDetails";
						shareTarget = "text";
						sharedVia = "sms";
						break;

					case TWITTER:
						analyticSubmode = "SentTweetWithListingDetails";
						shareTarget = "twitter";
						break;

					default:
						shareTarget = "(other)";
						sharedVia = "other";
						break;
				}

				HsAnalytics.trackEvent("ldp", "share property", shareTarget, analyticSubmode, null, listing);
				HsAnalytics.track(AnalyticsEvent.fromListing("Connect LDP Shared", listing, "shared_via", sharedVia));

				// flag that the user has successfully sent something in the chooser
				if(context != null) {
					AppLaunchPrefs.markPositiveActionTaken();
				}
			}
		}
	}
}
