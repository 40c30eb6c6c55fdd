/*
 * Covers the MLS security PIN from creation to use. After the MLS login through My Contacts, the
 * PIN fragment offers to create a PIN, which is typed twice and then confirmed. Moving the stored
 * last-login time back eight days expires the MLS session. Opening the MLS carts then asks for the
 * PIN: a wrong PIN shows the remaining attempts, and the right PIN lets the carts list load and
 * removes the PIN fragment.
 */
package com.aldevex.agent

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.aldevex.AppStart
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.StandInServer
import com.aldevex.ViewIds
import com.aldevex.activities.MapActivity
import com.aldevex.fragments.MlsCartsDialogFragment
import com.aldevex.fragments.MlsSecurityPinFragment
import com.aldevex.fragments.MyContactsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The security PIN that keeps the MLS login: set after the MLS login, asked for once the MLS session has run out. */
@RunWith(RobolectricTestRunner::class)
class MlsSecurityPinTest {
    private lateinit var map: MapActivity

    private fun shown(tag: String): Fragment? = map.supportFragmentManager.findFragmentByTag(tag)

    private fun listed(tag: String) = AgentTools.hasRows(shown(tag)!!)

    /**
     * Digit i goes into box i, so more than four digits throws and fewer leave the later boxes
     * untouched. Idling afterwards lets the fragment react to the full entry.
     */
    private fun type(pin: Fragment, digits: String) {
        val boxes = listOf(ViewIds.pin_box_1, ViewIds.pin_box_2, ViewIds.pin_box_3, ViewIds.pin_box_4)
        digits.forEachIndexed { i, d -> AgentTools.find<EditText>(pin, boxes[i]).setText(d.toString()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun thePinIsSetAfterTheMlsLoginThenEnteredOnceWrong() {
        StandInServer.start()
        AgentTools.useAgentBrand()
        map = AgentTools.launchSignedIn()
        AgentTools.tapContactMenu(map, R.id.menuMyContactsButton)
        AgentTools.mlsLogin(map)
        // Both conditions must hold: the contacts have rows and the PIN fragment has appeared
        // after the MLS login.
        AppStart.runMainLooperUntil { listed(MyContactsFragment.TAG) && shown(MlsSecurityPinFragment.TAG) != null }

        var pin = shown(MlsSecurityPinFragment.TAG)!!
        // Creation must be started before any digits are typed.
        AgentTools.find<View>(pin, ViewIds.pin_create_button).performClick()
        type(pin, "2468")
        type(pin, "2468") // confirmed
        // The success view becomes visible only after the second, matching entry.
        assertEquals(View.VISIBLE, AgentTools.find<View>(pin, ViewIds.pin_success).visibility)
        AgentTools.find<View>(pin, android.R.id.closeButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shown(MlsSecurityPinFragment.TAG))

        // a week on, the MLS session has run out: the MLS tools ask for the PIN
        BaseApplication.sharedPrefs.edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit()
        // Eight days back is past the session's length, so the MLS tools ask for the PIN before
        // opening.
        AgentTools.tapContactMenu(map, R.id.menuMlsCartsButton)
        AppStart.runMainLooperUntil { shown(MlsSecurityPinFragment.TAG) != null }
        pin = shown(MlsSecurityPinFragment.TAG)!!
        type(pin, "1357")
        // After one wrong try, the message reports 4 remaining attempts.
        assertEquals("Incorrect PIN. 4 Remaining Attempts", AgentTools.find<TextView>(pin, ViewIds.pin_error).text.toString())
        type(pin, "2468")
        // The correct PIN lets the carts list load, and the PIN fragment is gone once it does.
        AppStart.runMainLooperUntil { listed(MlsCartsDialogFragment.TAG) }
        assertNull(shown(MlsSecurityPinFragment.TAG))
    }
}
