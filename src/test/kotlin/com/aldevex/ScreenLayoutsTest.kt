/*
 * Inflates the sign-in layout under the app theme and checks that each view id the sign-in screen
 * looks up resolves to a view of the expected class. Every lookup goes through one reified helper,
 * so a missing id and a view of the wrong widget type both fail the same way, with a message
 * naming the id.
 */
package com.aldevex

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.aldevex.widgets.ProgressButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Resources reached through the constant classes: a screen's layout holds the views its code looks up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a plain Application: Segment refuses a second BaseApplication in one test JVM
class ScreenLayoutsTest {
    /**
     * Material widgets such as TextInputLayout check their theme when they are inflated, so
     * inflating against the bare application context, without AppTheme, would fail before any id
     * is checked.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    private inline fun <reified T : View> View.view(id: Int): T {
        val v = findViewById<View>(id)
        // A missing id gives null, and `null is T` is false for the non-null T used here, so the
        // message reads "<entry name> is null"; a wrong widget shows its actual class.
        assertTrue("${resources.getResourceEntryName(id)} is ${v?.javaClass}", v is T)
        return v as T
    }

    @Test
    fun signInLayoutHoldsTheViewsSignInDialogFragmentLooksUp() {
        // With a null parent the root gets no layout params, which doesn't matter here because
        // only findViewById is used on the result.
        val root = LayoutInflater.from(context).inflate(LayoutIds2.fragment_sign_in, null)
        root.view<View>(ViewIds.sign_in_wrapper)
        root.view<TextInputLayout>(ViewIds.email_layout)
        root.view<TextView>(ViewIds.email)
        root.view<TextInputLayout>(ViewIds.password_layout)
        root.view<TextView>(ViewIds.password)
        root.view<ProgressButton>(ViewIds.sign_in_button)
        root.view<View>(ViewIds.register_button)
        root.view<ProgressButton>(ViewIds.forgot_password_button)
    }
}
