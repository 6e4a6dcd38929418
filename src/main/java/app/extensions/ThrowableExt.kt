/*
 * Turns errors into user text and shows it. Network errors map to the offline message. HTTP errors
 * are rewrapped with the message from their JSON error body. Any other message is stripped of
 * HTML, and a generic string is used when it is blank. showError unwraps composite errors and
 * records each one, then shows a dialog, or a toast when a dialog is already present.
 */
package app.extensions

import androidx.core.text.parseAsHtml
import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.settings.ToastHelper
import app.setup.AppContextHolder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenbefen.wallet.android.R
import io.reactivex.exceptions.CompositeException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Only these three types count, so timeouts and other IO errors do not.
 */
val Throwable.isNetworkError
    get() = this is ConnectException || this is UnknownHostException || this is NoRouteToHostException

/**
 * The "error" object is read, or "errors" if there is none. If neither is an object, the whole
 * JSON text is used. A root without "message" yields "", which errorMessage later replaces. A body
 * that is not JSON uses the HTTP status message. The original is kept as the cause, and anything
 * else is returned unchanged.
 */
fun Throwable.wrapHttpException()
    = (this as? HttpException)?.response()?.errorBody()?.let {
        try {
            val errorJson = JSONObject(it.string())
            val root = errorJson.optJSONObject(if(errorJson.has("error")) "error" else "errors")
            root?.optString("message") ?: errorJson.toString()
        } catch (e: Exception) {
            (this as HttpException).message()
        }
    }?.let {
        Throwable(it, this)
    } ?: this

/**
 * "<b>Bad</b> key" becomes "Bad key".
 */
val Throwable.errorMessage: String
    get() = if (isNetworkError) AppContextHolder.getCurrentContext().getString(R.string.msg_offline_mode)
    else wrapHttpException().message?.takeIf {
        it.isNotBlank()
    }?.let { message ->
        message.parseAsHtml().toString()
    } ?: AppContextHolder.getCurrentContext().getString(R.string.msg_error_try_again)

fun Throwable.showError(fragmentManager: FragmentManager, dismissListener: ((AlertDialogFragment) -> Unit)? = null) {
    // Composite errors are reported one by one; the last one is shown
    val error = this.let { inThrowable ->
        if (inThrowable is CompositeException)
            // An empty list falls back to the composite itself.
            inThrowable.exceptions.let { exceptions ->
                exceptions.forEach {
                    FirebaseCrashlytics.getInstance().recordException(it.also { it.printStackTrace() })
                }
                exceptions.lastOrNull() ?: inThrowable
            }
        else inThrowable
    }.also { it.printStackTrace() }
    // While a dialog with this tag exists, the error goes to a toast instead of stacking a second
    // dialog.
    if (fragmentManager.findFragmentByTag(AlertDialogFragment::class.toString()) != null) {
        error.logError()
        return
    }
    // Because the dialog is not cancelable, only the OK button closes it, and that button receives
    // dismissListener.
    AlertDialogFragment.Builder(fragmentManager)
        .setType(DialogType.ERROR)
        .setTitle(AppContextHolder.getAppContext().getString(R.string.txt_error))
        .setCancelable(false)
        .setMessage(error.errorMessage)
        .addButton(AppContextHolder.getAppContext().getString(R.string.btn_ok), dismissListener)
        .build()
}

/**
 * Uses the same text the dialog would show.
 */
fun Throwable.logError() {
    ToastHelper.showMessage(this.errorMessage)
}
