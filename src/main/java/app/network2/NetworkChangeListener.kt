package app.network2

import android.content.Context
import android.content.Intent

/**
 * Told by [ConnectivityReceiver] of each connectivity-change broadcast it receives.
 */
interface NetworkChangeListener {
    fun onReceive(context: Context, intent: Intent?)
}
