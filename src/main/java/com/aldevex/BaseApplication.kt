package com.aldevex

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieSyncManager
import androidx.fragment.app.Fragment
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.flurry.android.FlurryAgent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.aldevex.analytics.AnalyticEvent
import com.aldevex.analytics.AnalyticsEvent
import com.aldevex.analytics.HsAnalytics
import com.aldevex.branding.AgentUtils
import com.aldevex.chat.push.PushPreferences
import com.aldevex.config.BrandConfig
import com.aldevex.di.AppComponent
import com.aldevex.di.AppModule
import com.aldevex.di.DaggerAppComponent
import com.aldevex.events.EventBusHelper
import com.aldevex.events.StringFlagEvent
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import com.aldevex.http.DbUpdateListener
import com.aldevex.http.PropertyDbUpdateWebService
import com.aldevex.models.Agent
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.GeocodeCache
import com.aldevex.search.ListingDbUpdater
import com.aldevex.search.SearchService
import com.aldevex.util.SearchContextDownloader
import com.aldevex.util.SearchSync
import com.aldevex.util.TrackingUtil
import com.aldevex.viewmodel.AppLaunchPrefs
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.intercom.android.sdk.Intercom
import timber.log.Timber
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Registered as the listener of the ListingDbUpdater started in onSearchContextChanged, so the
 * DbUpdateListener callbacks further down receive that update's events.
 */
open class BaseApplication : Application(), DbUpdateListener {

    /**
     * Built from AppModule in onCreate; because it is lateinit, reading it before onCreate has run
     * throws UninitializedPropertyAccessException.
     */
    lateinit var appComponent: AppComponent
        private set
    /**
     * BrandConfig singleton loaded from the brand XML in onCreate; customFont, the search-context
     * methods and onSearchContextChanged all read it, so none of them may run before onCreate.
     */
    private lateinit var brand: BrandConfig
    /**
     * Stays null until the companion database getter first creates it; refreshPropertyDatabase
     * reads this field directly and so does not force creation.
     */
    private var propertyDatabase: GeocodeCache? = null
    /**
     * In-memory copy of the last region passed to saveMapRegion; savedMapRegion returns it ahead
     * of the bounds stored in preferences.
     */
    private var coordinateRegion: CoordinateRegion? = null
    /**
     * Restored from preferences in onCreate; setFilterCriteria replaces it with a copy and
     * onSearchContextChanged resets it to defaults.
     */
    private var filterCriteria: FilterCriteria? = null
    lateinit var hsAnalytics: HsAnalytics
    /**
     * System.nanoTime() stamp of the last processPropertySearchConfiguration call that got past
     * its throttle; it is meaningful only as a difference against nanoTime.
     */
    private var lastSearchNanos: Long = 0
    /**
     * False while a dynamic-search-context brand has not applied a configuration yet, and while
     * false processPropertySearchConfiguration ignores its 15-second throttle; applySearchContext
     * sets it to true.
     */
    private var configured = false

    /**
     * Font file name from the brand config; it is lazy, so it is read on first use, after onCreate
     * has loaded brand.
     */
    val customFont: String? by lazy {
        brand.getString("mraCustomFont")
    }

    /**
     * Prefixes the brand font with the fonts/ asset folder, e.g. a customFont of Regular.ttf gives
     * fonts/Regular.ttf; onCreate installs it through ViewPump when customFont is non-empty.
     */
    val calligraphyConfig: CalligraphyConfig by lazy {
        CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/$customFont")
            .build()
    }

    /**
     * Resolved on first read: the FirebaseApp named FCM that onCreate registers when fcm_enabled
     * is set, otherwise the default instance.
     */
    val fcmInstance: FirebaseApp? by lazy(BaseApplicationFcmInstanceClosure2)

