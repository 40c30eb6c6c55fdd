/*
 * Reads the preference when the LiveData becomes active and listens for changes only while it has
 * active observers; the typed extension functions supply the reader with its default value.
 */
package dev.jaldalix.ktx

import android.content.SharedPreferences
import androidx.lifecycle.LiveData

/**
 * A [LiveData] holding the value of one shared preference, updated whenever that preference changes.
 */
class SharedPreferenceLiveData<T>(
    private val prefs: SharedPreferences,
    private val key: String,
    private val read: SharedPreferences.(String) -> T
) : LiveData<T>() {

    /**
     * Kept in a field because SharedPreferences holds change listeners weakly; changes to other
     * keys are ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) value = prefs.read(key)
    }

    override fun onActive() {
        // Reread on activation because no listener ran while inactive, so changes made then would
        // otherwise be missed.
        value = prefs.read(key)
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onInactive() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}

fun SharedPreferences.booleanLiveData(key: String, defValue: Boolean) =
    SharedPreferenceLiveData(this, key) { getBoolean(it, defValue) }

fun SharedPreferences.intLiveData(key: String, defValue: Int) =
    SharedPreferenceLiveData(this, key) { getInt(it, defValue) }

fun SharedPreferences.longLiveData(key: String, defValue: Long) =
    SharedPreferenceLiveData(this, key) { getLong(it, defValue) }

fun SharedPreferences.stringLiveData(key: String, defValue: String?) =
    SharedPreferenceLiveData(this, key) { getString(it, defValue) }
