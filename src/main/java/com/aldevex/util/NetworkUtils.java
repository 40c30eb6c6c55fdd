/*
 * Static helpers: one reports whether the active network is connected, read through the
 * application's connectivity service; the other shows a message in a plain dialog whose OK button
 * only closes it.
 */
package com.aldevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldevex.BaseApplication;

/**
 * Network state and network error messages.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BaseApplication.getSystemServiceByName(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager or no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Shows a network error message in a dialog.
     */
    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
