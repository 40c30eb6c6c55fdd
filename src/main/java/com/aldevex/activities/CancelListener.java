/*
 * Dialog button handler that finishes the listing details activity held by the given load
 * callback, abandoning the load.
 */
package com.aldevex.activities;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final LoadCallback loadCallback;

    CancelListener(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loadCallback.activity.finish();
    }
}
