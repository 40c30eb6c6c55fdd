package com.aldevex.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats message times.
 */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * @param pattern a SimpleDateFormat pattern, or null for "h:mm a" today and "MMM d, h:mm a" on other days
     */
    public static String format(Date date, String pattern) {
        // A null date gives "" instead of throwing.
        if (date == null) {
            return "";
        }
        if (pattern == null) {
            // isToday uses the device's time zone.
            pattern = DateUtils.isToday(date.getTime()) ? "h:mm a" : "MMM d, h:mm a";
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // default locale sets month names and AM/PM.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
