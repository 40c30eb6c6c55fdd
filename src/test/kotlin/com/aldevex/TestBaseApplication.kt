package com.aldevex

import android.Manifest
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
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this)
        PicassoProvider().attachInfo(this, null)
        (Analytics::class.java.getDeclaredField("INSTANCES").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        super.onCreate()
    }
}
