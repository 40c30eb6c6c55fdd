package com.aldevex

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.aldevex.activities.ChatOnBoardingActivity
import com.aldevex.activities.MapActivity
import com.aldevex.activities.WebActivity
import com.aldevex.fragments.AppFeedbackDialogFragment
import com.aldevex.fragments.ChatShareAppDescFragment
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.MenusServer
import java.net.URL

/** The contact menu of the main screen (its "More" entry): each option, the contact form, its web pages. */
@RunWith(RobolectricTestRunner::class)
class ContactMenuTest {
    /**
     * Set by launch, which each test calls itself, after any sign-in it needs.
     */
    private lateinit var activity: MapActivity

    private fun launch() {
        StandInServer.start()
        activity = AppStart.launch()
        // count() drains the queue, so the first tap's nextStartedActivity is that tap's own
        // intent.
        generateSequence { shadowOf(activity).nextStartedActivity }.count()   // the sign-in put over it, if any
        tap(ViewIds.navMore)
    }

    /**
     * Returns null when the click starts no activity; callers expecting one use !!.
     */
    private fun tap(id: Int): Intent? {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity).nextStartedActivity
    }

    private inline fun <reified T : DialogFragment> shown() = activity.supportFragmentManager.fragments.any { it is T }

    private fun send(name: String, email: String, message: String) {
        val form = activity.findViewById<View>(ViewIds.contactForm)
        mapOf(ViewIds.full_name to name, ViewIds.email_address to email, ViewIds.message to message)
            .forEach { (id, text) -> form.findViewById<TextInputLayout>(id).editText!!.setText(text) }
        form.findViewById<View>(ViewIds.submit).performClick()
    }

    @Test
    fun eachContactOptionDoesItsPart() {
        // The agent signs in before the launch, so the logout checked at the end has a session to
        // end.
        AppStart.signInAgent()   // the agent signed in
        launch()
        val dial = tap(R.id.menuCallAgencyButton)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Only the digits are compared, so the number's formatting in the tel: data does not
        // matter.
        assertEquals("16125550100", dial.data!!.schemeSpecificPart.filter { it.isDigit() })   // the agency's number
        // The email option starts a chooser; the mail intent itself is in EXTRA_INTENT.
        val email = tap(R.id.menuEmailAgencyButton)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The "@" is percent-encoded in dataString.
        assertEquals("mailto:support%40homespotter.example", email.dataString)
        tap(R.id.menuShareAppButton)
        assertTrue(shown<ChatShareAppDescFragment>())
        tap(R.id.menuRateAppButton)
        assertEquals(activity.getString(StringIds.rateDialogMessage), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        tap(R.id.menuAppFeedbackButton)
        assertTrue(shown<AppFeedbackDialogFragment>())

        // contact us: the form beside the menu, sent to the server
        tap(R.id.menuContactUsButton)
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.contactForm).visibility)
        send("Ada Strom", "ada.strom@example.com", "Is 3517 Bryant Ave S still for sale?")
        // Waits past the progress dialog shown while sending, until a showing non-progress alert
        // appears.
        AppStart.runMainLooperUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it !is ProgressDialog && it.isShowing } == true }
        assertEquals("Thank you for sending us a message!", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // The server records each message as a map of name, email and message.
        assertEquals(mapOf("name" to "Ada Strom", "email" to "ada.strom@example.com", "message" to "Is 3517 Bryant Ave S still for sale?"),
            MenusServer.contactMessages.last())

        // log out: back to the sign-in
        val login = tap(R.id.menuLogoutButton)!!
        assertEquals(ChatOnBoardingActivity::class.java.name, login.component?.className)
        assertFalse(BaseApplication.sharedPrefs.getBoolean("agentLoggedIn", false))
    }

    @Test
    fun theContactFormRefusesAnInvalidEmail() {
        launch()
        tap(R.id.menuContactUsButton)
        // The count is taken before sending, so the check holds whatever the server already holds.
        val sent = MenusServer.contactMessages.size
        // The email has no "@", so the form must refuse it.
        send("Ada Strom", "ada.strom.example.com", "Is it still for sale?")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter a valid email address", activity.findViewById<TextInputLayout>(ViewIds.email_address).error)
        // No progress dialog appears, because sending never starts.
        assertFalse(ShadowDialog.getLatestDialog() is ProgressDialog)   // no message sent
        assertEquals(sent, MenusServer.contactMessages.size)
    }

    @Test
    fun aWebPageOfTheMenuOpensInTheApp() {
        launch()
        // The terms page opens WebActivity inside the app, not an outside browser.
        val open = tap(R.id.menuTermsOfUseButton)!!
        assertEquals(WebActivity::class.java.name, open.component?.className)
        // Building the activity from the tapped intent is what makes its web view load the page.
        val web = Robolectric.buildActivity(WebActivity::class.java, open).setup().get()
        val url = shadowOf(web.findViewById<WebView>(ViewIds.web_view)).lastLoadedUrl
        assertEquals("https://localhost:8765/pages/terms", url)
        // The test fetches the same URL directly to check the page content the web view receives.
        assertTrue(URL(url).readText().contains("<h1>Terms of Use</h1>"))   // the page the web view then shows
    }
}
