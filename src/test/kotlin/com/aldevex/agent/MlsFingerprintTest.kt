/*
 * Gives the device a fingerprint sensor with an enrolled finger before the app launches. It then
 * checks that the MLS login through the carts dialog saves a fingerprint. The stored last-login
 * time is then moved back to simulate an expired MLS session. My Contacts must then show the
 * fingerprint prompt, report one failed scan, let a successful scan through to the contact rows,
 * and close the prompt soon after.
 */
package com.aldevex.agent

import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.aldevex.AppStart
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.StandInServer
import com.aldevex.activities.MapActivity
import com.aldevex.fragments.FingerPrintAuthFragment
import com.aldevex.fragments.MlsCartsDialogFragment
import com.aldevex.fragments.MyContactsFragment
import com.aldevex.login.crypto.MlsCredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Fingerprint unlock of the MLS login: taken at the MLS login on a device with a fingerprint, asked for once the MLS session has run out. */
@RunWith(RobolectricTestRunner::class)
class MlsFingerprintTest {
    /**
     * Set in the test before shown() or listed() is called.
     */
    private lateinit var map: MapActivity

    private fun shown(tag: String): Fragment? = map.supportFragmentManager.findFragmentByTag(tag)

    /**
     * The `!!` throws if no fragment has the tag, so this is only used once the fragment is
     * expected to be attached.
     */
    private fun listed(tag: String) = AgentTools.hasRows(shown(tag)!!)

    @Test
    fun theFingerprintIsTakenAtTheMlsLoginThenAskedOnceNotRecognised() {
        // Shadow.extract returns Robolectric's shadow of the system FingerprintManager. Its
        // setters decide what the app sees when it asks about the sensor.
        val sensor: ShadowFingerprintManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        sensor.setHasEnrolledFingerprints(true)
        StandInServer.start()
        AgentTools.useAgentBrand()
        map = AgentTools.launchSignedIn()
        AgentTools.tapContactMenu(map, R.id.menuMlsCartsButton)
        AgentTools.mlsLogin(map)
        AppStart.runMainLooperUntil { listed(MlsCartsDialogFragment.TAG) }
        // The credential store holds a fingerprint only after the MLS login completes and the
        // carts list has rows.
        assertTrue(MlsCredentialStore.hasSavedFingerPrint())

        // a week on, the MLS session has run out: My Contacts asks for the fingerprint
        BaseApplication.sharedPrefs.edit().putLong("mlsCredentialsLastLogin", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit()
        // The stored last login is now 8 × 86,400,000 = 691,200,000 ms ago, so this tap starts
        // from an expired MLS session.
        AgentTools.tapContactMenu(map, R.id.menuMyContactsButton)
        AppStart.runMainLooperUntil { shown(FingerPrintAuthFragment.TAG) != null }
        val finger = shown(FingerPrintAuthFragment.TAG)!!
        // The shadow reports a failed scan to the prompt, which shows the retry message in its
        // text1 view.
        sensor.authenticationFails()
        assertEquals("Fingerprint not recognized. Please try again.", AgentTools.find<TextView>(finger, android.R.id.text1).text.toString())
        sensor.authenticationSucceeds()
        AppStart.runMainLooperUntil { listed(MyContactsFragment.TAG) }
        // Advancing the looper clock by a second runs the work posted with a delay; plain idle()
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // it closes shortly after
        assertNull(shown(FingerPrintAuthFragment.TAG))
    }
}
