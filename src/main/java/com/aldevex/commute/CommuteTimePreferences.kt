/*
 * Stores commute times as Gson JSON in the application's shared preferences, one key per position,
 * formed as "CT_" plus the position. One lazily created instance serves all callers. Its public
 * methods are synchronized on that instance. Reading may also write: load gives an id-less entry a
 * new UUID and saves it back.
 */
package com.aldevex.commute

import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.aldevex.BaseApplication
import com.aldevex.commute.models.CommuteTime
import java.util.UUID
import timber.log.Timber

class CommuteTimePreferences private constructor() {
    private val prefs: SharedPreferences = BaseApplication.sharedPrefs

    @get:Synchronized
    val count: Int
        get() {
            // Returns one more than the highest occupied slot among 0 to 2, so gaps still count.
            // If only CT_2 exists, the result is 3.
            for (index in 3 downTo 1) {
                if (prefs.contains(keyFor(index - 1))) {
                    return index
                }
            }
            return 0
        }

    @Synchronized
    fun getAll(): List<CommuteTime> {
        val result = ArrayList<CommuteTime>()
        val count = count
        for (index in 0 until count) {
            val time: CommuteTime? = load(index)
            // Slots that are missing or fail to parse are skipped, so the list can be shorter than
            // count.
            if (time != null) {
                result.add(time)
            }
        }

        return result
    }

    @Synchronized
    fun load(index: Int): CommuteTime? {
        val json = prefs.getString(keyFor(index), null)
        try {
            json?.let {
                val time = Gson().fromJson(json, CommuteTime::class.java)

                time?.let {
                    // Persisting the generated id keeps it stable on later loads.
                    if (time.id == null) {
                        time.id = UUID.randomUUID()
                        save(time)
                    }
                    return time
                }
            }
        } catch (ex: Exception) {
            // Parse failures are logged and reported as absent, returning null.
            Timber.e(ex)
        }

        return null
    }

    @Synchronized
    private fun remove(index: Int) {
        val editor = prefs.edit()
        editor.remove(keyFor(index))
        editor.apply()
    }

    @Synchronized
    fun replaceAll(commuteTimes: List<CommuteTime>) {
        val count = count

        // Clears the slots counted before writing. Each entry is then stored under its own
        // position, not its list order, so a later entry with the same position overwrites an
        // earlier one.
        for (index in 0 until count) {
            remove(index)
        }

        for (commuteTime in commuteTimes) {
            save(commuteTime)
        }
    }

    @Synchronized
    fun save(commuteTime: CommuteTime) {
        val editor = prefs.edit()
        // apply() commits asynchronously, so the write does not block the caller.
        editor.putString(keyFor(commuteTime.position), Gson().toJson(commuteTime))
        editor.apply()
    }

    private fun keyFor(index: Int): String {
        return "CT_$index"
    }

    companion object {
        val instance: CommuteTimePreferences by lazy { CommuteTimePreferences() }
    }
}
