/*
 * Builds and launches the Android share sheet for sharing the app. shareAppViaTask either starts a
 * ShareAppTask, when the brand config has a customer short code, or calls shareApp directly.
 * shareApp picks the subject and body from an optional ShareTemplate, brand strings or resource
 * patterns, depending on agent branding, and records analytics. It then hands the result to
 * sendShareIntent. Below Android Q, that method builds one labeled intent per exported share
 * target, tailoring MIME type, subject and text for email and social apps. Otherwise, or when no
 * target qualifies, it falls back to a single plain-text chooser.
 */
package com.aldevex.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.os.Build
import android.provider.Telephony
import android.text.TextUtils
import androidx.core.text.HtmlCompat
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.AnalyticsEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.branding.AgentUtils
import com.aldevex.config.BrandConfig
import com.aldevex.models.ShareTemplate
import com.aldevex.tasks.ShareAppTask
import timber.log.Timber

/**
 * Holds no state; all behavior lives in the companion object.
 */
open class ShareUtil {
    /**
     * Categories returned by getShareAppType; no other code here uses them.
     */
    enum class ShareAppType {
        EMAIL,
        FACEBOOK,
        TEXT_MESSAGE,
        TWITTER,
        OTHER
    }

    companion object {
        /**
         * getShareText uses this list to decide which targets receive the template's social text.
         */
        private val SOCIAL_PACKAGE_NAMES = arrayOf("com.facebook.katana", "com.twitter.android", "com.dotsandlines.carbon",
                "it.mvilla.android.fenix", "com.levelup.touiteur", "com.klinker.android.twitter_l",
                "com.mill_e.twitterwrapper", "org.mariotaku.twidere", "com.handmark.tweetcaster",
                "com.twidroid", "com.jv.materialfalcon", "com.aaplab.robird")

        @JvmStatic
        fun shareAppViaTask(context: Context, shareAppTask: ShareAppTask, username: String?, agentShortCode: String?): Boolean {
            // Returns true only when shareApp ran directly; on the task path false is returned and
            // the outcome is left to the task.
            var shareSent = false
            // Only the presence of the key matters, not its value.
            val hasShortCode = BrandConfig.getInstance().hasKey("mraCustomerShortCode")
            if (hasShortCode) {
                shareAppTask.execute()
            } else {
                // No template is passed, and username and agentShortCode fill shareApp's agentId
                // and agentName slots, in that order.
                shareApp(context, null, username, agentShortCode)
                shareSent = true
            }
            return shareSent
        }

        @JvmStatic
        fun shareApp(context: Context, emailOverride: ShareTemplate?, agentId: String?, agentName: String?) {
            val bc = BrandConfig.getInstance()

            // The template counts only when its smsOrMessage is non-empty. A template with just a
            // subject is ignored, subject included.
            val overrideBodyText = emailOverride != null && !TextUtils.isEmpty(emailOverride.smsOrMessage)
            val shareAppBaseUrl = bc.getString("mraShareAppUrl")
            val agencyName = bc.getString("AgencyName")

            // Without an overriding body, both the base url and the agency name are required
            // because the body is built from them. If either is missing, the method logs and
            // returns without sharing or tracking analytics.
            if (!overrideBodyText && (TextUtils.isEmpty(shareAppBaseUrl) || TextUtils.isEmpty(agencyName))) {
                Timber.e("There was an error sharing the app. " +
                    "Please check that brand.xml file for <mraShareAppUrl> and " +
                    "<AgencyName> are present and filled in.")
                return
            }

            val prefs = BaseApplication.sharedPrefs
            val res = context.resources

            // Set the email subject
            var emailSubject = if (overrideBodyText) emailOverride?.subject else null
            // Stays null when the template supplies the body; sendShareIntent then takes the
            // template text instead.
            var emailBody: CharSequence? = null
            // Filled only in the agent-branded branch and sent with the first analytics event.
            val extraParams: MutableMap<String, String> = mutableMapOf()
            if (AgentUtils.isAgentAppBranded()) {
                if (TextUtils.isEmpty(emailSubject)) {
                    val emailSubjectPattern = res.getString(R.string.default_agent_share_title)
                    emailSubject = String.format(emailSubjectPattern, agencyName, agentName)
                }
                if (!overrideBodyText) {
                    val agentHostName = prefs.getString("agentHostName", "")
                    // No separator is inserted, so the stored host name is appended directly to
                    // the configured url. An unset host name defaults to an empty string, leaving
                    // just the base url.
                    val baseUrl = "$shareAppBaseUrl$agentHostName"
                    var agentMessage = bc.getString("mraShareAppAgentMessage")
                    if (TextUtils.isEmpty(agentMessage)) {
                        val agentShareMessagePattern = res.getString(R.string.default_agent_share_message)
                        agentMessage = String.format(agentShareMessagePattern, agencyName)
                    }

                    // concat joins the message and url with no space between them, so any spacing
                    // must come from the message text or pattern.
                    emailBody = TextUtils.concat(agentMessage, baseUrl)
                }

                // A null id or name is omitted rather than sent as an analytics property.
                if (agentId != null) { extraParams["Agent ID"] = agentId }
                if (agentName != null) { extraParams["Agent Name"] = agentName }
            } else {
                if (TextUtils.isEmpty(emailSubject)) {
                    val emailSubjectPattern = res.getString(R.string.default_share_title)
                    emailSubject = String.format(emailSubjectPattern, agencyName)
                }
                if (!overrideBodyText) {
                    var consumerMessage = bc.getString("mraShareAppMessage")
                    if (TextUtils.isEmpty(consumerMessage)) {
                        val consumerShareMessagePattern = res.getString(R.string.default_share_message)
                        consumerMessage = String.format(consumerShareMessagePattern, agencyName)
                    }

                    emailBody = TextUtils.concat(consumerMessage, shareAppBaseUrl)
                }
            }

            // We track this event no matter how we intend to share
            val screenName = if (AgentUtils.isAgentRole()) "agent sharing" else "consumer sharing"
            // The screen name comes from the role check, not from the branding check used above.
            HsAnalytics.trackEvent(AnalyticEvent.MENU___SEND_SHARE_THIS_APP, screenName, null, extraParams)
            // This is recorded before the user picks a target in the chooser, so it cannot name
            // the chosen app.
            HsAnalytics.track(AnalyticsEvent.withProperty("Connect App Shared", "shared_via", "other"))

            sendShareIntent(context, emailOverride, emailSubject, emailBody)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is added to each chooser so that it can be started from a
         * non-Activity context such as the application.
         */
        private fun sendShareIntent(context: Context, overrideMessage: ShareTemplate?, subject: String?, genericMessage: CharSequence?) {

            // Share Intent to others
            val smsOrMessage = overrideMessage?.smsOrMessage
            // Blank template text counts as absent here, so whitespace-only text falls back to
            // genericMessage.
            val useSmsOrMessage = smsOrMessage != null && !smsOrMessage.isBlank()
            // Serves both as the query for share targets and as the fallback intent.
            val baseIntent = Intent(Intent.ACTION_SEND).setType("text/plain")

            val targetedShareIntents = ArrayList<Intent>()

            val pm = context.packageManager

            // Per-app targeted intents are only built below Android Q
            val canCheckPackages = pm != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            if (canCheckPackages) {
                // The email package list is fetched once per share and reused for every resolved
                // target.
                val resolveInfoList = pm.queryIntentActivities(baseIntent, 0)
                if (!resolveInfoList.isNullOrEmpty()) {
                    val emailPackageNames = getEmailPackageNames(context)
                    val socialPackageNames = SOCIAL_PACKAGE_NAMES.asList()
                    for (eInfo in resolveInfoList) {
                        val activityInfo = eInfo.activityInfo
                        val exported = activityInfo.exported
                        val activityPackageName = activityInfo.packageName
                        val activityName = activityInfo.name
                        // Activities that are not exported cannot be started by another app. A
                        // ComponentName needs both a package and a class name, so entries missing
                        // either are skipped.
                        if (exported &&
                                !TextUtils.isEmpty(activityPackageName) &&
                                !TextUtils.isEmpty(activityName)) {
                            val emailPackage = isEmailPackage(emailPackageNames, activityPackageName)
                            val targetShareIntent = Intent(Intent.ACTION_SEND)
                            // Email apps get text/html so they can read EXTRA_HTML_TEXT; every
                            // other target gets plain text.
                            targetShareIntent.setType(if (emailPackage) "text/html" else "text/plain")
                            targetShareIntent.setPackage(activityPackageName)
                            // Setting both the package and the component pins the intent to
                            // exactly this activity.
                            targetShareIntent.component = ComponentName(activityPackageName, activityName)
                            if (supportsSubject(emailPackageNames, activityPackageName)) {
                                // Only email apps get the subject line
                                targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                            }
                            // If there's a share message for this app, then use it otherwise use the genericMessage
                            val type = overrideMessage?.let {
                                // getShareText picks the email, social or default template text
                                // per package. For example, a package found in both the email and
                                // social lists takes the email text, because that case is tested
                                // first.
                                if (useSmsOrMessage) getShareText(activityPackageName, overrideMessage, emailPackageNames, socialPackageNames) else genericMessage
                            } ?: genericMessage
                            // The same text goes into EXTRA_TEXT for every target. Email targets
                            // also get it as EXTRA_HTML_TEXT, although getShareText has already
                            // reduced the email template to plain text.
                            targetShareIntent.putExtra(Intent.EXTRA_TEXT, type)
                            if (emailPackage) {
                                targetShareIntent.putExtra(Intent.EXTRA_HTML_TEXT, type)
                            }
                            // LabeledIntent lets the chooser show each app's own label and icon.
                            targetedShareIntents.add(LabeledIntent(targetShareIntent, activityPackageName, eInfo.loadLabel(pm), eInfo.icon))
                        }
                    }
                    if (targetedShareIntents.size > 0) {
                        // createChooser needs one main intent, so the last targeted intent is
                        // removed to serve as it and the rest become EXTRA_INITIAL_INTENTS. For
                        // example, three targets give one main intent plus two initial ones.
                        val chooserIntent = Intent.createChooser(targetedShareIntents.removeAt(targetedShareIntents.size - 1), context.getString(R.string.label_share_this_app))
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray())
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(chooserIntent)
                        // Returning here keeps the fallback below from opening a second chooser.
                        return
                    }
                }
            }
            // The fallback is reached on Android Q and above, without a PackageManager, when no
            // activity resolved, or when no resolved activity was exported with both a package and
            // a name. The subject is attached for every target here.
            baseIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // Uses the raw template text, not the per-channel email or social variants.
            baseIntent.putExtra(Intent.EXTRA_TEXT, if (useSmsOrMessage) overrideMessage?.smsOrMessage else genericMessage)
            val chooser = Intent.createChooser(baseIntent, context.getString(R.string.label_share_this_app))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        }

        /**
         * Checks the email variant first, then the social variant, then falls back to
         * smsOrMessage. An empty variant, or a package missing from that variant's list, falls
         * through to the next case.
         */
        private fun getShareText(packageName: String, overrideMessage: ShareTemplate, emailPackageNames: List<String>, socialPackageNames: List<String>): CharSequence? {
            return when {
                !TextUtils.isEmpty(overrideMessage.email) && emailPackageNames.contains(packageName) -> {
                    // The HTML is rendered and converted to plain text, dropping markup; the elvis
                    // default only satisfies the type, since the isEmpty check already excludes
                    // null.
                    HtmlCompat.fromHtml(overrideMessage.email ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                }
                !TextUtils.isEmpty(overrideMessage.social) && socialPackageNames.contains(packageName) -> {
                    overrideMessage.social
                }
                else -> {
                    overrideMessage.smsOrMessage
                }
            }
        }

        /**
         * Email apps are those answering ACTION_SEND with message/rfc822. A package with several
         * matching activities is added once per activity.
         */
        private fun getEmailPackageNames(context: Context): MutableList<String> {
            val emailPackageNames = ArrayList<String>()
            // Apps that handle message/rfc822 are treated as email apps
            val emailIntent = Intent(Intent.ACTION_SEND).setType("message/rfc822")
            // Without a PackageManager the list stays empty, so no target is treated as an email
            // app.
            context.packageManager?.let { pm ->
                val resolveInfoList = pm.queryIntentActivities(emailIntent, 0)

                if (!resolveInfoList.isNullOrEmpty()) {
                    for (eInfo in resolveInfoList) {
                        val activityPackageName = eInfo.activityInfo.packageName
                        emailPackageNames.add(activityPackageName)
                    }
                }
            }

            // The default SMS app is not treated as an email app
            val defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context)
            // getDefaultSmsPackage returns null when no default SMS app is set, and then nothing
            // is removed.
            if (defaultSmsPackage != null) {
                // List.remove drops only the first matching entry.
                emailPackageNames.remove(defaultSmsPackage)
            }
            return emailPackageNames
        }

        private fun isEmailPackage(emailPackageNames: List<String>, packageName: String): Boolean {
            return emailPackageNames.contains(packageName)
        }

        /**
         * Subjects go only to email packages, and com.android.mms is excluded by a
         * case-insensitive name match even if it handles message/rfc822.
         */
        private fun supportsSubject(emailPackageNames: List<String>, packageName: String): Boolean {
            return !"com.android.mms".equals(packageName, ignoreCase = true) && emailPackageNames.contains(packageName)
        }

        @JvmStatic
        fun getShareAppType(packageName: String): ShareAppType {
            return when(packageName) {
                "com.android.mms", "com.facebook.orca", "com.google.android.apps.messaging",
                "com.google.android.talk", "com.textra", "xyz.klinker.messenger",
                "com.whatsapp", "com.tencent.mm", "org.telegram.messenger"
                    -> ShareAppType.TEXT_MESSAGE
                "com.aaplab.robird", "com.klinker.android.twitter_l", "com.levelup.touiteur",
                "com.mill_e.twitterwrapper", "com.twidroid", "com.twitter.android",
                "it.mvilla.android.fenix", "org.mariotaku.twidere", "com.handmark.tweetcaster"
                    -> ShareAppType.TWITTER
                "com.android.email", "com.easilydo.mail", "com.fsck.k9", "ch.protonmail.android",
                "me.bluemail.mail", "com.my.mail", "com.google.android.gm",
                "com.microsoft.office.outlook", "com.samsung.android.email.provider",
                "com.trtf.blue", "com.yahoo.mobile.client.android.mail"
                    -> ShareAppType.EMAIL
                "com.facebook.katana"
                    -> ShareAppType.FACEBOOK
                else
                    -> ShareAppType.OTHER
            }
        }
    }

}
