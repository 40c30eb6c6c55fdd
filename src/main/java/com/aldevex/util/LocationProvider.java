/*
 * Reads the device's last known location without asking for updates. After checking that fine or
 * coarse location permission is granted, it asks every enabled provider for its last fix and keeps
 * the one with the newest timestamp. LocationEvent only wraps a location so it can be handed on.
 */
package com.aldevex.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.aldevex.exceptions.PermissionDeniedException;

/**
 * The device's location: the freshest location the GPS, network and passive providers know.
 */
public class LocationProvider {

    /**
     * Posted (or handed) to those waiting for the device's location.
     */
    public static class LocationEvent {
        private final Location location;

        public LocationEvent(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }
    }

    private final Context context;

    public LocationProvider(Context context) {
        // The application context is kept so a provider that outlives an activity does not hold on
        // to it.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the freshest known location, or null when no provider knows one yet
     * @throws PermissionDeniedException without a location permission
     */
    public Location getCurrentLocation() throws PermissionDeniedException {
        // Either permission is enough; only when both are missing is the exception thrown.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new PermissionDeniedException(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No location service is reported the same way as no known fix.
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers. Example: a GPS fix at time 1000 and
            // a network fix at 1500 give the network fix, whatever its accuracy.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            throw new PermissionDeniedException(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return best;
    }
}
