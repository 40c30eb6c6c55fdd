/*
 * Shared base for the app's activities that ties their lifecycle to login, agent data, dialogs,
 * the event bus and a store-review prompt. onCreate registers the activity as current, picks an
 * orientation, tags crash reports and starts observing the review view model. onStart and onStop
 * report the launch state and toggle the started flag; onStart also checks login and agent
 * details. Between onResume and onPause the activity is on the event bus, so onEvent opens web
 * pages only in the foreground. showDialog works only while started and keeps one tracked dialog.
 */
package com.aldevex.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.analytics.HsAnalytics
import com.aldevex.branding.AgentUtils
import com.aldevex.config.BrandConfig
import com.aldevex.events.EventBusHelper
import com.aldevex.events.MessageEvent
import com.aldevex.fragments.BaseWebFragment
import com.aldevex.fragments.FragmentTransactions
import com.aldevex.login.AgentSession
import com.aldevex.login.LoginListener
import com.aldevex.login.crypto.MlsCredentialStore
import com.aldevex.tasks.AgentDetailsTask
import com.aldevex.viewmodel.AppLaunchPrefs
import com.aldevex.viewmodel.AskForReviewViewModel
import dev.jaldalix.ktx.oneshot.Event
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import timber.log.Timber

open class BaseActivity : AppCompatActivity() {
    /**
     * Set in onStart and cleared in onStop; showDialog checks it, so dialogs are requested only
     * while the activity is visible.
     */
    private var started = false

    /**
     * Only applyOrientation reads this, and it runs in onCreate, so a subclass must set it before
     * calling super.onCreate for it to take effect.
     */
    private var orientationLock = false

    /**
     * Last dialog built by showDialog; it is replaced on each call and dismissed in onPause.
     */
    private var dialog: AlertDialog? = null

    /**
     * Created through the viewModels delegate, so it is scoped to this activity and survives
     * configuration changes.
     */
    val viewModel: AskForReviewViewModel by viewModels()

    /**
     * Update the agent information if it is due.
     */
    private fun updateAgentInfo() {
        if (AgentUtils.isAgentUpdateDue()) {
            val agentId = BaseApplication.sharedPrefs
                .getString("agentId", null)
            Timber.d("Attempting to update agent information for agent id: $agentId")
            // Skips both a missing id and the literal string "0", so a refresh is started only for
            // a real stored id.
            if (agentId != null && "0" != agentId) {
                AgentDetailsTask.start(agentId, true)
            }
        } else {
            Timber.d("No agent update needed yet. Too soon after last check")
        }
    }

    private fun showWebFragment(url: String, titleId: Int) {
        val fragment = BaseWebFragment.createWithLayout(url, titleId, "web")
        FragmentTransactions.showFragment(supportFragmentManager, fragment)
        // Closing the drawer after the transaction leaves the new page uncovered; closeDrawer does
        // nothing when the layout has no drawer.
        closeDrawer()
    }

