package com.aldevex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.aldevex.activities.MapActivity
import com.aldevex.config.BrandConfig
import com.aldevex.login.AgentSession
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The host's part of starting the app as Android does: the manifest's launcher activity, then the services it started. */
object AppStart {
    fun launchIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The manifest must declare a launcher activity, or this throws.
        return app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    }

    /** Launches the manifest's launcher activity (created, started, resumed, visible). */
    fun <T : Activity> launch(): T {
        val intent = launchIntent()
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<T>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        // Runs what the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Runs the services the app started, each on its worker thread, as Android would. */
    fun runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle()
        // Takes started services one by one until StartupService. Those before it are consumed,
        // and first() throws if it was never started.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        val intent: Intent = started.first { it.component?.className == StartupService::class.java.name }
        val startup = Robolectric.buildIntentService(StartupService::class.java, intent).create().get()
        // Run off the main thread as IntentService does. join waits until it has finished.
        thread { startup.onHandleIntent(intent) }.join()
        // StartupService enqueued the listing database update with the JobScheduler
        val update = Robolectric.buildService(PropertyDatabaseUpdateService::class.java).create().get()
        // The update job needs nothing from its intent, so an empty one does.
        thread { update.onHandleWork(Intent()) }.join()
        // Delivers what the workers posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Signs the stand-in's agent in, as the login screen's worker thread does. */
    fun signInAgent() {
        thread { AgentSession.instance.login("jlindqvist", "bay-window-26") }.join()
    }

    /** Google's map can't lay out under Robolectric: the host reports what it would, the map ready on the brand's region. */
    fun reportMapReady(map: MapActivity) {
        map.onFragmentAttached(map.mapFragment)
        // The brand's default region at zoom 10.
        map.onRegionChanged(BrandConfig.getInstance().getCoordinateRegion("mraMarketDefaultRegion"), 10f, false)
    }

    /** The navigation menu's "more" opens the contact menu, then a tap on its [button]. */
    fun contactMenu(map: MapActivity, button: Int) {
        map.findViewById<View>(ViewIds.navMore).performClick()
        // Advances the clock one second so delayed work posted by opening the menu runs before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        map.findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Background tasks report on the main thread: run it until [done]. */
    fun runMainLooperUntil(done: () -> Boolean) {
        // 500 rounds with a 20 ms sleep give about 10 seconds, plus idle time, before timing out.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep lets background threads progress between idles.
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
