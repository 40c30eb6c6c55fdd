/*
 * Runs the listing database refresh as background work and reports its outcome on the event bus.
 * enqueue() schedules a job; onHandleWork calls runUpdate, which does nothing unless the brand
 * config has a geocode update URL. When that URL is set, it opens the property database, then
 * starts a ListingDbUpdater with this service as its listener, if one is needed. The updater's
 * callbacks become IdDistanceEvent posts for progress and status changes, and a sticky ErrorEvent
 * for failures.
 */
package com.aldevex;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.ErrorEvent;
import com.aldevex.events.EventBusHelper;
import com.aldevex.events.IdDistanceEvent;
import com.aldevex.http.DbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.search.ListingDbUpdater;

import java.io.IOException;

/**
 * An {@link JobIntentService} subclass for handling updating properties in the background.
 */
public class PropertyDatabaseUpdateService extends JobIntentService implements DbUpdateListener {

    /**
     * Fixed job id; JobIntentService.enqueueWork expects the same id for every enqueue of this
     * class.
     */
    private static final int JOB_ID = 1001;

    /**
     * StartupService calls this after its own startup phase succeeds.
     */
    public static void enqueue(Context context) {
        JobIntentService.enqueueWork(context, PropertyDatabaseUpdateService.class, JOB_ID, new Intent(context, PropertyDatabaseUpdateService.class));
    }

    /**
     * Intentionally empty: the start of an update produces no event.
     */
    @Override
    public void onStarted() {

    }

    /**
     * The status value is ignored; every status change posts the same code 4 event.
     */
    @Override
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status) {
        // property updated
        EventBusHelper.postEvent(new IdDistanceEvent(4));
    }

    @Override
    public void onProgress(String text, double value) {
        // Progress is posted as a non-sticky code 3 event carrying the value, so only subscribers
        // that are active at the time receive it.
        EventBusHelper.postEvent(new IdDistanceEvent(3, value));
    }

    @Override
    public void onError(Exception ex) {
        // Sticky post, so a screen that subscribes after the failure still receives error id 5.
        EventBusHelper.postSticky(new ErrorEvent(5, "Property Update Error", ex.getMessage()));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        runUpdate();
    }

    /**
     * Check for any property updates.
     * @throws IOException
     */
    protected void updateProperties() throws IOException {
        // The original IOException is replaced with a user-facing message, which drops its
        // details.
        try {
            // Check property database for updates
            BaseApplication.getPropertyDatabase().open();
        } catch (IOException ex) {
            throw new IOException("There was a problem while trying to access the property data. Please try again later.");
        }
    }

    protected void runUpdate() {
        try {
            // A missing geocode URL skips both the database open and the listing update.
            String geocodeUrl = BrandConfig.getInstance().getString("mraGeocodeUpdateUrlBase");
            if (geocodeUrl != null) {
                // Check property database for updates
                updateProperties();
                // Update Listing Database
                if (ListingDbUpdater.isDbUpdateNeeded()) {
                    // The service registers itself as the listener, so the updater's callbacks
                    // arrive at the methods above.
                    ListingDbUpdater listingDbUpdater = new ListingDbUpdater();
                    listingDbUpdater.setListener(this);
                    listingDbUpdater.startUpdate();
                }
            }
        } catch (IOException ex) {
            // Failures are only printed here; nothing is posted to the event bus from this path.
            ex.printStackTrace();
        }
    }
}
