package com.aldevex.listingdetails.views

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The resource pipeline: FormDateField inflates its row by the literal layout id that public.xml pins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: Segment refuses a second BaseApplication in one test JVM
class FormDateFieldTest {
    @Test
    fun inflatesPinnedLayoutAndReportsChosenDate() {
        val field = FormDateField(RuntimeEnvironment.getApplication())
        // text2 is found only if the pinned row layout was inflated.
        assertNotNull(field.findViewById<TextView>(android.R.id.text2))
        // The field is required here and nothing is chosen yet, so it is invalid. Its value falls
        // back to "Best Available".
        field.setValidation(null, 0, true)
        assertFalse(field.isValid)
        assertEquals("Best Available", field.urlParamAndValue.second)

        // Once an option is marked selected, the shown text becomes the value and the field is
        // valid.
        field.setOptionHasBeenSelected(true)
        field.setText("Sat, Oct 3")
        assertTrue(field.isValid)
        assertEquals("Sat, Oct 3", field.urlParamAndValue.second)
    }
}