    /**
     * Translucent windows on Android O and above keep their default orientation.
     */
    private fun applyOrientation() {
        var translucent = false
        // On Android O, a translucent activity that requests a fixed orientation can throw, so the
        // attribute is checked first; resolveAttribute is true when the attribute exists, and
        // non-zero data means it is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val outValue = TypedValue()
            translucent = theme.resolveAttribute(android.R.attr.windowIsTranslucent, outValue, true)
                    && outValue.data != 0
        }
        if (!translucent) {
            // Large screens or a locked activity follow the sensor; a phone without the lock is
            // held in portrait.
            requestedOrientation = if (BaseApplication.isLargeScreen || orientationLock) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    private fun launchLogin(expiredTrial: Boolean) {
        // The brand's configuration flag decides which login screen opens.
        val loginActivity = if (BrandConfig.getInstance().getBoolean("mraEnableChat")) {
            ChatOnBoardingActivity::class.java
        } else {
            AgentLoginActivity::class.java
        }
        val loginIntent = Intent(this, loginActivity)
        loginIntent.putExtra("expiredTrial", expiredTrial)
        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // The result returns through onActivityResult with request code 1.
        startActivityForResult(loginIntent, 1)
    }

    /**
     * Runs from every onStart; it starts a background login only when the session reports expiry,
     * and subclasses may replace it.
     */
    protected open fun ensureLoggedIn() {
        if (AgentSession.isLoginExpired) {
            Timber.d("Login call required")
            AgentSession.loginInBackground()
        }
    }

    protected fun closeDrawer() {
        // The lookup is nullable, so activities without drawer_layout pass through safely.
        val layout = findViewById<DrawerLayout>(R.id.drawer_layout)
        layout?.closeDrawers()
    }

    protected open fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * attachBaseContext calls this, so an override can return a different wrapper.
     */
    protected open fun wrapWithViewPump(newBase: Context): Context {
        return ViewPumpContextWrapper.wrap(newBase)
    }

    protected fun getStarted(): Boolean {
        return started
    }

    protected fun setOrientationLock(orientationLock: Boolean) {
        this.orientationLock = orientationLock
    }

    /**
     * Sets the status bar color to a darker shade of the given color.
     *
     * @param tabColor The current color of the tab bar.
     */
    protected fun darkenStatusBar(tabColor: Int) {
        // statusBarColor only exists from Lollipop; on older versions the bar is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val factor = 0.6f
            val r = (Color.red(tabColor) * factor).coerceAtMost(255f).toInt()
            val g = (Color.green(tabColor) * factor).coerceAtMost(255f).toInt()
            val b = (Color.blue(tabColor) * factor).coerceAtMost(255f).toInt()
            // Each channel is scaled to 60% and alpha is forced opaque; for 0xFF3366CC, red 51
            // becomes 30, green 102 becomes 61 and blue 204 becomes 122.
            val darkerTabColor = Color.argb(255, r, g, b)

            window.apply {
                statusBarColor = darkerTabColor
                // A translucent status flag would stop the bar from showing the color, so it is
                // cleared.
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * Sets up a review prompt based off of application data
     */
    protected open fun observeReviewPrompt() {
        // The observer is bound to this activity's lifecycle and receives values only while the
        // activity is at least started.
        viewModel.askForReview.observe(this, ReviewPromptObserver())
    }

    protected fun showDialog(title: String, message: String,
                             finishOnDismiss: Boolean) {
        // When the activity is stopped, the call is dropped without queuing.
        if (started) {
            val alertBuilder = AlertDialog.Builder(this,
                R.style.DialogTheme)
            alertBuilder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(getString(R.string.ok))
                { _, _ ->
                    if (finishOnDismiss) {
                        finish()
                    }
                }
            dialog?.apply {
                if (isShowing) {
                    // dismissDialog still refers to the old dialog here, so this must run before
                    // the field is reassigned below.
                    dismissDialog()
                }
            }
            dialog = alertBuilder.create().apply {
                show()
                // Older platforms do not take the dialog theme's tint, so the brand color is
                // applied by hand after show.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    BrandConfig.getInstance().tintDialog(resources, this,
                        ContextCompat.getColor(this@BaseActivity, R.color.dialog_tint))
                }
            }
        }
    }

    protected fun showError(message: String, finishOnDismiss: Boolean) {
        showDialog(getString(R.string.error), message, finishOnDismiss)
    }

    protected fun showFragmentCallback(listener: LoginListener) {
        // Hands the fragment manager and listener over to the credential store's authentication
        // prompt.
        MlsCredentialStore.requestAuthentication(this, supportFragmentManager, listener)
    }

    protected fun openLogin() {
        launchLogin(false)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(wrapWithViewPump(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        BaseApplication.setCurrentActivity(this)
        // Current activity and orientation are both set before super.onCreate runs.
        applyOrientation()

        // Tag crash reports with the stored user name.
        if (BaseApplication.CRASH_REPORTING_ENABLED) {
            // A missing name falls back to an empty string, and the elvis covers a null return
            // from getString.
            FirebaseCrashlytics.getInstance()
                .setUserId(BaseApplication.sharedPrefs.getString("username", "") ?: "")
        }

        super.onCreate(savedInstanceState)

        // This comes after super.onCreate so the activity can act as the lifecycle owner for the
        // observer.
        observeReviewPrompt()
    }

    /**
     * Invoked through the event bus only while registered, between onResume and onPause.
     */
    fun onEvent(event: MessageEvent) {
        showWebFragment(event.url, event.titleId)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerIfAbsent in onResume, so a resume cannot register the activity twice.
        EventBusHelper.unregister(this)
        dismissDialog()
    }

    override fun onResume() {
        super.onResume()
        EventBusHelper.registerIfAbsent(this)
    }

    override fun onStart() {
        super.onStart()
        BaseApplication.trackAppLaunch(applicationContext, true)
        started = true
        // Runs after started is set, so login and agent refresh begin once the activity is
        // visible.
        ensureLoggedIn()
        updateAgentInfo()
    }

    override fun onStop() {
        BaseApplication.trackAppLaunch(applicationContext, false)
        super.onStop()
        started = false
    }

    private inner class ReviewPromptObserver : Observer<Event<Boolean>> {

        override fun onChanged(result: Event<Boolean>) {
            onReviewPromptState(result)
        }

        private fun onReviewPromptState(res: Event<Boolean>) {
            // Only a true content starts the prompt; null or false is ignored.
            if(res.getContentIfNotHandled() == true) {
                // The prompt is recorded before the flow is requested, so a failed request still
                // counts.
                AppLaunchPrefs.recordReviewPrompt()
                // Request review
                val reviewManager = ReviewManagerFactory.create(this@BaseActivity)
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener {
                    result: Task<ReviewInfo> ->
                    if(result.isSuccessful) {
                        val flow: ReviewInfo = result.result
                        // Rate and No thanks both set don't-show-again to true, while Later sets
                        // it to false; an exception from building or showing the dialog is only
                        // logged.
                        try {
                            // Display review prompt
                            androidx.appcompat.app.AlertDialog.Builder(this@BaseActivity)
                                .setTitle(R.string.review_title)
                                .setMessage(R.string.review_message)
                                .setPositiveButton(R.string.review_rate) { _, _ ->
                                    AppLaunchPrefs.setDontShowAgain(true)
                                    // The completion listener is empty, so the review outcome is
                                    // not examined.
                                    reviewManager.launchReviewFlow(this@BaseActivity, flow)
                                        .addOnCompleteListener { _ -> }
                                    HsAnalytics.trackEvent("menu", "rate our app")
                                }
                                .setNeutralButton(R.string.review_later) { _, _ ->
                                    AppLaunchPrefs.setDontShowAgain(false)
                                }
                                .setNegativeButton(R.string.review_no_thanks) { _, _ ->
                                    AppLaunchPrefs.setDontShowAgain(true)
                                }
                                .show()
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
                }
            }
        }
    }

    companion object
}
