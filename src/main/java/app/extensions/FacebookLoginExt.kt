/*
 * Starts a Facebook login from a fragment by passing the callback manager and the success and
 * optional cancel handlers to loginWithFragment.
 */
package app.extensions

import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

fun LoginManager.requestFacebookLogin(
    fragment: Fragment,
    callbackManager: CallbackManager,
    onSuccess: (LoginResult?) -> Unit,
    onCancel: (() -> Unit)? = null
) = loginWithFragment(fragment, callbackManager, onSuccess, onCancel)
