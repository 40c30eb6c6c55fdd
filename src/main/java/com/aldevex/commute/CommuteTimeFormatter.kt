/*
 * Turns 15-minute slot indexes into readable times and picks commute colors by index. Both time
 * formatters use the same mapping: a slot value v becomes (v + 24) * 15 minutes after midnight. So
 * 0 is 6:00 and each step adds a quarter hour.
 */
package com.aldevex.commute

import android.content.Context
import androidx.core.content.ContextCompat
import com.aldevex.ColorRes
import java.util.Locale

object CommuteTimeFormatter {

    @JvmStatic
    @JvmOverloads
    fun formatTimeOfDay(arrival: Int, byLine: Boolean = false): String {
        // Example: arrival 30 gives 54 * 15 = 810 minutes, which is hours 13 and minutes 30, so
        // the result is "1:30 PM".
        val x: Int = (arrival + 24) * 15 // each step is 15 minutes, 0 being 6:00 AM
        val hours: Int = x / 60

        // Hour 12 stays 12 and hours 13 and up are reduced modulo 12. Hours 0 to 11 count as
        // morning, so noon reads "12:00 PM".
        val formattedHours: Int = if (hours < 13) {
            hours
        } else {
            hours % 12
        }

        val minutes: Int = x % 60
        val morning = hours / 12 == 0

        // With byLine the AM/PM suffix moves to its own line, as in "1:30\nPM".
        return String.format(Locale.getDefault(), "%d:%02d %s", formattedHours, minutes, (if (byLine) "\n" else "") + (if (morning) "AM" else "PM"))
    }

    fun formatClock(value: Int): String {
        val x = (value + 24) * 15 // each step is 15 minutes, 0 being 06:00
        val hours = x / 60
        val minutes = x % 60
        // Uses a 24-hour clock with zero padding, so value 0 gives "06:00:00".
        return String.format(Locale.getDefault(), "%02d:%02d:00", hours, minutes)
    }

    @JvmStatic
    fun formatMinutes(minutes: Int): String {
        return String.format(Locale.getDefault(), "%d min", minutes)
    }

    fun getTextColor(context: Context, index: Int): Int {
        // Only indexes 0 and 1 have their own colors. Every other index, negatives included, gets
        // the default.
        return when (index) {
            0 -> ContextCompat.getColor(context, ColorRes.commuteText0)
            1 -> ContextCompat.getColor(context, ColorRes.commuteText1)
            else -> ContextCompat.getColor(context, ColorRes.commuteTextDefault)
        }
    }

    @JvmStatic
    fun getBackgroundColor(context: Context, index: Int): Int {
        return when (index) {
            0 -> ContextCompat.getColor(context, ColorRes.commuteBackground0)
            1 -> ContextCompat.getColor(context, ColorRes.commuteBackground1)
            else -> ContextCompat.getColor(context, ColorRes.commuteBackgroundDefault)
        }
    }
}
