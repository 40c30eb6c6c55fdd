package com.aldevex.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The device's HTTP proxy (system properties http.proxyHost / http.proxyPort). When one is set,
 * connections are opened through it and certificate transparency is not checked, since the proxy
 * presents its own certificates.
 */
public final class ProxySettings {

    private ProxySettings() {
    }

    public static boolean isEnabled() {
        // An unset or empty http.proxyHost means no proxy.
        return !TextUtils.isEmpty(getHost());
    }

    public static String getHost() {
        return System.getProperty("http.proxyHost");
    }

    public static int getPort() {
        String port = System.getProperty("http.proxyPort");
        try {
            // A missing or unparseable port falls back to 8080, e.g. "abc" gives 8080.
            return TextUtils.isEmpty(port) ? 8080 : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return 8080;
        }
    }

    public static String describe() {
        return getHost() + ":" + getPort();
    }

    /** Gives a content view the background of the activity's window (MapLegendFragment's container). */
    public static void applyStyle(Activity activity, View view) {
        if (activity != null && view != null) {
            TypedValue background = new TypedValue();
            // With resolveRefs true, a color reference resolves to the color itself. If the theme
            // lacks colorBackground, the view keeps its background.
            if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)) {
                view.setBackgroundColor(background.data);
            }
        }
    }

    public static SSLSocketFactory getSslSocketFactory() {
        // This is the platform's default factory, whether or not a proxy is set.
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
