package com.aldevex.login

import android.content.SharedPreferences
import android.text.TextUtils
import com.aldevex.BaseApplication
import com.aldevex.StringIds
import com.aldevex.apis.ApiManager
import com.aldevex.config.BrandConfig
import com.aldevex.exceptions.AldeVexException
import com.aldevex.exceptions.ExpiredSubscriptionException
import com.aldevex.http.BaseHttpService
import com.aldevex.http.HttpUtil
import com.aldevex.http.ResponseParser
import com.aldevex.models.AgentInfo
import com.aldevex.models.AgentSubscription
import com.aldevex.models.MLS
import com.aldevex.models.Office
import com.aldevex.search.HomeAnnotation
import com.aldevex.util.SearchSync
import com.google.gson.Gson
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The signed-in agent's session. The agent logs in with the MLS credentials; the login is kept in
 * the shared preferences ("agentLoggedIn", "agentLastLogin", "username", "password") until the
 * agent logs out or the login runs out. On agent-only brands the agent's trial / subscription is
 * checked at every login. The session also holds the agent's MLS list, the MLS in use and its
 * office.
 */
class AgentSession private constructor() {

    /** The agent's MLSs, the default (primary) one first. */
    var mlsList: List<MLS> = emptyList()
        private set

    /** Id of the MLS in use, 0 if none; kept as "currentMlsId" (BaseApplication reads it). */
    var currentMlsId: Int = BaseApplication.sharedPrefs.getString("currentMlsId", null)?.toIntOrNull() ?: 0
        set(value) {
            field = value
            val editor = BaseApplication.sharedPrefs.edit()
            // A value of 0 or less removes the key, so it reads back as 0.
            if (value > 0) {
                editor.putString("currentMlsId", value.toString())
            } else {
                editor.remove("currentMlsId")
            }
            editor.apply()
        }

    /** Listing count per MLS of the last grouped result list. */
    private var listingCounts: Map<Int, Int> = emptyMap()

    /**
     * Null when no MLS matches the id, including when the id is 0.
     */
    val currentMls: MLS?
        get() = mlsList.firstOrNull { it.mlsId == currentMlsId }

    val defaultMlsId: Int
        get() = mlsList.firstOrNull()?.mlsId ?: 0

    /**
     * -1 when the MLS in use is not in the list.
     */
    val selectedMlsPosition: Int
        get() = mlsList.indexOfFirst { it.mlsId == currentMlsId }

    val officeName: String?
        get() = currentMls?.officeName

    val officePhone: String?
        get() = currentMls?.officePhone

    val officeEmail: String?
        get() = currentMls?.officeEmail

    /** The street line of the office address. */
    val officeAddress1: String?
        get() = currentMls?.officeAddressLine2

    /** The city, state and zip line of the office address. */
    val officeAddress2: String?
        get() = currentMls?.fullAddress

    /**
     * Logs the agent in with the MLS credentials and keeps the login in the session.
     * @return the logged-in agent
     * @throws ExpiredSubscriptionException (an AldeVexException) on agent-only brands when the
     * agent's trial has not been started or has expired, or the subscription has expired
     */
    @Throws(AldeVexException::class, IOException::class)
    fun login(username: String?, password: String?): AgentInfo {
        val resources = BaseApplication.appResources
        val info = ApiManager.getInstance().getAgentInfo(username, password)
            ?: throw AldeVexException(resources.getString(StringIds.login_error))
        val numericAgentId = info.numericAgentId
        // An id of "0" with an empty or "0" numeric id means the credentials matched no agent.
        val noAgent = "0" == info.agentID && (TextUtils.isEmpty(numericAgentId) || "0" == numericAgentId)
        if (!TextUtils.isEmpty(info.errorMessage) || "error" == info.status || noAgent) {
            // The server's error message is preferred over the generic text.
            throw AldeVexException(
                if (!TextUtils.isEmpty(info.errorMessage)) info.errorMessage
                else resources.getString(StringIds.invalid_credentials)
            )
        }
        // The subscription is checked before anything is stored, so a refused subscription leaves
        // no saved login.
        if (BrandConfig.getInstance().getBoolean("mraAgentAccessOnly")) {
            checkSubscription(username, password, info)
        }

        // The saved credentials let loginInBackground renew the login. Writing agentLastLogin
        // restarts both expiry clocks.
        BaseApplication.sharedPrefs.edit()
            .putBoolean("agentLoggedIn", true)
            .putLong("agentLastLogin", System.currentTimeMillis())
            .putString("username", username)
            .putString("password", password)
            .putString("agentSearchContext", info.searchContext)
            .putString("role", info.role)
            .apply()

        val searchSync = SearchSync.getInstance()
        // Null or non-numeric ids are dropped and duplicates removed. Order is kept, so the first
        // id stays the default.
        mlsList = info.mlsIds.mapNotNull { it.value?.toIntOrNull() }
            .distinct()
            .map { MLS(it, searchSync.getMlsName(it)) }
        // Keeps the MLS in use if the new list still has it, else selects the default.
        selectMls(null)
        Timber.d("Agent logged in: %s", info)
        return info
    }

