/*
 * Builds the app-wide encrypted SharedPreferences on the first read of sharedPrefs. Entries still
 * in the plain APP_PREFS file or the default preferences are copied into it, and those sources are
 * then cleared. Each source is migrated only while it still has entries.
 */
package com.aldevex

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.aldevex.util.prefs.clear
import com.aldevex.util.prefs.copyTo

internal object BaseApplicationCompanionSharedPrefsClosure2 : Function0<SharedPreferences>{
    override fun invoke(): SharedPreferences{
        val nonEncryptedAppPreferences =
            BaseApplication.app.getSharedPreferences("APP_PREFS", 0)
        val nonEncryptedDefaultPreferences =
            PreferenceManager.getDefaultSharedPreferences(BaseApplication.app)
        // The encrypted store is created before either migration, so both copies write into the
        // same instance that is returned.
        val encryptedPreferences = BaseApplication.createEncryptedPreferences()

        //For any keys that may still be stored in the old insecure location then move them to the new encrypted location
        if (nonEncryptedAppPreferences.all.isNotEmpty()){
            nonEncryptedAppPreferences.copyTo(encryptedPreferences)
            nonEncryptedAppPreferences.clear()
        }
        if (nonEncryptedDefaultPreferences.all.isNotEmpty()){
            nonEncryptedDefaultPreferences.copyTo(encryptedPreferences)
            nonEncryptedDefaultPreferences.clear()
        }
        return encryptedPreferences
    }
}
