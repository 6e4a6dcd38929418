/*
 * Tracks device connectivity through a broadcast receiver and fans each change out to registered
 * listeners. The receiver is constructed with this monitor as its NetworkChangeListener. On every
 * onReceive call, the monitor queries the active network, maps the result to a NetworkState,
 * stores it and notifies each observer in the order they were added. register and unregister must
 * be called in pairs on the same context.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.network2.ConnectivityReceiver
import app.network2.NetworkChangeListener

class NetworkMonitor(
    private val context: Context
) : NetworkChangeListener {
    enum class NetworkState { REACHABLE, NOT_REACHABLE }

    /**
     * addObserver keeps this list free of duplicates, so each listener is notified once per
     * broadcast.
     */
    private var observers: MutableList<NetworkListener> = emptyList<NetworkListener>().toMutableList()
    private val receiver: BroadcastReceiver = ConnectivityReceiver(this)
    /**
     * Holds NOT_REACHABLE until the first broadcast arrives; getState recomputes the state live
     * rather than reading this field.
     */
    private var state = NetworkState.NOT_REACHABLE

    override fun onReceive(context: Context, intent: Intent?) {
        // The intent is not inspected; the state comes from whichever network is active when the
        // broadcast is handled.
        val simple = NetworkstateMapper.mapState(isNetworkConnected(context, intent))
        getState()
        setState(simple)
        // Observers are notified on every broadcast, even when the state has not changed.
        observers.forEach { v ->
            v.onNetworkStateChanged(simple)
        }
    }

    fun addObserver(observer: NetworkListener) {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun removeObserver(observer: NetworkListener) {
        observers.remove(observer)
    }

    fun getState(): NetworkState {
        return NetworkstateMapper.mapState(isNetworkConnected(context, null))
    }

    fun setState(value: NetworkState) {
        state = value
    }

    fun register() {
        context.registerReceiver(receiver, ConnectivityReceiver.intentFilter)
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not currently registered.
     */
    fun unregister() = context.unregisterReceiver(receiver)

    private fun getActiveNetworkInfo(c: Context): NetworkInfo? {
        val connectivityManager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    private fun isNetworkConnected(context: Context, intent: Intent?): Boolean {
        val activeNetwork: NetworkInfo? = getActiveNetworkInfo(context)
        // A null active network counts as not connected.
        return activeNetwork?.isConnected ?: false
    }
}
