/*
 * Injects a connection-status live data and a network service into a NetworkViewModel by assigning
 * its fields directly, so those fields must be reachable from this package.
 */
package com.aldevex.viewmodel;

import com.aldevex.db.network.NetworkService;
import com.aldevex.livedata.ConnectionStatusLD;

public final class ViewModelBinder
{
    public static void setConnectionStatus(NetworkViewModel viewModel, ConnectionStatusLD connectionStatus)
    {
        viewModel.connectionStatus = connectionStatus;
    }

    public static void setNetworkService(NetworkViewModel viewModel, NetworkService networkService)
    {
        viewModel.networkService = networkService;
    }
}
