package com.aldevex.agent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.aldevex.AppStart
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.AgentLoginActivity
import com.aldevex.activities.ExpiredSubscriptionActivity
import com.aldevex.activities.ExpiredTrialActivity
import com.aldevex.activities.StartTrialActivity
import com.aldevex.login.AgentSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The agent brand's login (mraAgentAccessOnly): the server's trial and subscription records decide who gets in. */
@RunWith(RobolectricTestRunner::class)
class AgentLoginTest {
    @Before
    fun agentBrand() {
        StandInServer.start()
        AgentTools.useAgentBrand()
    }

    private fun login(username: String, password: String): ActivityController<AgentLoginActivity> {
        val controller = Robolectric.buildActivity(AgentLoginActivity::class.java, Intent()).setup()
        val activity = controller.get()
        activity.findViewById<TextView>(ViewIds.usernameField).text = username
        activity.findViewById<TextView>(ViewIds.passwordField).text = password
        activity.findViewById<Button>(ViewIds.loginButton).performClick()
        AppStart.runMainLooperUntil { activity.isFinishing || shadowOf(activity).nextStartedActivity?.also { started = it } != null || errorShown(activity) }
        return controller
    }

    private var started: Intent? = null

    private fun errorShown(activity: Activity) =
        (ShadowAlertDialog.getLatestDialog() as? android.app.AlertDialog)?.takeIf { it.isShowing && it !is android.app.ProgressDialog } != null

    @Test
    fun aSubscribedAgentSignsInAfterAWrongPassword() {
        assertFalse(AgentSession.checkAutoLogout())
        val wrong = login("jlindqvist", "wrong")
        assertFalse(wrong.get().isFinishing)
        assertFalse(AgentSession.checkAutoLogout())
        val right = login("jlindqvist", "bay-window-26")
        assertTrue(right.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(right.get()).resultCode)
        assertTrue(AgentSession.checkAutoLogout())
        assertEquals(listOf(1, 2), AgentSession.instance.mlsList.map { it.mlsId })
    }

    @Test
    fun anAgentWhoseTrialEndedSeesTheExpiredTrialScreenAndStaysOut() {
        val controller = login("praman", "minnetonka-3")
        assertEquals(ExpiredTrialActivity::class.java.name, started!!.component!!.className)
        assertEquals("priya.raman@westwood.example", started!!.getStringExtra("trialEmail"))
        assertFalse(controller.get().isFinishing)
        assertFalse(AgentSession.checkAutoLogout())
    }

    @Test
    fun anAgentWhoseSubscriptionEndedSeesTheExpiredSubscriptionScreen() {
        login("mbell", "north-loop-9")
        assertEquals(ExpiredSubscriptionActivity::class.java.name, started!!.component!!.className)
        assertFalse(AgentSession.checkAutoLogout())
    }

    @Test
    fun anAgentWithoutATrialStartsOneAndThenSignsIn() {
        val controller = login("tokafor", "northside-4")
        val trialIntent = started!!
        assertEquals(StartTrialActivity::class.java.name, trialIntent.component!!.className)
        assertFalse(AgentSession.checkAutoLogout())

        val trial = Robolectric.buildActivity(StartTrialActivity::class.java, trialIntent).setup().get()
        trial.findViewById<Button>(ViewIds.trialSendButton).performClick()
        AppStart.runMainLooperUntil { trial.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(trial).resultCode)

        started = null
        val again = login("tokafor", "northside-4")
        assertTrue(again.get().isFinishing)
        assertTrue(AgentSession.checkAutoLogout())
    }
}
