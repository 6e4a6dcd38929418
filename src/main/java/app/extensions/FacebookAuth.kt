/*
 * Checks whether a Facebook access token still works and restarts login when it does not.
 * checkExpired sends an asynchronous me request. On Graph error 190 its callback clears the
 * current token and shows a dialog: OK restarts login, and Cancel posts a cancellation event and
 * shows a toast. The login extensions register a callback on the CallbackManager first, then
 * request the public_profile and email permissions.
 */
package app.extensions

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.account.AccountService
import app.approve.AlertDialogFragment
import app.settings.ToastHelper
import app.setup.AppContextHolder
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.fenbefen.wallet.android.R
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Shared by both cancel handlers and the dialog's Cancel button.
 */
fun cancelLogin() {
    postCancelEvent()
}

/**
 * Requests the user's profile with this token. If the request fails with error code 190,
 * the token is cleared and a dialog offers to log in again.
 */
fun AccessToken.checkExpired(callbackManager: CallbackManager, fragment: Fragment? = null) {
    GraphRequest.newMeRequest(this) { response: JSONObject?, graphResponse: GraphResponse? ->
        handleExpiredResponse(this@checkExpired, fragment, callbackManager, response, graphResponse)
    }.executeAsync()
}

/**
 * Logs in again through the fragment if there is one, otherwise through the activity.
 */
fun loginWithFallback(
    fragment: Fragment?,
    token: AccessToken,
    callbackManager: CallbackManager,
    activity: AppCompatActivity
) {
    loginWithFragmentOrActivity(fragment, token, callbackManager, activity)
}

private fun postCancelEvent() {
    EventBus.getDefault().post(AccountService.LoginCancelled)
    ToastHelper.showMessage("User cancelled login")
}

private fun handleExpiredResponse(
    token: AccessToken,
    fragment: Fragment?,
    callbackManager: CallbackManager,
    response: JSONObject?,
    graphResponse: GraphResponse?
) {
    // Successful responses and a null GraphResponse end here; the response JSON is never read.
    val error = graphResponse?.error ?: return
    // Only code 190 triggers recovery; other Graph errors are ignored.
    if (error.errorCode != 190) return

    // Cleared before the activity lookup, so the token is dropped even when no dialog can be
    // shown.
    AccessToken.setCurrentAccessToken(null)
    val activity = AppContextHolder.currentActivity() ?: return
    // Keeps the text before the first ": " and replaces the Facebook app id with the app name, so
    // "Error validating token: expired" gives "Error validating token"; the title is null only if
    // the message is null.
    val title = error.errorMessage?.split(": ")?.firstOrNull()?.replace(
        activity.getString(R.string.facebook_app_id),
        activity.getString(R.string.app_name)
    )
    val message = error.errorRecoveryMessage

    // Not cancelable, so the user must pick OK, which restarts login with the same fragment and
    // callback manager, or Cancel.
    AlertDialogFragment.Builder(activity.supportFragmentManager)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .addButton(activity.getString(R.string.btn_ok)) {
            loginWithFallback(fragment, token, callbackManager, activity)
        }
        .addButton(activity.getString(R.string.btn_cancel), CancelDialogAction)
        .build()
}

private fun loginWithFragmentOrActivity(
    fragment: Fragment?,
    token: AccessToken,
    callbackManager: CallbackManager,
    activity: AppCompatActivity
) {
    // Activity and fragment handlers behave the same: they print the token on success and call
    // cancelLogin on cancel.
    if (fragment == null) {
        LoginManager.getInstance().loginWithActivity(
            activity = activity,
            callbackManager = callbackManager,
            onSuccess = ActivityTokenLogger,
            onCancel = ActivityCancelHandler
        )
    } else {
        LoginManager.getInstance().loginWithFragment(
            fragment = fragment,
            callbackManager = callbackManager,
            onSuccess = FragmentTokenLogger,
            onCancel = FragmentCancelHandler
        )
    }
}

/**
 * Extension function to login via Activity using callbackManager
 */
fun LoginManager.loginWithActivity(
    activity: Activity,
    callbackManager: CallbackManager,
    onSuccess: (LoginResult?) -> Unit,
    onCancel: (() -> Unit)? = null
) {
    registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            onSuccess.invoke(result)
        }

        override fun onCancel() {
            onCancel?.invoke()
        }

        // Errors print the stack trace and start data-access reauthorization from the same
        // activity; onCancel is not called.
        override fun onError(e: FacebookException?) {
            e?.printStackTrace()
            LoginManager.getInstance().reauthorizeDataAccess(activity)
        }
    })
    // Login starts only after the callback is registered, so the result can be delivered to it.
    logInWithReadPermissions(activity, listOf("public_profile", "email"))
}

/**
 * Extension function to login via Fragment using callbackManager
 */
fun LoginManager.loginWithFragment(
    fragment: Fragment,
    callbackManager: CallbackManager,
    onSuccess: (LoginResult?) -> Unit,
    onCancel: (() -> Unit)? = null
) {
    registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult?) {
            onSuccess.invoke(result)
        }

        override fun onCancel() {
            onCancel?.invoke()
        }

        override fun onError(e: FacebookException?) {
            e?.printStackTrace()
            LoginManager.getInstance().reauthorizeDataAccess(fragment)
        }
    })
    logInWithReadPermissions(fragment, listOf("public_profile", "email"))
}