    /**
     * Fetches the agent's subscription record and throws when the agent may not use the app.
     */
    @Throws(AldeVexException::class, IOException::class)
    private fun checkSubscription(username: String?, password: String?, info: AgentInfo) {
        val url = BaseApplication.baseUrl + "/mlsapi/subscription/" +
                BrandConfig.getInstance().getString("mraCustomerShortCode")
        val service = BaseHttpService.create()
        service.setCredentials(username, password)
        // A null username is sent as an empty parameter.
        val subscription = service.getModelWithParams(url, mapOf("username" to (username ?: "")),
            ResponseParser<AgentSubscription> { stream ->
                Gson().fromJson(HttpUtil.readStream(stream), AgentSubscription::class.java)
            }) ?: throw AldeVexException(BaseApplication.appResources.getString(StringIds.login_no_response))

        // The subscription's email wins, with the agent's email as the fallback.
        val email = if (!TextUtils.isEmpty(subscription.emailAddress)) subscription.emailAddress else info.emailAddress
        AgentSubscription.setTrialEmail(email)
        // A trial counts only for agents who don't pay.
        val activeTrial = !subscription.isAPayingMember() && subscription.hasTrial() && !subscription.hasTrialExpired()
        AgentSubscription.setTrialStatus(activeTrial)
        // Order matters. A paying member or an active trial passes. A trial that must be started
        // wins over an expired subscription, which wins over an expired trial.
        when {
            subscription.isAPayingMember() || activeTrial -> return
            subscription.needsToStartTrial() -> throw ExpiredSubscriptionException(
                "Start a free trial to use the app.", ExpiredSubscriptionException.NO_TRIAL, email)
            subscription.hasSubscription() -> throw ExpiredSubscriptionException(
                "Your subscription has expired.", ExpiredSubscriptionException.SUBSCRIPTION_EXPIRED, email)
            subscription.hasTrial() -> throw ExpiredSubscriptionException(
                "Your trial has expired.", ExpiredSubscriptionException.TRIAL_EXPIRED, email)
            else -> throw ExpiredSubscriptionException(
                "Start a free trial to use the app.", ExpiredSubscriptionException.NO_TRIAL, email)
        }
    }

    /**
     * Clears the saved login and the MLS data. Setting currentMlsId to 0 also removes
     * "currentMlsId".
     */
    fun logout() {
        BaseApplication.sharedPrefs.edit()
            .remove("agentLoggedIn")
            .remove("agentLastLogin")
            .remove("username")
            .remove("password")
            .remove("agentSearchContext")
            .apply()
        AgentSubscription.setTrialStatus(false)
        mlsList = emptyList()
        listingCounts = emptyMap()
        currentMlsId = 0
    }

    /**
     * Selects the MLS in use. Without an MLS the one in use stays if it is still one of the agent's
     * MLSs, else the default MLS is selected.
     */
    fun selectMls(mls: MLS?) {
        // Picks the given MLS, else the one in use if it is still listed, else the first, else 0.
        currentMlsId = mls?.mlsId ?: (currentMls ?: mlsList.firstOrNull())?.mlsId ?: 0
    }

    /**
     * Sets the agent's office in an MLS, adding the MLS to the agent's MLSs if it is new.
     */
    fun setOffice(mlsId: Int, office: Office) {
        var mls = mlsList.firstOrNull { it.mlsId == mlsId }
        if (mls == null) {
            mls = MLS(mlsId, SearchSync.getInstance().getMlsName(mlsId))
            // Appended at the end, so the default MLS stays first.
            mlsList = mlsList + mls
        }
        mls.setOffice(office)
    }

    fun getMlsName(mlsId: Int): String? {
        // Names of MLSs outside the agent's list come from SearchSync.
        return mlsList.firstOrNull { it.mlsId == mlsId }?.mlsName ?: SearchSync.getInstance().getMlsName(mlsId)
    }

    fun getListingCount(mlsId: Int): Int {
        return listingCounts[mlsId] ?: 0
    }

    /**
     * @return the first of the agent's MLSs that has listings among the annotations, 0 if none
     */
    fun findMlsId(annotations: List<HomeAnnotation>): Int {
        // Follows mlsList order, so the default MLS wins when it has listings.
        return mlsList.firstOrNull { mls -> annotations.any { it.mlsId == mls.mlsId } }?.mlsId ?: 0
    }

