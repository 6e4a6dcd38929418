package app.network

/**
 * Maps whether the active network is connected to the [NetworkMonitor.NetworkState] it reports.
 */
object NetworkstateMapper {
    fun mapState(connected: Boolean) =
        if (connected) NetworkMonitor.NetworkState.REACHABLE else NetworkMonitor.NetworkState.NOT_REACHABLE
}
