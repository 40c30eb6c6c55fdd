package com.aldevex.agent

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The agent brand's login (mraAgentAccessOnly): its launcher asks for it; the server's trial and subscription records decide who gets in. */
@RunWith(RobolectricTestRunner::class)
class AgentLoginTest {
    /**
     * useAgentBrand also logs out any session and clears MLS credentials, so every test starts
     * signed out.
     */
    @Before
    fun agentBrand() {
        StandInServer.start()
        AgentTools.useAgentBrand()
    }

    /**
     * signIn returns once the screen finishes, starts another activity, or shows a dialog that is
     * not a progress dialog, so the caller inspects whichever of these happened.
     */
    private fun login(username: String, password: String): AgentLoginActivity {
        val login = AgentTools.launchToLogin().second
        AgentTools.signIn(login, username, password)
        return login
    }

    @Test
    fun theLauncherAsksForALoginAndASubscribedAgentSignsInAfterAWrongPassword() {
        assertFalse(AgentSession.checkAutoLogout())
        val login = AgentTools.launchToLogin().second // the launcher started the login screen
        AgentTools.signIn(login, "jlindqvist", "wrong")
        // A refused password leaves the screen open so it can be tried again, and the session
        // stays signed out.
        assertFalse(login.isFinishing)
        assertFalse(AgentSession.checkAutoLogout())
        AgentTools.signIn(login, "jlindqvist", "bay-window-26")
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(AgentSession.checkAutoLogout())
        // The MLS ids come from the server's record for this account, in the order the server
        // gives them.
        assertEquals(listOf(1, 2), AgentSession.instance.mlsList.map { it.mlsId })
    }

    @Test
    fun aBrandThatSavesPasswordsFillsInTheRememberedOneOnTheNextLogin() {
        // Applying the brand again, with the extra bool placed inside the brand element, replaces
        // the brand the Before method set up.
        AgentTools.useAgentBrand("""<bool name="mraSavePassword">true</bool>""")
        val login = AgentTools.launchToLogin().second
        // The password is remembered only when the save checkbox is ticked before signing in.
        login.findViewById<CheckBox>(ViewIds.savePasswordCheckbox).isChecked = true
        AgentTools.signIn(login, "jlindqvist", "bay-window-26")
        assertTrue(login.isFinishing)
        // A fresh login screen, built without an intent, shows the remembered password in its
        // password field.
        val next = Robolectric.buildActivity(AgentLoginActivity::class.java).setup().get()
        assertEquals("bay-window-26", next.findViewById<TextView>(ViewIds.passwordField).text.toString())
    }

    @Test
    fun anAgentWhoseTrialEndedSeesTheExpiredTrialScreenAndStaysOut() {
        val login = login("praman", "minnetonka-3")
        // nextStartedActivity removes the intent from the queue, so each test reads it only once.
        val started = shadowOf(login).nextStartedActivity
        assertEquals(ExpiredTrialActivity::class.java.name, started.component!!.className)
        assertEquals("priya.raman@westwood.example", started.getStringExtra("trialEmail"))
        // The login screen stays open under the expired-trial screen, and the session stays signed
        // out.
        assertFalse(login.isFinishing)
        assertFalse(AgentSession.checkAutoLogout())
    }

    @Test
    fun anAgentWhoseSubscriptionEndedSeesTheExpiredSubscriptionScreen() {
        val login = login("mbell", "north-loop-9")
        assertEquals(ExpiredSubscriptionActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertFalse(AgentSession.checkAutoLogout())
    }

    @Test
    fun anAgentWithoutATrialStartsOneAndThenSignsIn() {
        val login = login("tokafor", "northside-4")
        val trialIntent = shadowOf(login).nextStartedActivity
        assertEquals(StartTrialActivity::class.java.name, trialIntent.component!!.className)
        assertFalse(AgentSession.checkAutoLogout())

        // The captured intent is used to build the trial screen, so the screen gets the extras the
        // login screen put in it.
        val trial = Robolectric.buildActivity(StartTrialActivity::class.java, trialIntent).setup().get()
        trial.findViewById<Button>(ViewIds.trialSendButton).performClick()
        // The send request finishes asynchronously, so the main looper runs until the trial screen
        // closes itself.
        AppStart.runMainLooperUntil { trial.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(trial).resultCode)

        // With the trial now started on the server, the same credentials that were refused a
        // moment ago get through.
        AgentTools.signIn(login, "tokafor", "northside-4")
        assertTrue(login.isFinishing)
        assertTrue(AgentSession.checkAutoLogout())
    }
}
