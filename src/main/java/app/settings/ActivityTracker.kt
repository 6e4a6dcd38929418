package app.settings

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Notes when the user last did something on a screen (the auto-lock counts from it) and handles
 * the soft keyboard.
 */
object ActivityTracker {
    /** SystemClock.elapsedRealtime() of the last user action; 0 before any. */
    var lastUserAction = 0L
        private set

    fun track(activity: Activity) {
        lastUserAction = SystemClock.elapsedRealtime()
    }

    fun trackBack(activity: Activity) = track(activity)

    fun trackActivity(activity: Activity) = track(activity)

    fun setActivity(activity: Activity) = track(activity)

    fun onUserScroll(activity: Activity) = track(activity)

    fun showWalletMenu(activity: Activity) = track(activity)

    fun hideKeyboard(activity: Activity) {
        hideKeyboard(activity.currentFocus ?: activity.window.decorView)
    }

    fun hideKeyboard(view: View) {
        inputMethods(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        view.requestFocus()
        inputMethods(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun clearText(editText: EditText) {
        editText.text?.clear()
    }

    private fun inputMethods(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
