/*
 * Stand-in for the NativeX monetization SDK (an ad service, discontinued and served by no registry).
 * It holds only what the app calls; there is no ad network here, so a session is never created.
 */
package com.nativex.monetization;

import android.content.Context;

public final class MonetizationManager {

    /** Told whether the session could be created. */
    public interface SessionListener {
        void onSessionCreated(boolean success);
    }

    private MonetizationManager() {
    }

    public static void createSession(Context context, String appId, SessionListener listener) {
        if (listener != null) {
            listener.onSessionCreated(false);
        }
    }
}
