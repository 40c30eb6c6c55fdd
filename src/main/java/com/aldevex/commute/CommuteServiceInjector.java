/*
 * Gives code outside the manager a way to set the manager's networkService field, which that
 * field's package-level access allows from here.
 */
package com.aldevex.commute;

import com.aldevex.db.network.NetworkService;

public final class CommuteServiceInjector {

    public static void injectNetworkService(CommuteTimeManager manager, NetworkService networkService) {
        manager.networkService = networkService;
    }
}
