package com.aldevex.activities;

import com.aldevex.db.network.NetworkService;

/**
 * Assigns the network service to a MapActivity.
 */
public final class MapActivityNetworkBinder {
    public static void setNetworkService(MapActivity map, NetworkService ns) {
        // Overwrites any earlier service, and a null ns is stored unchecked.
        map.networkService = ns;
    }
}
