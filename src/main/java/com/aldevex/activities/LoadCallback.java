/*
 * Receives the outcome of a listing details fetch for one activity and URL. A failure opens a
 * Retry/Cancel dialog whose listeners read this callback's activity and url; a result builds the
 * details model and fills the activity.
 */
package com.aldevex.activities;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.aldevex.listingdetails.ListingDetailsFactory;
import com.aldevex.listingdetails.tasks.RetryingFetchTask;

class LoadCallback implements RetryingFetchTask.FetchCallback {
    final ListingDetailsActivity activity;
    final String url;

    LoadCallback(ListingDetailsActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onFailure(Exception error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error")
            .setMessage("There was an issue trying to load the property data. Try again?")
                .setPositiveButton(
                        "Retry",
                        new RetryListener(this))
                .setNegativeButton(
                        "Cancel",
                        new CancelListener(this));

        AlertDialog d = builder.create();
        d.show();
    }

    @Override
    public void onResult(JsonElement rootNode) {
        // Details are built from the JSON together with the activity's annotation, stored on the
        // activity, then rendered; restoredFromState is set only afterwards.
        activity.listingDetails = ListingDetailsFactory.createDetails(rootNode, activity.annotation);
        activity.populateDetails(activity.listingDetails, true);
        activity.restoredFromState = true;
    }
}
