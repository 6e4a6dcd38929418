package app.network

/**
 * An observer of [NetworkMonitor]: told the network's state on each connectivity broadcast.
 */
interface NetworkListener {
    fun onNetworkStateChanged(state: NetworkMonitor.NetworkState)
}
