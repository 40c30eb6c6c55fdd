package com.aldevex

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.aldevex.activities.MapActivity
import com.aldevex.events.AccountEvent
import com.aldevex.fragments.AccountDialogFragment
import com.aldevex.fragments.AppFeedbackDialogFragment
import com.aldevex.fragments.FragmentTransactions
import com.aldevex.fragments.MyAccountDialogFragment
import com.aldevex.fragments.RegisterDialogFragment
import com.aldevex.fragments.SignInDialogFragment
import com.aldevex.listings.LoginSession
import com.aldevex.util.AppRatingDialog
import com.aldevex.views.ContactMenuOption
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.AccountServer

/** The consumer account from the map screen: the account dialogs as the app shows them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var activity: MapActivity

    @Before
    fun start() {
        StandInServer.start()
        activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
    }

    @Test
    fun registerSignOutSignInAndResetThePassword() {
        // a favourite tapped while signed out asks for an account (ListingDetailsActivity's way)
        FragmentTransactions.showDialog(activity.supportFragmentManager, AccountDialogFragment.newInstance(AccountEvent(0, 0)))
        click(dialog<AccountDialogFragment>(), ViewIds.registerButton)
        val register = dialog<RegisterDialogFragment>()
        listOf("Cara", "Dahl", "cara.dahl@example", "", "fjord2026", "fjord2026").forEachIndexed { i, text -> field(register, i + 1).editText!!.setText(text) }
        click(register, ViewIds.submit_button)
        assertEquals(activity.getString(StringIds.invalid_email), field(register, 3).error)
        assertTrue(AccountServer.registered.isEmpty())

        field(register, 3).editText!!.setText("cara.dahl@example.com")
        click(register, ViewIds.submit_button)
        await { LoginSession.isLoggedIn() && gone<AccountDialogFragment>() }
        assertEquals(listOf("cara.dahl@example.com"), AccountServer.registered)
        assertEquals("Cara Dahl", BaseApplication.sharedPrefs.getString("fullName", null))

        // My Account signs out
        FragmentTransactions.showDialog(activity.supportFragmentManager, MyAccountDialogFragment.newInstance(MyAccountDialogFragment.PropertyListType.FAVORITES))
        click(dialog<MyAccountDialogFragment>(), ViewIds.logoutButton)
        assertFalse(LoginSession.isLoggedIn())

        // sign in: a wrong password is refused, the registered one accepted
        FragmentTransactions.showDialog(activity.supportFragmentManager, AccountDialogFragment.newInstance(AccountEvent(0, 0)))
        click(dialog<AccountDialogFragment>(), ViewIds.signInButton)
        val signIn = dialog<SignInDialogFragment>()
        signIn.dialog!!.findViewById<TextView>(ViewIds.email).text = "cara.dahl@example.com"
        signIn.dialog!!.findViewById<TextView>(ViewIds.password).text = "fjord2025"
        click(signIn, ViewIds.sign_in_button)
        assertEquals(activity.getString(StringIds.invalid_credentials), alertMessage())
        assertFalse(LoginSession.isLoggedIn())

        click(signIn, ViewIds.forgot_password_button)
        assertEquals(activity.getString(StringIds.forgot_password_sent), alertMessage())
        assertEquals("cara.dahl@example.com", AccountServer.resetRequests.last())

        signIn.dialog!!.findViewById<TextView>(ViewIds.password).text = "fjord2026"
        click(signIn, ViewIds.sign_in_button)
        await { LoginSession.isLoggedIn() && gone<AccountDialogFragment>() }
    }

    @Test
    fun anEmailThatHasAnAccountCannotRegisterAgain() {
        FragmentTransactions.showDialog(activity.supportFragmentManager, AccountDialogFragment.newInstance(AccountEvent(0, 0)))
        click(dialog<AccountDialogFragment>(), ViewIds.registerButton)
        val register = dialog<RegisterDialogFragment>()
        listOf("Anna", "Berg", "Anna.Berg@example.com", "", "another1", "another1").forEachIndexed { i, text -> field(register, i + 1).editText!!.setText(text) }
        click(register, ViewIds.submit_button)
        assertEquals("An account already exists for Anna.Berg@example.com.", alertMessage())
        assertFalse(LoginSession.isLoggedIn())
        assertTrue(AccountServer.registered.none { it.equals("anna.berg@example.com", ignoreCase = true) })
    }

    @Test
    fun feedbackIsSentAndTheRatingPromptOpensTheStore() {
        val menu = activity.contactMenu!!
        menu.refresh()
        menu.performOption(ContactMenuOption.AppFeedback)
        val feedback = dialog<AppFeedbackDialogFragment>()
        click(feedback, ViewIds.submitFeedbackButton)   // nothing written: not sent
        assertTrue(AccountServer.feedback.isEmpty())
        feedback.dialog!!.findViewById<TextInputLayout>(ViewIds.feedbackInputLayout).editText!!.setText("The map is great")
        click(feedback, ViewIds.submitFeedbackButton)
        assertEquals(activity.getString(StringIds.feedbackSentMessage), alertMessage())
        assertTrue(AccountServer.feedback.last().startsWith("The map is great\nVersion: "))

        AppRatingDialog.showRateDialog(activity)   // what the contact menu's "rate our app" calls
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(StringIds.rateDialogMessage), shadowOf(prompt).message)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(BaseApplication.sharedPrefs.getBoolean("dontShowAgain", false))
    }

    // ******************** helpers ********************

    private inline fun <reified T : DialogFragment> dialog(): T {
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull() ?: fail("no ${T::class.simpleName}") as T
    }

    private inline fun <reified T : DialogFragment> gone() = activity.supportFragmentManager.fragments.none { it is T }

    private fun field(register: RegisterDialogFragment, id: Int) = register.dialog!!.findViewById<TextInputLayout>(id)

    private fun click(fragment: DialogFragment, id: Int) {
        clickable(fragment.dialog!!.findViewById(id)).performClick()
        idle()
    }

    /** the view or, for a ProgressButton, its inner button, which holds the click listener */
    private fun clickable(view: View): View = listeners(view).firstOrNull() ?: view

    private fun listeners(view: View): List<View> = if (view.hasOnClickListeners()) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { listeners(view.getChildAt(it)) } else emptyList()

    /** the message of the latest alert, once shown (the app's tasks answer on the main thread) */
    private fun alertMessage(dismiss: Boolean = true): String? {
        var message: String? = null
        await {
            val latest = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !is ProgressDialog }
            message = latest?.takeIf { it.isShowing && !shadowOf(it).message.isNullOrEmpty() }?.let { shadowOf(it).message.toString() }
            message != null
        }
        if (dismiss) ShadowDialog.getLatestDialog().dismiss()
        return message
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
