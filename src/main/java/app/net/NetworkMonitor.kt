package app.net

/**
 * Watches whether any network with internet is up (ConnectivityMonitor); the listener hears each change.
 */
internal interface NetworkMonitor {
    fun isConnected(): Boolean

    fun shutdown()

    fun interface Listener {
        fun onConnectivityChange(isOnline: Boolean)
    }
}
