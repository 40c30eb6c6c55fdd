package com.aldevex

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Play Store's install referrer names an agent: the app's first start brands the app to that agent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = InstallReferrerTest.PlayStoreInstall::class)
class InstallReferrerTest {

    /**
     * The host's part: an install from the Play Store through an agent's link. The Play Store (com.android.vending)
     * holds the referrer of the install and hands it to the app through its install-referrer service.
     */
    class PlayStoreInstall : TestBaseApplication() {
        /**
         * The store must be reachable before super.onCreate(), because the referrer is read while
         * the app starts.
         */
        override fun onCreate() {
            val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
            val packages = shadowOf(packageManager)
            // With the store's package installed, its referrer service can be found.
            packages.installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 82000000 })
            packages.addServiceIfNotPresent(store)
            packages.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
            // Binding to the store's referrer action with its component returns the stub below.
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store), store,
                object : IGetInstallReferrerService.Stub() {
                    override fun c(request: Bundle) = Bundle().apply {   // the library's AIDL method (getInstallReferrer), named c in its jar
                        // The referrer is a query string. The agent's first and last name come
                        // back joined by one space, and the cell phone comes back as written.
                        putString("install_referrer", "utm_source=agent&agent[agent_id]=102&agent[first_name]=Marcus&agent[last_name]=Bell&agent[cell_phone]=(612) 555-0178")
                        putLong("referrer_click_timestamp_seconds", 1)
                        putLong("install_begin_timestamp_seconds", 2)
                    }
                })
            super.onCreate()
        }
    }

    @Test
    fun theReferrersAgentBrandsTheAppAtFirstStart() {
        StandInServer.start()
        // Idling lets the referrer work posted during the start finish before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = BaseApplication.sharedPrefs
        assertEquals("102", prefs.getString("agentId", null))
        assertEquals("Marcus Bell", prefs.getString("agentName", null))
        assertEquals("(612) 555-0178", prefs.getString("agentPhoneNumber", null))
        assertTrue(prefs.getBoolean("agentIsAppBranded", false))
        // Confirms that the configured application was the one started.
        assertTrue(RuntimeEnvironment.getApplication() is PlayStoreInstall)
    }
}
