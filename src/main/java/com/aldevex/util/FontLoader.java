package com.aldevex.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Loads (once) the typefaces kept in the app's assets/fonts folder.
 */
public final class FontLoader {
    /**
     * Guarded by the synchronized load.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    /**
     * @return the typeface assets/fonts/fontName, or null when there is no such font
     */
    public static synchronized Typeface load(Context context, String fontName) {
        // Null for a missing context or name.
        if (context == null || TextUtils.isEmpty(fontName)) {
            return null;
        }
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            try {
                // createFromAsset throws a RuntimeException for a missing or unreadable font.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                // Only loaded fonts are cached, so a failed name is tried again on the next call.
                cache.put(fontName, typeface);
            } catch (RuntimeException e) {
                Timber.e(e, "Could not load font %s", fontName);
            }
        }
        return typeface;
    }
}
