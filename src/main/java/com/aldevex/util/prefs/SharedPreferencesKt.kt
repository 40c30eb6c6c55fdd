/*
 * Adds helpers on SharedPreferences for copying all entries, clearing, writing a value of any
 * supported type, and applying an editor while logging a ConcurrentModificationException.
 */
@file:JvmName("SharedPreferencesKt")

package com.aldevex.util.prefs

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.ConcurrentModificationException
import timber.log.Timber

fun SharedPreferences.copyTo(dest: SharedPreferences) {
    // Each entry goes through set, so every key gets its own edit, and types set does not handle
    // are logged and skipped.
    this.all.forEach { (key, value) ->
        dest.set(key, value)
    }
}

fun SharedPreferences.clear(): Unit = edit { clear() }

// Applies the edits, logging a ConcurrentModificationException instead of throwing it
fun SharedPreferences.Editor.applySafely() = try {
    this.apply()
} catch (e: ConcurrentModificationException) {
    Timber.e(e)
}

fun SharedPreferences.set(key: String, obj: Any?) {
    when (obj) {
        // Null and String share this branch because the cast to String? accepts both.
        null, is String -> edit { putString(key, obj as String?) }
        is Int -> edit { putInt(key, obj) }
        is Boolean -> edit { putBoolean(key, obj) }
        is Float -> edit { putFloat(key, obj) }
        is Long -> edit { putLong(key, obj) }
        else -> Timber.e("Unsupported Type: $obj")
    }
}
