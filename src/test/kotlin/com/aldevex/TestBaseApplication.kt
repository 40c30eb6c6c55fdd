package com.aldevex

import android.Manifest
import android.content.pm.ProviderInfo
import android.os.Looper
import com.aldevex.analytics.HsAnalytics
import com.google.firebase.FirebaseApp
import com.squareup.picasso.PicassoProvider
import com.segment.analytics.Analytics
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which Robolectric picks by name for the manifest's BaseApplication: what Android gives an
 * installed app before it starts (the manifest's normal permissions, the device keystore, the manifest's providers, which
 * Android creates before the application: Firebase's default app and Picasso's context, and a fresh process: Firebase's and Segment's registries
 * of apps and clients are per process, and Robolectric runs every test's application in one), then the app's own start.
 */
open class TestBaseApplication : BaseApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // initializeApp throws if a default app already exists, and one from an earlier test's
        // application is still registered in this process.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        PicassoProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.com.squareup.picasso" })
        (Analytics::class.java.getDeclaredField("INSTANCES").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        super.onCreate()
        // Segment sets its integrations up on the main thread once its settings fetch ends on its own thread; on a device
        // that is long before the first screen's events reach them (it throws on an event that comes first)
        val segment = HsAnalytics::class.java.getDeclaredField("segment").apply { isAccessible = true }.get(hsAnalytics)
        val integrations = Analytics::class.java.getDeclaredField("integrations").apply { isAccessible = true }
        val started = System.currentTimeMillis()
        // Waits at most 10 seconds. Each pass runs what Segment posted to the main looper; on a
        // timeout the start goes on without integrations.
        while (integrations.get(segment) == null && System.currentTimeMillis() - started < 10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
