/*
 * Dialog button handler that restarts the listing details fetch on the callback's activity,
 * reusing the URL of the failed fetch.
 */
package com.aldevex.activities;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener {
    final LoadCallback loadCallback;

    RetryListener(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loadCallback.activity.loadListingDetails(loadCallback.url);
    }
}
