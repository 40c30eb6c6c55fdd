package com.aldevex

import android.content.Intent
import com.aldevex.events.ErrorEvent
import com.aldevex.events.EventBusHelper
import com.aldevex.events.IdDistanceEvent
import com.aldevex.listings.LoginSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** StartupService as Android runs it: started by an intent, its work on the service's own thread, against the server. */
@RunWith(RobolectricTestRunner::class)
class StartupServiceTest {
    /**
     * Ids from IdDistanceEvent in the order they were posted; the tests compare the whole
     * sequence.
     */
    private val statuses = mutableListOf<Int>()
    private val errors = mutableListOf<ErrorEvent>()

    @Suppress("unused") fun onEvent(event: IdDistanceEvent) { statuses += event.id }
    @Suppress("unused") fun onEvent(event: ErrorEvent) { errors += event }

    private fun runStartedService() {
        // Pops started-service intents until the queue returns null; `first` skips any that are
        // not StartupService and throws if none matches.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        val intent: Intent = started.first { it.component?.className == StartupService::class.java.name }
        val service = Robolectric.buildIntentService(StartupService::class.java, intent).create()
        // Joining the thread makes the test wait until the whole intent is handled, so every event
        // has been posted before the assertions run.
        thread { service.get().onHandleIntent(intent) }.join() // IntentService works on its own worker thread
        service.destroy()
    }

    @Test
    fun startupLogsInSilentlyAndPostsItsProgress() {
        StandInServer.start()
        // commit writes synchronously, so the credentials are stored before the service reads
        // them.
        BaseApplication.sharedPrefs.edit()
            .putString("username", "ben.carlson@example.com").putString("password", "homes-2026").commit()
        EventBusHelper.register(this)
        StartupService.start(RuntimeEnvironment.getApplication(), false)
        runStartedService()
        assertEquals(emptyList<ErrorEvent>(), errors)
        // The progress ids are 0 then 2 whether or not the server accepts the login, as the
        // refused case below shows.
        assertEquals(listOf(0, 2), statuses)
        assertTrue(LoginSession.isLoggedIn())
        assertEquals("ben.carlson@example.com", LoginSession.getUsername())
    }

    @Test
    fun aSavedLoginThatTheServerRefusesIsLoggedOut() {
        StandInServer.start()
        BaseApplication.sharedPrefs.edit()
            .putString("username", "ben.carlson@example.com").putString("password", "wrong").commit()
        EventBusHelper.register(this)
        StartupService.start(RuntimeEnvironment.getApplication(), false)
        runStartedService()
        assertEquals(listOf(0, 2), statuses)
        assertFalse(LoginSession.isLoggedIn())
    }

    @After
    fun unregister() = EventBusHelper.unregister(this)
}
