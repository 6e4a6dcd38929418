/*
 * Passes each connectivity broadcast straight to the listener; the shared `intentFilter` is what
 * callers register this receiver with.
 */
package app.network2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ConnectivityReceiver(private val listener: NetworkChangeListener) : BroadcastReceiver() {
    companion object {
        private val connectivityFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")

        val intentFilter get() = connectivityFilter;
    }

    override fun onReceive(context: Context, intent: Intent) {
        listener.onReceive(context, intent)
    }
}
