package com.aldevex

import android.Manifest
import com.google.firebase.FirebaseApp
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, which Robolectric picks by name for the manifest's BaseApplication: what Android gives an
 * installed app before it starts (the manifest's normal permissions, the device keystore, the manifest's providers, which
 * Android creates before the application: Firebase's default app), then the app's own start.
 */
class TestBaseApplication : BaseApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
