/*
 * Wraps the Firebase and Segment clients, plus Flurry for legacy events, behind static methods
 * usable from Java. The constructor stores the instance in the companion, and each static method
 * goes through it. trackEvent builds one property set for Segment, copies it into a Firebase
 * bundle for flagged events, and sends only the caller's params to Flurry. startSession,
 * onAgentBrandingChanged and the update methods re-read the prefs each time, so they must be
 * called after the prefs change to refresh the user properties.
 */
package com.aldevex.analytics

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import com.aldevex.BaseApplication
import com.aldevex.chat.ChatService
import com.aldevex.search.HomeAnnotation
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.util.Locale

/**
 * Sends the app's analytics
 *
 * Category events (category, action, label) go to Segment, with the action as the event name, and to
 * Firebase when their [AnalyticEvent] is marked for it. A legacy event name, when given, is logged to
 * Flurry with the extra parameters. Named [AnalyticsEvent]s go to Segment. The user's role, name and
 * branded agent are read from the app's prefs.
 *
 * The instance is built once by [AnalyticsModule]; until then the static methods send nothing.
 */
class HsAnalytics(private val firebase: FirebaseAnalytics, private val segment: Analytics) {

    /**
     * The last instance built replaces any earlier one.
     */
    init {
        instance = this
    }

    /**
     * Null labels and null param values are left out. A listing adds four listing_ properties
     * after the params, so it overrides any param with the same key.
     */
    private fun sendEvent(category: String, action: String, label: String?, legacyEvent: String?,
                          params: Map<String, String?>?, listing: HomeAnnotation?) {
        val properties = Properties()
        properties.putValue("category", category)
        if (label != null) {
            properties.putValue("label", label)
        }
        params?.forEach {
            if (it.value != null) {
                properties.putValue(it.key, it.value)
            }
        }
        if (listing != null) {
            properties.putValue("listing_mls_id", listing.mlsId)
            properties.putValue("listing_number", listing.mls)
            properties.putValue("listing_price", listing.price)
            properties.putValue("listing_status", listing.propertyStatus)
        }
        segment.track(action, properties)

        val event = AnalyticEvent.fromCategoryAndAction(category, action)
        if (event != null && event.firebase) {
            val bundle = Bundle()
            // Int values go into the bundle as longs and all others as strings, under
            // Firebase-safe keys. The Firebase event name joins the event's category and short
            // action, not the action sent to Segment.
            properties.forEach {
                val value = it.value
                if (value is Int) {
                    bundle.putLong(firebaseName(it.key), value.toLong())
                } else if (value != null) {
                    bundle.putString(firebaseName(it.key), value.toString())
                }
            }
            firebase.logEvent(firebaseName("${event.category} ${event.shortAction}"), bundle)
        }

        if (legacyEvent != null) {
            val flurryParams = HashMap<String, String>()
            // Flurry gets only the caller's params, without the category, label or listing fields.
            params?.forEach {
                val value = it.value
                if (value != null) {
                    flurryParams[it.key] = value
                }
            }
            FlurryAgent.logEvent(legacyEvent, flurryParams)
        }
    }

    private fun sendScreen(activity: Activity, screenName: String) {
        firebase.setCurrentScreen(activity, screenName, null)
        segment.screen(screenName)
    }

    private fun setRoleProperty() {
        firebase.setUserProperty("role", prefString(BaseApplication.sharedPrefs, "role"))
    }

    private fun setAgentProperty() {
        firebase.setUserProperty("agent_id", prefString(BaseApplication.sharedPrefs, "agentId"))
    }

    private fun identifyTraits() {
        val prefs = BaseApplication.sharedPrefs
        val traits = Traits()
        traits.putValue("role", prefString(prefs, "role"))
        traits.putFirstName(prefString(prefs, "firstName"))
        traits.putLastName(prefString(prefs, "lastName"))
        traits.putEmail(prefString(prefs, "email"))
        traits.putUsername(prefString(prefs, "username"))
        traits.putValue("agent_id", prefString(prefs, "agentId"))
        traits.putValue("agent_name", prefString(prefs, "agentName"))
        segment.identify(traits)
    }

    private fun identifyChatUser() {
        // With no current chat user, or one whose id is empty, neither service is given an id.
        val user = ChatService.getInstance().currentUser ?: return
        val userId = user.uuid
        if (userId.isNotEmpty()) {
            firebase.setUserId(userId)
            segment.identify(userId)
        }
    }

    companion object {
        private var instance: HsAnalytics? = null

        /** Firebase names: letters, digits and underscores, at most 40 characters */
        private fun firebaseName(text: String): String {
            // For example, "Search Filter Applied" becomes "search_filter_applied". Runs of other
            // characters, accented letters included, collapse to one underscore; underscores at
            // either end are dropped, and the result is cut to 40 characters.
            return text.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40)
        }

        private fun prefString(prefs: SharedPreferences, key: String): String? {
            val value = prefs.getString(key, null)
            // Missing and empty values alike come back as null.
            return if (value.isNullOrEmpty()) null else value
        }

        @JvmStatic
        @JvmOverloads
        fun trackEvent(category: String, action: String, label: String? = null, legacyEvent: String? = null,
                       params: Map<String, String?>? = null, listing: HomeAnnotation? = null) {
            instance?.sendEvent(category, action, label, legacyEvent, params, listing)
        }

        @JvmStatic
        @JvmOverloads
        fun trackEvent(event: AnalyticEvent, label: String? = null, legacyEvent: String? = null,
                       params: Map<String, String?>? = null) {
            // Events passed as an AnalyticEvent carry no listing.
            instance?.sendEvent(event.category, event.action, label, legacyEvent, params, null)
        }

        @JvmStatic
        fun track(event: AnalyticsEvent) {
            // Goes straight to Segment; Firebase and Flurry never see these events.
            instance?.segment?.track(event.eventName, event.properties)
        }

        @JvmStatic
        fun trackScreen(activity: Activity, screenName: String) {
            instance?.sendScreen(activity, screenName)
        }

        @JvmStatic
        fun startSession() {
            instance?.run {
                setRoleProperty()
                setAgentProperty()
                identifyTraits()
            }
        }

        @JvmStatic
        fun onAgentBrandingChanged() {
            // Unlike startSession, this leaves the role property as it is.
            instance?.run {
                setAgentProperty()
                identifyTraits()
            }
        }

        @JvmStatic
        fun updateRoleProperty() {
            instance?.setRoleProperty()
        }

        @JvmStatic
        fun updateUserTraits() {
            instance?.identifyTraits()
        }

        @JvmStatic
        fun updateChatUser() {
            instance?.identifyChatUser()
        }

        @JvmStatic
        fun flush() {
            // Asks Segment to send its queued events now.
            instance?.segment?.flush()
        }
    }
}
