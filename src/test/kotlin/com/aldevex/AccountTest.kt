package com.aldevex

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.aldevex.activities.MapActivity
import com.aldevex.config.BrandConfig
import com.aldevex.fragments.AppFeedbackDialogFragment
import com.aldevex.fragments.FragmentTransactions
import com.aldevex.fragments.MyAccountDialogFragment
import com.aldevex.fragments.RegisterDialogFragment
import com.aldevex.fragments.SearchCriteriaFragment
import com.aldevex.fragments.SignInDialogFragment
import com.aldevex.fragments.VowDialogFragment
import com.aldevex.fragments.VowTermsOfUseFragment
import com.aldevex.listings.LoginSession
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.AccountServer
import java.io.File

/**
 * The consumer account from the app's start: sold listings are for registered users (VOW), so the filter drawer's
 * Sold status asks for an account; My Account, feedback and the rating prompt are in the contact menu.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Set in start before every test; all helpers read this activity's views and fragment manager.
     */
    private lateinit var activity: MapActivity

    @Before
    fun start() {
        // Started before the launch, so any request the activity makes while starting finds the
        // server.
        StandInServer.start()
        LoginSession.logout()   // the app's preferences outlive a test in this JVM
        activity = AppStart.launch<MapActivity>()
    }

    @Test
    fun aVowSignUpThenSignOutSignInAndResetThePassword() {
        // the brand asks for the VOW terms at registration and greets by first name: a search context on top of brand.xml, as SearchContextDownloader saves one
        val app = activity.application
        // Written before loadSearchConfig on the next line reads it; the name passed there is this
        // file's name without ".xml".
        File(app.filesDir, "vow_terms.xml").writeText("<brand><bool name=\"mraRequireTermsOnRegistration\">true</bool><bool name=\"mraShowFirstNameOnAccountScreen\">true</bool></brand>")
        BrandConfig.getInstance().loadSearchConfig(app, app.resources, "vow_terms")

        // Signed out, choosing Sold opens the VowDialogFragment instead of searching at once.
        chooseSoldListings()
        click(dialog<VowDialogFragment>(), ViewIds.registerButton)
        val register = dialog<RegisterDialogFragment>()
        // Fields are looked up by id i + 1, so the six texts go to ids 1 to 6: the email is id 3,
        // the fourth is left empty, and the email first lacks a top-level domain.
        listOf("Cara", "Dahl", "cara.dahl@example", "", "fjord2026", "fjord2026").forEachIndexed { i, text -> field(register, i + 1).editText!!.setText(text) }
        click(register, ViewIds.submit_button)
        // The error on field 3 shows the bad email was refused; the server lists below hold only
        // the corrected address, so that first submit registered nothing.
        assertEquals(activity.getString(StringIds.invalid_email), field(register, 3).error)
        field(register, 3).editText!!.setText("cara.dahl@example.com")
        click(register, ViewIds.submit_button)
        // The terms dialog appears only after a valid submit, and accepting it finishes the
        // registration.
        click(dialog<VowTermsOfUseFragment>(), ViewIds.terms_accept_button)
        // Registration and acceptance run as background tasks, so this polls the looper until the
        // session is signed in and the VOW dialog is dismissed.
        await { LoginSession.isLoggedIn() && gone<VowDialogFragment>() }
        assertEquals(listOf("cara.dahl@example.com"), AccountServer.registered)
        assertEquals(listOf("cara.dahl@example.com"), AccountServer.vowAccepted)
        // The stored full name is the first and last name joined by one space.
        assertEquals("Cara Dahl", BaseApplication.sharedPrefs.getString("fullName", null))
        assertEquals("2 Selected", statusRow().trim())   // Active and Sold: the sold listings are searched now

        // My Account signs out
        AppStart.contactMenu(activity, R.id.menuFavoritesButton)
        val myAccount = dialog<MyAccountDialogFragment>()
        // The greeting uses the first name only.
        assertEquals("Welcome, Cara", view<TextView>(myAccount, ViewIds.welcomeText).text.toString())
        click(myAccount, ViewIds.logoutButton)
        // Checked right after the click with no await, so sign-out completes within the looper
        // idle.
        assertFalse(LoginSession.isLoggedIn())

        // signing in again: a wrong password is refused, a reset is sent, the registered password accepted
        chooseSoldListings()
        click(dialog<VowDialogFragment>(), ViewIds.signInButton)
        val signIn = dialog<SignInDialogFragment>()
        signIn.dialog!!.findViewById<TextView>(ViewIds.email).text = "cara.dahl@example.com"
        // This password differs from the registered one, so it must be refused.
        signIn.dialog!!.findViewById<TextView>(ViewIds.password).text = "fjord2025"
        click(signIn, ViewIds.sign_in_button)
        // alertMessage waits for the error alert and dismisses it, so the next alert check sees a
        // new one.
        assertEquals(activity.getString(StringIds.invalid_credentials), alertMessage())
        // Both must still hold: the session is signed out and the VOW dialog stays open.
        assertFalse(LoginSession.isLoggedIn() || gone<VowDialogFragment>())

        // The reset is requested for the email still in the field.
        click(signIn, ViewIds.forgot_password_button)
        assertEquals(activity.getString(StringIds.forgot_password_sent), alertMessage())
        assertEquals("cara.dahl@example.com", AccountServer.resetRequests.last())

        // The same sign-in dialog is reused, since it stayed open after the refusal.
        signIn.dialog!!.findViewById<TextView>(ViewIds.password).text = "fjord2026"
        click(signIn, ViewIds.sign_in_button)
        await { LoginSession.isLoggedIn() && gone<VowDialogFragment>() }
    }

    @Test
    fun anEmailThatHasAnAccountCannotRegisterAgain() {
        chooseSoldListings()
        click(dialog<VowDialogFragment>(), ViewIds.registerButton)
        val register = dialog<RegisterDialogFragment>()
        listOf("Anna", "Berg", "Anna.Berg@example.com", "", "another1", "another1").forEachIndexed { i, text -> field(register, i + 1).editText!!.setText(text) }
        click(register, ViewIds.submit_button)
        // The message repeats the address exactly as typed, capitals included.
        assertEquals("An account already exists for Anna.Berg@example.com.", alertMessage())
        assertFalse(LoginSession.isLoggedIn())
        // Compared ignoring case, so no spelling of the existing address was added as a new
        // registration.
        assertTrue(AccountServer.registered.none { it.equals("anna.berg@example.com", ignoreCase = true) })
    }

    @Test
    fun feedbackIsSentAndTheRatingPromptOpensTheStore() {
        AppStart.contactMenu(activity, R.id.menuAppFeedbackButton)
        val feedback = dialog<AppFeedbackDialogFragment>()
        click(feedback, ViewIds.submitFeedbackButton)   // nothing written: not sent
        assertTrue(AccountServer.feedback.isEmpty())
        feedback.dialog!!.findViewById<TextInputLayout>(ViewIds.feedbackInputLayout).editText!!.setText("The map is great")
        click(feedback, ViewIds.submitFeedbackButton)
        assertEquals(activity.getString(StringIds.feedbackSentMessage), alertMessage())
        assertTrue(AccountServer.feedback.last().startsWith("The map is great\nVersion: "))

        AppStart.contactMenu(activity, R.id.menuRateAppButton)
        // The rating prompt is a plain AlertDialog, not a fragment, so it is found through
        // ShadowDialog.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(StringIds.rateDialogMessage), shadowOf(prompt).message)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the positive answer's work run before the started intent is read.
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // The positive answer also stores dontShowAgain, so the prompt is not offered again.
        assertTrue(BaseApplication.sharedPrefs.getBoolean("dontShowAgain", false))
    }

    // ******************** helpers ********************

    /** the filter drawer's Status row: Sold among the statuses (ticked, if it isn't yet) */
    private fun chooseSoldListings() {
        // Clicks the Status row of the filter drawer's list, passing its position as both the
        // position and the id; this opens the statuses dialog.
        statusRowView().let { (list, i) -> list.performItemClick(list.getChildAt(i), i, i.toLong()) }
        idle()
        val statuses = ShadowDialog.getLatestDialog() as AlertDialog
        val options = statuses.findViewById<ListView>(ViewIds.optionListView)
        // first throws if no option reads "Sold".
        val sold = (0 until options.count).first { options.adapter.getItem(it)?.toString() == "Sold" }
        // getView builds the row for that position, because it may not be a laid-out child of the
        // list.
        if (!options.isItemChecked(sold)) options.performItemClick(options.adapter.getView(sold, null, options), sold, sold.toLong())
        // The positive button applies the choice; idling lets the resulting dialog or search
        // update run.
        statuses.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun statusRowView(): Pair<ListView, Int> {
        val filter: SearchCriteriaFragment = FragmentTransactions.findFragmentByTag(activity.supportFragmentManager, SearchCriteriaFragment.TAG)!!
        // Collects every ListView under a view, depth first.
        fun lists(v: View): List<ListView> = if (v is ListView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
        // Only laid-out children are checked, so a Status row outside the current layout is not
        // found.
        for (list in lists(filter.requireView().findViewById(ViewIds.search_sections_container))) for (i in 0 until list.childCount) {
            if (list.getChildAt(i).findViewById<TextView>(R.id.search_row_label).text == "Status") return list to i
        }
        fail("no Status row")
        // fail always throws; this line only gives the function an end with no return value.
        throw AssertionError()
    }

    private fun statusRow(): String = statusRowView().let { (list, i) -> list.getChildAt(i).findViewById<TextView>(ViewIds.search_row_value).text.toString() }

    /** a contact menu entry, the menu opened as the navigation menu's "more" opens it */
    private inline fun <reified T : DialogFragment> dialog(): T {
        // Idles first so a dialog shown by the last click has been added; lastOrNull takes the
        // most recently added fragment of that type.
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull() ?: fail("no ${T::class.simpleName}") as T
    }

    private inline fun <reified T : DialogFragment> gone() = activity.supportFragmentManager.fragments.none { it is T }

    private fun field(register: RegisterDialogFragment, id: Int) = register.dialog!!.findViewById<TextInputLayout>(id)

    /**
     * Looks in the dialog's window first, then in the fragment's own view when it is not shown as
     * a dialog.
     */
    private fun <T : View> view(fragment: DialogFragment, id: Int): T = fragment.dialog?.findViewById(id) ?: fragment.requireView().findViewById(id)

    private fun click(fragment: DialogFragment, id: Int) {
        clickable(view(fragment, id)).performClick()
        idle()
    }

    /** the view or, for a ProgressButton, its inner button, which holds the click listener */
    private fun clickable(view: View): View = listeners(view).firstOrNull() ?: view

    /**
     * Depth first: the view itself wins, otherwise the first descendant in child order that has a
     * click listener.
     */
    private fun listeners(view: View): List<View> = if (view.hasOnClickListeners()) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { listeners(view.getChildAt(it)) } else emptyList()

    /** the message of the latest alert, once shown (the app's tasks answer on the main thread) */
    private fun alertMessage(): String? {
        var message: String? = null
        AppStart.runMainLooperUntil {
            // ProgressDialog is an AlertDialog subclass shown while a task runs, so it is skipped
            // here.
            val latest = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !is ProgressDialog }
            message = latest?.takeIf { it.isShowing && !shadowOf(it).message.isNullOrEmpty() }?.let { shadowOf(it).message.toString() }
            message != null
        }
        // Dismissed so that a later call waits for a new alert rather than finding this one again.
        ShadowDialog.getLatestDialog().dismiss()
        return message
    }

    /**
     * Runs only work already posted to the main looper and does not wait for background threads,
     * which is why await exists.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, before failing.
     */
    private fun await(done: () -> Boolean) = AppStart.runMainLooperUntil(done)
}
