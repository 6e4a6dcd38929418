package app.settings

import android.widget.Toast
import app.setup.AppContextHolder

/**
 * Centralized helper for displaying transient toast notifications anywhere in the UI layer.
 * Posts toasts onto the UI thread of the current activity.
 */
object ToastHelper {
    fun getCurrentActivity() = AppContextHolder.getCurrentActivity()

    /**
     * Displays a toast by looking up the string resource id on the current activity.
     * Silently skips when no activity is available.
     */
    fun showStringResource(resId: Int) {
        val activity = getCurrentActivity()
        val message =
            activity?.getString(resId)
        // With no current activity the message is null and nothing is shown.
        if (message == null) return
        showMessage(message)
    }

    /**
     * Displays an immediate toast with the provided string on the main thread.
     * Empty strings are ignored and no toast is posted.
     */
    fun showMessage(message: String) {
        if (message.isEmpty()) return
        val activity = getCurrentActivity()
        // Without a current activity the toast is dropped.
        activity?.runOnUiThread {
            showToast(message)
        }
    }

    private fun showToast(message: String) {
        // The activity is looked up again when this runs, so it may differ from the one that
        // posted.
        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show()
    }
}