    /**
     * @return the annotations of the agent's MLSs
     */
    fun filterAnnotations(annotations: List<HomeAnnotation>?): List<HomeAnnotation>? {
        // Without MLSs to filter by, the same list is returned.
        if (annotations == null || mlsList.isEmpty()) {
            return annotations
        }
        return annotations.filterTo(ArrayList()) { annotation -> mlsList.any { it.mlsId == annotation.mlsId } }
    }

    /**
     * Counts the annotations per MLS and groups them: the annotations of the MLS in use, then the
     * first annotation of each other MLS (shown as that MLS's row).
     */
    fun groupAnnotations(annotations: List<HomeAnnotation>?): List<HomeAnnotation>? {
        if (annotations == null) {
            return null
        }
        // The counts cover every annotation and are kept even when no MLS is in use.
        val counts = HashMap<Int, Int>()
        for (annotation in annotations) {
            counts[annotation.mlsId] = (counts[annotation.mlsId] ?: 0) + 1
        }
        listingCounts = counts
        val mlsId = currentMlsId
        if (mlsId == 0) {
            return annotations
        }
        val grouped = ArrayList<HomeAnnotation>()
        // Keeps first-seen order. With MLS 5 in use, [A5, B7, C5, D7, E9] becomes [A5, C5, B7,
        // E9].
        val otherMls = LinkedHashMap<Int, HomeAnnotation>()
        for (annotation in annotations) {
            if (annotation.mlsId == mlsId) {
                grouped.add(annotation)
            } else if (!otherMls.containsKey(annotation.mlsId)) {
                otherMls[annotation.mlsId] = annotation
            }
        }
        grouped.addAll(otherMls.values)
        return grouped
    }

    companion object {
        /** A login older than this needs a new login call. */
        private const val LOGIN_EXPIRY_HOURS = 4L

        /** A login older than this logs the agent out. */
        private const val AUTO_LOGOUT_HOURS = 24L * 7

        /**
         * Prevents two background logins from running at once.
         */
        private val loginRunning = AtomicBoolean(false)

        /**
         * lazy is synchronized by default, so the background login thread and the main thread
         * share one instance.
         */
        @JvmStatic
        val instance: AgentSession by lazy { AgentSession() }

        private fun isLastLoginOlderThan(prefs: SharedPreferences, hours: Long): Boolean {
            val lastLogin = prefs.getLong("agentLastLogin", 0)
            // A missing timestamp reads as 0, so the login counts as older than any limit. For
            // example, 4 hours is 14,400,000 ms.
            return System.currentTimeMillis() - lastLogin >= TimeUnit.HOURS.toMillis(hours)
        }

        /**
         * Logs the agent out when the login has run out.
         * @return true if the agent is still logged in
         */
        @JvmStatic
        fun checkAutoLogout(): Boolean {
            val prefs = BaseApplication.sharedPrefs
            if (!prefs.getBoolean("agentLoggedIn", false)) {
                return false
            }
            // AUTO_LOGOUT_HOURS is 168 hours, one week.
            if (isLastLoginOlderThan(prefs, AUTO_LOGOUT_HOURS)) {
                Timber.i("Agent login is older than %d hours: logging out", AUTO_LOGOUT_HOURS)
                instance.logout()
                return false
            }
            return true
        }

        /** true if the agent is logged in and the login needs to be renewed */
        @JvmStatic
        val isLoginExpired: Boolean
            get() {
                val prefs = BaseApplication.sharedPrefs
                return prefs.getBoolean("agentLoggedIn", false) && isLastLoginOlderThan(prefs, LOGIN_EXPIRY_HOURS)
            }

        /**
         * Renews the login with the saved credentials on a background thread. A refused login (bad
         * credentials, expired trial or subscription) logs the agent out; a network failure keeps
         * the session until the next try.
         */
        @JvmStatic
        fun loginInBackground() {
            // A call made while a renewal is running returns at once.
            if (!loginRunning.compareAndSet(false, true)) {
                return
            }
            val prefs = BaseApplication.sharedPrefs
            // Read on the calling thread, before the new thread starts.
            val username = prefs.getString("username", null)
            val password = prefs.getString("password", null)
            Thread {
                try {
                    instance.login(username, password)
                } catch (e: AldeVexException) {
                    // This also catches ExpiredSubscriptionException, so an expired trial or
                    // subscription logs the agent out.
                    Timber.w(e, "Agent login refused: logging out")
                    instance.logout()
                } catch (e: IOException) {
                    // agentLastLogin is unchanged, so isLoginExpired stays true and the next check
                    // tries again.
                    Timber.w(e, "Agent login failed")
                } finally {
                    // Reset in finally so that any outcome allows the next renewal.
                    loginRunning.set(false)
                }
            }.start()
        }
    }
}