    override fun onCreate() {
        super.onCreate()
        // Must come first: the companion's lazy values (CRASH_REPORTING_ENABLED, sharedPrefs) and
        // its getters dereference app, and the very next statement already reads
        // CRASH_REPORTING_ENABLED.
        app = this
        // Crash reporting is the inverse of the debuggable flag. Non-debuggable builds send log
        // output to Crashlytics; debuggable builds turn collection off and log locally with
        // caller-tagged messages.
        if (CRASH_REPORTING_ENABLED) {
            Timber.plant(CrashlyticsTree())
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
            Timber.plant(CallerTagTree())
        }
        val res: Resources = resources
        val packageName: String = packageName
        // Finds the brand XML resource by name in this package; getIdentifier returns 0 when no
        // such resource exists.
        val brandXmlId = res.getIdentifier("brand", "xml", packageName.lowercase(Locale.getDefault()))
        brand = BrandConfig.getInstance()
        brand.load(applicationContext, brandXmlId)
        // The component receives this Application through AppModule, and inject then fills in this
        // instance's injected members.
        appComponent = DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .build()
        appComponent.inject(this)
        if (res.getBoolean(PrefKeys.fcm_enabled)) {
            // FCM_FIX is a one-time marker: the first launch with FCM enabled marks the push token
            // as unsent, then stores true so that later launches skip this block.
            if (!sharedPrefs.getBoolean("FCM_FIX", false)) {
                PushPreferences.markTokenUnsent()
                sharedPrefs.edit().putBoolean("FCM_FIX", true).apply()
            }

            // The options come from string resources and are registered under the name FCM, which
            // is the name fcmInstance looks up first.
            val fcmOptions = FirebaseOptions.Builder()
                .setApiKey(getString(StringIds.fcm_api_key))
                .setApplicationId(getString(StringIds.fcm_application_id))
                .setGcmSenderId(getString(StringIds.fcm_sender_id))
                .setProjectId(getString(StringIds.fcm_project_id))
                .build()
            FirebaseApp.initializeApp(this, fcmOptions, "FCM")
        }
        // Initial value from the application resources; updateLargeScreenFlag later overwrites it
        // from an activity's resources.
        isLargeScreen = res.getBoolean(PrefKeys.large_screen)
        // A brand with a fixed search context counts as configured at once; a dynamic one starts
        // unconfigured and restores the context derived from saved preferences.
        configured = !brand.getBoolean("mraDynamicSearchContext")
        if (!configured) {
            // We have a Dynamic Search Context so restore the current context
            restoreSearchContext()
        }
        // ViewPump gets the Calligraphy interceptor just when the brand names a font; otherwise
        // calligraphyConfig is not built here.
        if (!customFont.isNullOrEmpty()) {
            ViewPump.init(ViewPump.builder()
                .addInterceptor(CalligraphyInterceptor(calligraphyConfig))
                .build())
        }
        // Security provider updates are installed asynchronously; ProviderInstallCallback logs a
        // failure and otherwise does nothing.
        ProviderInstaller.installIfNeededAsync(applicationContext, ProviderInstallCallback())

        //Initialize the filterCriteria either from storage or create empty
        filterCriteria = restoreFilterCriteria()
        CookieSyncManager.createInstance(this)

        // Forces a one-time cookie reset
        if (sharedPrefs.getInt("forceCookieReset", 0) < 1) {
            BaseHttpService.setCookieLogging(true)
            val e: SharedPreferences.Editor = sharedPrefs.edit()
            e.putInt("forceCookieReset", 1)
            e.apply()
        }
        // Intercom is set up just for brands that enable support, using keys read from string
        // resources.
        if (brand.getBoolean("mraEnableIntercomSupport")) {
            Intercom.initialize(
                this,
                getString(StringIds.intercom_api_key),
                getString(StringIds.intercom_app_id)
            )
            Intercom.setLogLevel(8)
        }
        // Flurry is started unconditionally on each process start, with its own logging disabled.
        FlurryAgent.Builder()
            .withLogEnabled(false)
            .build(this, getString(StringIds.flurry_api_key))

        TrackingUtil.handleAppState(applicationContext, TrackingUtil.AppState.APP_START)
        // Marks the push token unsent on each process start, independent of the one-time FCM_FIX
        // step above.
        PushPreferences.markTokenUnsent()
        // Looks up the advertising ID off the main thread; the result is stored, encoded, in the
        // companion's advertisingId.
        AdvertisingIdTask().execute()
        AdvertisingIdTask().execute()

        // fetchInstallReferrer queries the referrer only while firstLaunchDate is 0, so it is
        // called before AppLaunchPrefs.recordFirstLaunch runs.
        fetchInstallReferrer()
        // Passing true at process start, while isForeground is still false, lets trackAppLaunch
        // count a launch when its last foreground stamp is more than a minute old.
        trackAppLaunch(applicationContext, true)
        AppLaunchPrefs.recordFirstLaunch()
    }

    /**
     * Creates new SearchService instance with a reference to GeocodeCache database
     * @return a new SearchService instance
     */
    private fun createSearchService(): SearchService {
        Timber.d("Instantiating app-wide SearchService")
        return SearchService.create(database)
    }

