package com.aldevex.util;

import android.util.Base64;

/**
 * Base64 without line breaks (HTTP Basic credentials).
 */
public final class Base64Util {

    private Base64Util() {
    }

    public static String encode(byte[] data) {
        // NO_WRAP matters: Android's DEFAULT flag breaks lines every 76 characters, which would
        // split a header value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
