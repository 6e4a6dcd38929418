package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.setup.AppContextHolder

object ClipboardHelper {
    private val clipboard: ClipboardManager
        get() = AppContextHolder.appContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    fun copyToClipboard(label: String, text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** The text of the first clip item, or null when the clipboard holds none. */
    fun readClipboard(): String? =
        clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
}
