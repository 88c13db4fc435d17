/*
 * Reports whether any internet-capable network is available, both on request and as change events
 * sent to a listener. Construction registers a callback for networks with internet capability.
 * Each available or lost event recomputes the overall state across all networks and passes the
 * result to the listener. shutdown unregisters the callback.
 */
package app.net

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

internal class ConnectivityMonitor(
    private val connectivityManager: ConnectivityManager,
    private val listener: NetworkMonitor.Listener
) : NetworkMonitor {

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = dispatchNetworkChange(network, true)

        override fun onLost(network: Network) = dispatchNetworkChange(network, false)
    }

    init {
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            networkCallback
        )
    }

    private fun dispatchNetworkChange(changedNetwork: Network, isConnected: Boolean) {
        onNetworkChanged(
            changedNetwork,
            isConnected
        )
    }

    /**
     * A network whose capabilities come back null counts as not connected.
     */
    private fun Network.hasInternetCapability() =
        connectivityManager.getNetworkCapabilities(this)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    // The changed network counts by the reported state, all others by their capabilities.
    private fun onNetworkChanged(
        changedNetwork: Network,
        isConnected: Boolean
    ) = listener.onConnectivityChange(
        connectivityManager.allNetworks.any {
            when (it) {
                changedNetwork -> isConnected
                else -> it.hasInternetCapability()
            }
        }
    )

    /**
     * Unlike event handling, this ignores events and reads the current capabilities of every
     * network.
     */
    override fun isConnected() = connectivityManager.allNetworks.any { it.hasInternetCapability() }

    override fun shutdown() = connectivityManager.unregisterNetworkCallback(networkCallback)
}
