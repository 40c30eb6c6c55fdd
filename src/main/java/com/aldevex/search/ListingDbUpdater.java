/*
 * Runs the background refresh of the listings database and relays its events to one optional outer
 * listener. startUpdate either reports success at once when the brand's bypass flag is on, or
 * starts a PropertyDbUpdateWebService on the thread-pool executor with this object as its
 * listener, so each service callback passes through the overrides here first. A status change
 * stores the time that isDbUpdateNeeded reads, and a validation error can delete the database and
 * start over.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldevex.BaseApplication;
import com.aldevex.StringIds;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.PropertyDatabaseValidationException;
import com.aldevex.http.DbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;

import logging.core.Logger;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ListingDbUpdater implements DbUpdateListener {
    private static final long UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);

    private PropertyDbUpdateWebService webService;
    private GeocodeCache propertyDb;

    /**
     * Every forwarding method checks this for null, so events are dropped when no listener is set.
     */
    private DbUpdateListener listener;
    /**
     * Once true, validation errors restart the update only while the primary database is loaded,
     * and those restarts force a rebuild.
     */
    private boolean restartAttempted = false;

    public ListingDbUpdater() {
        this.propertyDb = BaseApplication.getPropertyDatabase();
    }

    /**
     * Checks if the update interval has passed since the last listings database update,
     * or since the app's last install/update time.
     * @return true if an update is needed, false otherwise
     */
    public static boolean isDbUpdateNeeded() {
        PackageInfo pkgInfo = BaseApplication.getPackageInfo();
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        // With no stored time, the default of fifteen minutes after the epoch is read, so a first
        // run reports that an update is needed.
        long lastDbUpdate = prefs.getLong("lastListingDbUpdate", UPDATE_INTERVAL_MS);

        return (lastDbUpdate < System.currentTimeMillis() - UPDATE_INTERVAL_MS) ||
                (pkgInfo != null && pkgInfo.lastUpdateTime < System.currentTimeMillis() - UPDATE_INTERVAL_MS);
    }

    private static boolean isStorageLow() {
        boolean lowStorage = true;

        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (statFs.getAvailableBytes() >= 100000)
                lowStorage = false;
        } else {
            // Before API 18 the cast to long keeps block size times block count from overflowing
            // int.
            if ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() >= 100000)
                lowStorage = false;
        }

        return lowStorage;
    }

    private void saveLastUpdateTime() {
        SharedPreferences prefs = BaseApplication.getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("lastListingDbUpdate", System.currentTimeMillis());
        ed.apply();
    }

    @Override
    public void onStatusChanged(PropertyDbUpdateWebService.UpdateStatus status) {
        Logger.info("onPropertyUpdateComplete");

        // The time is stored for every status, not only success.
        saveLastUpdateTime();

        if (listener != null) {
            listener.onStatusChanged(status);
        }
    }

    @Override
    public void onStarted() {
        Logger.info("onPropertyUpdateCancelled");

        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onProgress(String message, double progress) {
        if (listener != null) {
            listener.onProgress(message, progress);
        }
    }

    @Override
    public void onError(Exception e) {
        Resources res = BaseApplication.getAppResources();

        if (e instanceof PropertyDatabaseValidationException && (!restartAttempted || propertyDb.isPrimaryLoaded())) {
            Logger.info("Restarting database update because of failure!");

            try {
                propertyDb.close();
                propertyDb.deleteDatabase();

                // Force a rebuild only if a restart was already attempted while the primary database is loaded
                propertyDb.setForceRebuild(restartAttempted && propertyDb.isPrimaryLoaded());

                onProgress(res.getString(StringIds.dbRestartMessage), 0.0f);
                startUpdate();

                // Set only after startUpdate returns; if close or delete throws, the next
                // validation error is again treated as the first.
                restartAttempted = true;
            } catch (IOException ee) {
                Logger.error("Error restarting property database update", ee);
            }

        } else if (listener != null) {
            String error;

            // An IOException while fewer than 100000 bytes are free becomes the low-storage
            // message; everything else gets the generic one, and the original exception is not
            // passed on.
            if (e instanceof IOException && isStorageLow()) {
                error = res.getString(StringIds.storageLowMessage);
            } else {
                error = res.getString(StringIds.dbUpdateErrorMessage);
            }

            listener.onError(new Exception(error));
        }
    }

    public void setListener(DbUpdateListener listener) {
        this.listener = listener;
    }

    public void startUpdate() {
        // The bypass reports straight to the outer listener and skips onStatusChanged here, so no
        // update time is saved.
        if (BrandConfig.getInstance().getBoolean("mraEnableMobileDbBypass")) {
            if (listener != null) {
                listener.onStatusChanged(PropertyDbUpdateWebService.UpdateStatus.SUCCESS);
            }

        } else {
            // A new service is created per call, since an AsyncTask instance can execute only
            // once.
            webService = new PropertyDbUpdateWebService(BaseApplication.getApp(), propertyDb);
            webService.setListener(this);
            webService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
