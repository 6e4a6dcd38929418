/*
 * Shows a non-cancelable loading dialog with a transparent background, a message and a spinning
 * indicator. The companion keeps one weakly held dialog per context hash code. obtain reuses the
 * live dialog or creates and registers a new one, and show and dismiss both go through it. The
 * instance dismiss drops the entry, so the next obtain builds a fresh dialog.
 */
package app.approve

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.Window
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.wang.avi.AVLoadingIndicatorView
import app.setup.ViewIds
import java.lang.ref.WeakReference

class LoadingDialog(context: Context) : Dialog(context) {

    /**
     * Registry key, set only by obtain; it stays null for dialogs built directly, whose dismiss
     * then leaves the registry alone.
     */
    private var contextKey: Int? = null

    /**
     * Kept so that a message set before onCreate is applied once the layout exists; until then the
     * safe-call lookup in setMessage finds nothing.
     */
    private var message: String = ""

    override fun dismiss() {
        super.dismiss()

        contextKey?.let(windowRefs::remove)
    }

    /**
     * Changes the loading message.
     *
     * @param value The new loading message.
     */
    fun setMessage(value: String) {
        message = value
        findViewById<TextView>(ViewIds.loadingText)?.text = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(R.layout.dialog_loading)
        findViewById<TextView>(ViewIds.loadingText)!!.text = message
        findViewById<AVLoadingIndicatorView>(ViewIds.loadingIndicator)!!.show()
    }

    companion object {

        private val windowRefs = SparseArray<WeakReference<LoadingDialog>>()

        /**
         * Displays a loading dialog.
         *
         * @param context The activity's context.
         */
        fun show(context: Context) {
            obtain(context).show()
        }

        /**
         * Hides an existing dialog if it is active.
         *
         * @param context The activity's context.
         */
        fun dismiss(context: Context) {
            windowRefs[context.hashCode()]?.get()?.dismiss()
        }

        fun obtain(context: Context): LoadingDialog {
            val hashCode = context.hashCode()

            return (windowRefs[hashCode]?.get() ?: LoadingDialog(context).apply {
                contextKey = hashCode
                windowRefs.put(hashCode, WeakReference(this))
            })
        }
    }
}