    /**
     * Creates new GeocodeCache database for later use
     * @return an active GeocodeCache instance
     */
    private fun createPropertyDatabase(): GeocodeCache {
        Timber.d("Instantiating app-wide property database")
        return GeocodeCache(this)
    }

    private fun fetchInstallReferrer() {
        // The referrer is requested only while firstLaunchDate is 0; the client is handed to the
        // listener so that it can end the connection once an agent is found.
        val launchPrefs = AppLaunchPrefs
        val firstLaunchDate = launchPrefs.firstLaunchDate
        if (firstLaunchDate == 0L) {
            val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(ReferrerResponseListener(referrerClient))
        }
    }

    /**
     * Passes the string from getSearchContext directly to applySearchContext with changed false.
     * The brand reloads its search config and configured becomes true, while filters, caches and
     * the saved searchContext are left as they are; an empty or null context does nothing.
     */
    private fun restoreSearchContext() {
        val prefs = sharedPrefs
        val currentSearchContext: String? =
            getSearchContext(prefs)
        if (!TextUtils.isEmpty(currentSearchContext)) {
            applySearchContext(currentSearchContext, false)
        }
    }

    /**
     * Downloads and applies the search configuration. On the UI thread the download runs in an
     * AsyncTask, otherwise it runs synchronously.
     * @param searchContext may be null. If empty then we will use the current search context
     * @param changed is True if the search context has changed
     * @return False if a synchronous download failed, otherwise True.
     */
    fun processPropertySearchConfiguration(searchContext: String?, changed: Boolean): Boolean {
        // Throttle example: if the method is called with changed false 10 s after the last pass
        // while configured, the condition is false and it returns true without downloading. At 16
        // s, with changed true, or before any config has been applied, it goes ahead.
        var searchContext: String? = searchContext
        // Don't re-download unless it's been 15 seconds since last check
        if (!configured || lastSearchNanos < System.nanoTime() - TimeUnit.SECONDS.toNanos(15)
            || changed
        ) {
            val prefs = sharedPrefs
            // The stored etagHeader is sent with the request; an absent value becomes an empty
            // string.
            val etag = prefs.getString("etagHeader", "")
            // Compares the current thread with the main looper's thread to choose between the
            // async path and the blocking path.
            val calledOnUiThread: Boolean = (Thread.currentThread() === Looper.getMainLooper().thread)
            Timber.d("processPropertySearchConfiguration($searchContext, $changed) called on UIThread? $calledOnUiThread")
            // A null or empty argument falls back to the context derived from preferences, which
            // can itself be null.
            if (TextUtils.isEmpty(searchContext)) {
                searchContext = getSearchContext(prefs)
            }
            // On this path the method returns true before the download finishes, so a true result
            // does not mean the config was applied.
            if (calledOnUiThread) {
                // Run AsyncTask to avoid blocking the UI thread
                SearchConfigTask(changed).execute(searchContext, etag)
            } else {
                // Download the search config synchronously
                val json: String? = try {
                    // A download failure makes the method return false before lastSearchNanos is
                    // updated, so the next call is not throttled.
                    SearchContextDownloader.downloadSearchContext(this, searchContext, etag)
                } catch (e: AldeVexException) {
                    e.printStackTrace()
                    return false
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }
                // Runs on the calling background thread, so with changed true all of
                // onSearchContextChanged also runs there.
                applySearchContext(json, changed)
            }
            // Stamped after a blocking download, or as soon as the task starts on the UI-thread
            // path. A task that later fails still delays further calls for 15 seconds unless
            // changed is true or nothing has been configured yet.
            lastSearchNanos = System.nanoTime()
        }
        return true
    }

    /**
     * Call this to refresh and apply any Dynamic Search Context changes by user.
     */
    fun checkSearchContextChanged() {
        if (brand.getBoolean("mraDynamicSearchContext")) {
            val prefs = sharedPrefs
            val prevSearchContext: String? = prefs.getString("searchContext", null)
            val newSearchContext: String? = getSearchContext(prefs)

            // When neither value exists there is nothing to compare, so it falls back to
            // restoreSearchContext.
            if (prevSearchContext == null && newSearchContext == null) {
                restoreSearchContext()
                return
            }
            // Counts as changed unless both are non-null and equal. Previous null with new
            // search42 is a change, and so is previous search42 with new null.
            val searchContextChanged =
                !(prevSearchContext != null && newSearchContext != null && prevSearchContext == newSearchContext)
            Timber.d(
                "SearchContext" +
                        "\nprevSearchContext = " + prevSearchContext +
                        "\nnewSearchContext = " + newSearchContext +
                        "\nsearchContextChanged = " + searchContextChanged
            )
            if (searchContextChanged) {
                //Reset previous search history and then reload the search configuration
                prefs.edit().remove("previousSearchItems").apply()
                // Passing changed true bypasses the 15-second throttle, so the new context is
                // downloaded even right after another call.
                processPropertySearchConfiguration(newSearchContext, true)
            }
        }
    }

