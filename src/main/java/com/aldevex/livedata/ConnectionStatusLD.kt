/*
 * Exposes network connectivity as LiveData: while it has active observers it listens for cellular
 * or Wi-Fi networks through one shared ConnectivityManager callback, and each callback event posts
 * a ConnectionStatus.
 */
package com.aldevex.livedata

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

class ConnectionStatusLD internal constructor(
    val context: Context?
) : LiveData<ConnectionStatusLD.ConnectionStatus?>() {
    /**
     * Equality and hash depend only on the connected flag, so statuses with the same flag are
     * equal and hash to 1 or 0.
     */
    class ConnectionStatus(private val connected: Boolean) {
        override fun hashCode(): Int {
            return if (connected) 1 else 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConnectionStatus) return false
            if (connected != other.connected) return false
            return true
        }

        override fun toString(): String {
            return "ConnectionStatus(connected=$connected)"
        }
    }

    /**
     * Listing two transport types makes the request match networks that use either one.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()

    override fun onActive() {
        super.onActive()
        getConnectivityManager()
            ?.registerNetworkCallback(
                networkRequest,
                networkCallback
            )
    }

    /**
     * Removes the same callback object that onActive registered; a null manager skips both calls.
     */
    override fun onInactive() {
        super.onInactive()
        getConnectivityManager()
            ?.unregisterNetworkCallback(networkCallback)
    }

    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // postValue lets this run on the callback's thread, which need not be the main thread.
            postValue(ConnectionStatus(
                true
            ))
        }

        override fun onUnavailable() {
            super.onUnavailable()
            postValue(ConnectionStatus(
                false
            ))
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            postValue(ConnectionStatus(
                false
            ))
        }
    }

    /**
     * Resolved at most once; a null context or another service type yields null, so no callback is
     * registered.
     */
    private val connectivityManagerLazy: Lazy<ConnectivityManager?> =
        lazy<ConnectivityManager?> { context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager }

    private fun getConnectivityManager() =
        connectivityManagerLazy.value
}
