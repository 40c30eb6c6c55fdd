/*
 * Converts loosely typed values from org.json objects into booleans, dates, numbers and strings.
 * Null and JSONObject.NULL give an empty result (false, 0 or null). Bad input never throws and
 * falls back to that same empty result. toInt sends strings through parseIntLoose, which strips
 * formatting before parsing.
 */
package com.aldevex.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class JsonValues {
    /**
     * Numbers count as true when their int value is non-zero, so 0.5 truncates to 0 and gives
     * false. Other values must parse as an integer, so the string "true" fails to parse and gives
     * false.
     */
    public static boolean toBoolean(Object obj) {
        boolean r = false;
        if (obj != JSONObject.NULL && obj != null) {
            if (obj instanceof Number) {
                r = ((Number) obj).intValue() != 0;
            } else if (obj instanceof Boolean) {
                r = (Boolean) obj;
            } else {
                try {
                    int n = Integer.parseInt(obj.toString());
                    r = n != 0;
                } catch (NumberFormatException e) {
                }
            }
        }
        return r;
    }

    /**
     * Only the yyyy-MM-dd form is accepted; JSONObject.NULL and other unparseable text give null,
     * and parse reads from the start without needing to consume the whole string.
     */
    public static Date toDate(Object obj) {
        if (obj == null) return null;
        else if (obj instanceof Date) return (Date) obj;
        else {
            Date r = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                r = dateFormat.parse(obj.toString());
            } catch (ParseException e) { }
            return r;
        }
    }

    public static double toDouble(Object o) {
        double r;
        if (o == null || o == JSONObject.NULL) {
            r = 0;
        } else if (o instanceof Number) {
            r = ((Number) o).doubleValue();
        } else {
            try {
                r = Double.parseDouble(o.toString());
            } catch (NumberFormatException e) {
                r = 0d;
            }
        }
        return r;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3; a Boolean or any other type gives 0.
     */
    public static int toInt(Object o) {
        int r;
        if (o == null || o == JSONObject.NULL) {
            r = 0;
        } else if (o instanceof Number) {
            r = ((Number) o).intValue();
        } else if (o instanceof String) {
            r = parseIntLoose((String) o);
        } else {
            r = 0;
        }
        return r;
    }

    public static String toNonEmptyString(Object o) {
        if (o == null || o == JSONObject.NULL) return null;

        String s = o.toString();
        return s.equals("") ? null : s;
    }
    /**
     * Keeps only digits, plus dots when a dot is present: "$1,234" gives 1234 and "$1,234.56"
     * truncates to 1234. The minus sign is stripped, so "-5" gives 5. An empty result, several
     * dots or an integer beyond int range gives 0.
     */
    public static int parseIntLoose(String s) {
        int r;
        if (s == null || s.length() == 0)
            r = 0;
        else {
            boolean hasDecimalPoint = s.contains(".");
            s = s.replaceAll(hasDecimalPoint ? "[^0-9.]+" : "[^0-9]+", "");
            try {
                if (hasDecimalPoint) r = (int) Double.parseDouble(s);
                else r = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                r = 0;
            }
        }
        return r;
    }

    public static String formatCurrency(int integer) {
        return "$" + NumberFormat.getIntegerInstance().format(integer);
    }
}