    /**
     * Downloads the search configuration synchronously and applies it.
     * @param searchContext may be null. If empty then we will use the current search context
     */
    @Throws(AldeVexException::class, IOException::class)
    fun loadSearchContext(searchContext: String?) {
        val etag = sharedPrefs.getString("etagHeader", "")
        val json: String? = SearchContextDownloader.downloadSearchContext(
            this,
            if (TextUtils.isEmpty(searchContext)) getSearchContext(sharedPrefs) else searchContext,
            etag
        )
        if (json != null) {
            applySearchContext(json, false)
        }
    }

    /***
     * Applies the search configuration response to the Brand
     * @param searchResponse
     * @param changed
     */
    fun applySearchContext(searchResponse: String?, changed: Boolean) {
        brand.loadSearchConfig(applicationContext, resources, searchResponse)
        //finally check if this is an explicit search change
        if (changed) {
            onSearchContextChanged(searchResponse)
        }
        configured = true
    }

    /**
     * Filters and cached details are reset, and the new brand config is applied to the database,
     * before the listing update and search sync start; the context is saved only after that. Sync
     * errors are logged and swallowed, so the save and the event still happen.
     */
    private fun onSearchContextChanged(searchContext: String?) {
        if (filterCriteria != null) {
            filterCriteria?.resetToDefaults()
        }

        // Drop any previously cached Property Details
        database?.clearDetailCache()

        // Apply new search configuration, then update the listings
        database?.applyConfig(brand)
        // The updater reports back through this class's DbUpdateListener callbacks.
        val lsDbUpdater = ListingDbUpdater()
        lsDbUpdater.setListener(this)
        lsDbUpdater.startUpdate()
        try {
            SearchSync.getInstance().sync()
        } catch (e: AldeVexException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val sharedPrefs = sharedPrefs
        val e = sharedPrefs.edit()
        // The saved searchContext is the previous value that checkSearchContextChanged compares
        // against on its next call.
        e.putString("searchContext", searchContext)
        e.apply()
        Timber.d("Saved new search context: $searchContext")
        EventBusHelper.postSticky(StringFlagEvent(searchContext, true))
    }

    /**
     * These callbacks log and otherwise do nothing, and onProgress ignores its reports.
     */
    override fun onStarted() {
        Timber.e("PropertyDatabase updating was cancelled!")
    }

    override fun onStatusChanged(data: PropertyDbUpdateWebService.UpdateStatus) {
        Timber.e("PropertyDatabase update complete!")
    }

    override fun onProgress(message: String, progressPercent: Double) {
    }

    override fun onError(exception: Exception) {
        Timber.e(exception, "PropertyDatabase updating experienced an error!")
    }

    /**
     * Clears cached details just when the database already exists; unlike the database getter, it
     * does not create one.
     */
    fun refreshPropertyDatabase() {
        if (propertyDatabase != null) {
            propertyDatabase?.clearDetailCache()
        }
    }

    /**
     * Keeps the region and stores its min/max latitude and longitude in the shared preferences
     * @param coordinateRegion
     */
    fun saveMapRegion(coordinateRegion: CoordinateRegion?) {
        this.coordinateRegion = coordinateRegion
        val sharedPrefs = sharedPrefs
        val e = sharedPrefs.edit()
        if (e != null && coordinateRegion != null) {
            // Each bound is stored as the long bits of the double and read back by getDouble in
            // savedMapRegion.
            putDouble(e, "mapMinLatitude", coordinateRegion.minLatitude)
            putDouble(e, "mapMinLongitude", coordinateRegion.minLongitude)
            putDouble(e, "mapMaxLatitude", coordinateRegion.maxLatitude)
            putDouble(e, "mapMaxLongitude", coordinateRegion.maxLongitude)
            e.apply()
        }
    }

    fun getFilterCriteria(): FilterCriteria? {
        return filterCriteria
    }

    /**
     * Called whenever the FilterCriteria changes
     * @param searchCriteria - Must pass a non-null FilterCriteria
     */
    fun setFilterCriteria(searchCriteria: FilterCriteria) {
        filterCriteria = searchCriteria.copy()
        filterCriteria?.clearPolygonsIfNeeded()
    }

    /**
     * Creates a brand specific Fragment (using Reflection)
     *
     * @param className - Class name without the package path
     * @return - New instance of Fragment or NULL
     */
    fun createFragment(className: String): Fragment? {
        var fragment: Fragment?
        try {
            fragment = loadClass("fragments.$className").getConstructor().newInstance() as Fragment
        } catch (t: Exception) {
            Timber.e("Could not find fragment class: $className")
            fragment = null
        }
        return fragment
    }

    /**
     * Forwards info and higher log messages to Crashlytics, recording warnings and errors
     * with a throwable as exceptions.
     */
    private class CrashlyticsTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Verbose and debug messages are dropped. For example, an info message "loaded" with
            // tag Search becomes the breadcrumb 4/Search: loaded, since Log.INFO is 4. A warning
            // or error that has a throwable is recorded as that exception instead.
            if (priority != Log.VERBOSE && priority != Log.DEBUG) {
                if (t != null && (priority == Log.ERROR || priority == Log.WARN)) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                } else {
                    FirebaseCrashlytics.getInstance().log("$priority/$tag: $message")
                }
            }
        }
    }

    /**
     * Downloads in doInBackground using params[0] as the context and params[1] as the etag (empty
     * when absent), then applies the result on the main thread. A failed download is logged and
     * leaves the brand config and configured unchanged.
     */
    inner class SearchConfigTask(private val changed: Boolean) : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String?): String? {
            var json: String? = null
            try {
                json = SearchContextDownloader.downloadSearchContext(
                    this@BaseApplication,
                    params[0],
                    if (params.size > 1) params[1] else ""
                )
            } catch (e: AldeVexException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return json
        }

        override fun onPostExecute(result: String?) {
            if (result != null) {
                applySearchContext(result, changed)
            }
        }
    }

    /**
     * Fetches the ID in doInBackground because AdvertisingIdClient.getAdvertisingIdInfo must not
     * be called on the main thread; a failure leaves advertisingId unchanged.
     */
    inner class AdvertisingIdTask : AsyncTask<Void, Void, String>() {

        // Shifts every non-space character by 47 within the printable ASCII range
        private fun encode(value: String): String {
            val length = value.length
            val result = StringBuilder()
            for (i in 0 until length) {
                var c = value[i]
                if (c != ' ') {
                    c += 47
                    if (c > '~') {
                        c -= 94
                    }
                }
                result.append(c)
            }
            return result.toString()
        }

        override fun doInBackground(vararg params: Void?): String? {
            return try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@BaseApplication)
                advertisingIdInfo.id
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: String?) {
            if (result != null) {
                advertisingId = encode(result)
            }
        }
    }

    /**
     * Handles the install referrer result. On response code 0 it parses the referrer query string,
     * saves the branded link and, when an agent ID is present, saves and tracks that agent; codes
     * 1 and 2 are only logged as warnings.
     */
    class ReferrerResponseListener(private val installReferrerClient: InstallReferrerClient) : InstallReferrerStateListener {

        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            try {
                when (responseCode) {
                    0 -> {
                        val installReferrer = installReferrerClient.installReferrer
                        // A null referrer string ends the handling without saving anything.
                        val referrerString = installReferrer.installReferrer ?: return
                        Timber.i("AgentBranding ReferrerString: $referrerString")

                        // Splits key=value pairs: sui=abc&agent[agent_id]=42&flag maps sui to abc
                        // and agent[agent_id] to 42, and flag is dropped. A pair like a= becomes a
                        // lone key once trailing empties are removed, so it is dropped too; values
                        // are kept without URL decoding.
                        val params = referrerString.split("&").dropLastWhile { it.isEmpty() }
                        val referrerMap = HashMap<String, String>()
                        for (array in params) {
                            val values = array.split("=").dropLastWhile { it.isEmpty() }
                            if (values.size == 2) {
                                referrerMap[values[0]] = values[1]
                            }
                        }
                        // The editor is applied in both agent branches, so a sui link is saved
                        // even when no agent is present.
                        val editor = sharedPrefs.edit()
                        referrerMap["sui"]?.let {
                            Timber.i("AgentBranding sui: $it")
                            editor.putString("branded_app_link", it)
                        }
                        val agentId = referrerMap["agent[agent_id]"]
                        // A missing agent ID, or the value 0, means the referrer carries no agent;
                        // otherwise an Agent is built from the whole parameter map.
                        if (agentId != null && "0" != agentId) {
                            val agent = Agent(referrerMap)

                            if(!TextUtils.isEmpty(agentId)) {
                                editor.putString("agentMessageId", "1")
                            }
                            editor.apply()

                            //Set this as the selected agent
                            AgentUtils.saveAgentBranding(agent, false)

                            val analyticProperties = LinkedHashMap<String, String?>()
                            analyticProperties["Agent Id"] = agentId
                            analyticProperties["Agent Name"] = "${agent.firstName} ${agent.lastName}"
                            HsAnalytics.trackEvent(AnalyticEvent.AGENT_BRANDING___SET_BRANDED_AGENT_FROM_LINK, AgentUtils.getAgentDisplayName(agent), "AgentBrandingViaDownload", analyticProperties)
                            installReferrerClient.endConnection()

                        } else {
                            Timber.d("AgentBranding: Referral string found, but there was no agent number")
                            editor.apply()
                        }
                    }
                    2 -> {
                        Timber.w("AgentBranding InstallReferrerResponse.FEATURE_NOT_SUPPORTED")
                    }
                    1 -> {
                        Timber.w("AgentBranding InstallReferrerResponse.SERVICE_UNAVAILABLE")
                    }
                }
            } catch (e: Exception) {
                // Any exception while reading or parsing the referrer is logged and dropped.
                Timber.e(e)
            }
        }

        override fun onInstallReferrerServiceDisconnected() {
        }
    }

    /**
     * Appends the calling method name and line number to the tag of every logged message.
     */
    class CallerTagTree : Timber.DebugTree() {
        override fun createStackElementTag(element: StackTraceElement): String? {
            return super.createStackElementTag(element) + "." + element.methodName + ":" + element.lineNumber;
        }
    }

    //Callback for the installation of missing security providers.
    class ProviderInstallCallback : ProviderInstaller.ProviderInstallListener {
        /**
         * Success needs no action; failures are logged.
         */
        override fun onProviderInstalled() {
        }

        override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
            Timber.e("Error installing any missing SSL or TSL providers")
        }
    }

    companion object {

        /**
         * Set at the start of onCreate; companion members that dereference app throw if they are
         * read before then.
         */
        @JvmStatic
        lateinit var app: BaseApplication
            private set

        /**
         * Reads FLAG_DEBUGGABLE from app's ApplicationInfo once and caches it;
         * CRASH_REPORTING_ENABLED is its inverse.
         */
        val DEBUGGABLE: Boolean by lazy(BaseApplicationCompanionDEBUGGABLEClosure2)

        @JvmStatic
        @get:JvmName("isCrashReportingEnabled")
        val CRASH_REPORTING_ENABLED: Boolean by lazy(BaseApplicationCompanionCRASHREPORTINGENABLEDClosure2)

        /**
         * @return App wide shared preferences object instance (context free)
         */
        @JvmStatic
        @get:JvmName("getSharedPreferences")
        val sharedPrefs: SharedPreferences by lazy(BaseApplicationCompanionSharedPrefsClosure2)

        @JvmStatic
        @get:JvmName("isLargeScreenEnabled")
        var isLargeScreen = false
            private set

        /**
         * Encoded advertising ID set by AdvertisingIdTask; null until that lookup succeeds.
         */
        var advertisingId: String? = null

        /**
         * isForeground and lastForegroundNanos hold the state that trackAppLaunch compares against
         * between calls.
         */
        private var isForeground = false

        /**
         * Held weakly so that this reference does not keep a finished activity from being
         * garbage-collected.
         */
        private var currentActivity: WeakReference<Activity>? = null

        private var lastForegroundNanos: Long = 0

        /**
         * @return The application specific resources
         */
        @JvmStatic
        val appResources: Resources
            get() = app.resources

        /**
         * @return The application versionCode
         */
        @JvmStatic
        val versionCode: Int
            get() = try {
                app
                    .packageManager
                    .getPackageInfo(app.packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }

        /**
         * @return The app versionName, or "Unknown" if the package can't be found
         */
        @JvmStatic
        val versionName: String
            get() = try {
                val packageInfo = app
                    .packageManager
                    .getPackageInfo(app.packageName, 0)
                packageInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "Unknown"
            }

        @JvmStatic
        val baseUrl: String
            get() = app.resources.getString(StringIds.base_mra_url)

        /**
         * This method always loads a brand-specific class instance.
         *
         * It first attempts to load 'brandPackage.className'.
         * If not available, it will then load 'com.aldevex.className'.
         *
         * @param className The class to be loaded
         * @return Class
         */
        @JvmStatic
        @Throws(ClassNotFoundException::class)
        fun loadClass(className: String): Class<*> {
            val brandClass: String? = BrandConfig.getInstance()?.brandClass
            val packageName = if (brandClass != null && brandClass.length >= 0) brandClass else app.packageName

            //Attempt to load the class by package name first, then from the default package name
            val fullyQualifiedClassName = String.format("%s.%s", packageName, className)

            return try {
                Class.forName(fullyQualifiedClassName)
            } catch (cnf: ClassNotFoundException) {
                // Try again with default classes in the com.aldevex package
                val defaultClassName: String =
                    String.format("com.aldevex.%s", className)
                Class.forName(defaultClassName)
            }
        }

        @JvmStatic
        val packageInfo: PackageInfo?
            get() {
                try {
                    return app.packageManager.getPackageInfo(app.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
                return null
            }

        /**
         * Convenience method for calling systemService(Context.???_SERVICE)
         * @see Context.getSystemService
         * @param name
         * @return
         */
        @JvmStatic
        fun getSystemServiceByName(name: String): Any {
            return app.getSystemService(name)
        }

        /**
         * Returns the app-wide property database, creating it on first use
         */
        @JvmStatic
        @get:JvmName("getPropertyDatabase")
        val database: GeocodeCache?
            get() {
                if (app.propertyDatabase == null) {
                    app.propertyDatabase = app.createPropertyDatabase()
                }
                return app.propertyDatabase
            }

        /**
         * Builds a new SearchService on every read rather than caching one.
         */
        val searchService: SearchService
            get() = app.createSearchService()

        val savedMapRegion: CoordinateRegion?
            /**
             * @return the region kept in memory, else the one saved in the shared preferences,
             * or null if no valid region was saved
             */
            get() {
                val region: CoordinateRegion?
                if (app.coordinateRegion != null) {
                    region = app.coordinateRegion
                } else {
                    val sharedPrefs = sharedPrefs
                    // Missing keys fall back to ±181, outside the accepted range, so with nothing
                    // saved minLatitude is -181 and the getter returns null. A region read from
                    // preferences is returned without being kept in coordinateRegion.
                    val minLatitude: Double = getDouble(sharedPrefs, "mapMinLatitude", -181.0)
                    val minLongitude: Double = getDouble(sharedPrefs, "mapMinLongitude", -181.0)
                    val maxLatitude: Double = getDouble(sharedPrefs, "mapMaxLatitude", 181.0)
                    val maxLongitude: Double = getDouble(sharedPrefs, "mapMaxLongitude", 181.0)
                    if (minLatitude >= -180 && minLongitude >= -180 &&
                        maxLatitude <= 180 && maxLongitude <= 180
                    ) {
                        return CoordinateRegionMinMax(minLatitude, minLongitude, maxLatitude, maxLongitude)
                    }
                    region = null
                }
                return region
            }

        /**
         * An agent-supplied context wins; otherwise the current MLS ID is turned into a context,
         * e.g. currentMlsId 42 gives search42, and with neither the result is null.
         */
        private fun getSearchContext(prefs: SharedPreferences): String? {
            //check if agent website has sent a non-empty search context
            val agentSearchContext = prefs.getString("agentSearchContext", "")
            Timber.d("Agent search context: $agentSearchContext")
            if (!TextUtils.isEmpty(agentSearchContext)) {
                //use this search context instead of previous
                return agentSearchContext
            }
            //if no agent website/context then check for current MLS
            val mlsId = prefs.getString("currentMlsId", "")
            Timber.d("Current MLS ID: $mlsId")
            return if (!TextUtils.isEmpty(mlsId)) {
                //search context is "search" + the MLS id
                "search$mlsId"
            } else null
        }

        /**
         * Stores a double value as its raw long bits in SharedPreferences
         *
         * @param edit The editor instance
         * @param key The name of the pref to modify
         * @param value A double value
         * @return a modified editor instance
         */
        private fun putDouble(
            edit: SharedPreferences.Editor,
            key: String,
            value: Double
        ): SharedPreferences.Editor {
            return edit.putLong(key, java.lang.Double.doubleToRawLongBits(value))
        }

        /**
         * The default is converted to long bits so that an absent key returns exactly the given
         * default, e.g. 181.0; stored values are decoded from the raw bits written by putDouble.
         */
        private fun getDouble(prefs: SharedPreferences, key: String, defaultValue: Double): Double {
            return java.lang.Double.longBitsToDouble(prefs.getLong(key, java.lang.Double.doubleToLongBits(defaultValue)))
        }

        /**
         * @return Encrypted SharedPreferences with AES-256 encryption
         */
        internal fun createEncryptedPreferences(): SharedPreferences {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            return EncryptedSharedPreferences.create(
                "APP_PREFS_ENCRYPTED",
                masterKeyAlias,
                app,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        /**
         * Serializes the FilterCriteria until next launch of App (or call restoreFilterCriteria())
         */
        fun saveFilterCriteria() {
            val startNanos = System.nanoTime()
            val filterCriteria = app.getFilterCriteria()
            if (filterCriteria != null) {
                val json = filterCriteria.toJson()
                Timber.d("FilterCriteria: $json")
                val sharedPrefs = sharedPrefs
                val editor: SharedPreferences.Editor = sharedPrefs.edit()
                editor.putString("storedFilterCriteria", json)
                editor.apply()
            }
            val elapsedNanos = System.nanoTime() - startNanos
            Timber.d(
                "FilterCriteria storage time: "
                        + TimeUnit.NANOSECONDS.toMillis(elapsedNanos) + "ms"
            )
        }

        /**
         * Restores the stored FilterCriteria, or creates a default one if none can be restored
         */
        fun restoreFilterCriteria(): FilterCriteria {
            val startNanos = System.nanoTime()
            val sharedPrefs = sharedPrefs
            val json = sharedPrefs.getString("storedFilterCriteria", null)
            try {
                if (!TextUtils.isEmpty(json)) {
                    Timber.d("FilterCriteria: $json")
                    if (json != null) {
                        val filterCriteria = FilterCriteria.fromJson(json)
                        val elapsedNanos = System.nanoTime() - startNanos
                        Timber.d(
                            "FilterCriteria restore time: "
                                    + TimeUnit.NANOSECONDS.toMillis(elapsedNanos) + "ms"
                        )
                        return filterCriteria
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Unable to parse stored FilterCriteria!")
            }
            // We failed to restore criteria so just create a default one
            return FilterCriteria()
        }

        /**
         * Tracks an app launch when the app comes to the foreground at least a minute after
         * it was last tracked
         */
        fun trackAppLaunch(context: Context, launchFromBackground: Boolean) {
            if (launchFromBackground && !isForeground &&
                lastForegroundNanos < System.nanoTime() - TimeUnit.MINUTES.toNanos(1)
            ) {
                val launchPrefs = AppLaunchPrefs
                val launchCount: Int = launchPrefs.incrementLaunchCount()
                if (launchCount == 1) {
                    HsAnalytics.trackEvent(AnalyticEvent.SESSION___FIRST_APP_LAUNCH)
                }
                HsAnalytics.trackEvent(AnalyticEvent.SESSION___APP_LAUNCH)
                HsAnalytics.track(
                    AnalyticsEvent.withProperties(
                        "Connect App Launched", mapOf(
                            Pair("launch_source", "other"),
                            Pair("launch_count", launchCount.toString())
                        )
                    )
                )
            }
            isForeground = launchFromBackground
            lastForegroundNanos = System.nanoTime()
        }

        /**
         * Keeps the activity in the foreground
         */
        @JvmStatic
        fun setCurrentActivity(activity: Activity) {
            currentActivity = WeakReference(activity)
        }

        /**
         * Sets the large screen flag from the activity's resources
         * @param activity - Activity used to lookup resource
         */
        fun updateLargeScreenFlag(activity: Activity) {
            isLargeScreen = activity.resources.getBoolean(PrefKeys.large_screen)
        }

        /**
         * These resource-backed flags are read again from the application resources on each
         * access.
         */
        val largeScreenResource: Boolean
            get() = app.resources.getBoolean(PrefKeys.large_screen_device)

        @JvmStatic
        val isTabletDevice: Boolean
            get() = app.resources.getBoolean(PrefKeys.tablet_device)

        /**
         * True when either the large-screen-device flag or the xlarge-screen flag is set.
         */
        val isLargeScreenDevice: Boolean
            get() = app.resources.getBoolean(PrefKeys.large_screen_device) || app.resources.getBoolean(PrefKeys.xlarge_screen)
    }
}
