/*
 * Collects email and password, or a Facebook access token, and turns either one into a login
 * request that goes through performLogin. performLogin shows a loading dialog while the request
 * runs. On failure, it logs out of Facebook and shows the server's error_description, or the HTTP
 * error itself. On success, it calls MidasApi.postWallets and then posts LoginSuccessEvent on
 * EventBus for the host activity to handle. Facebook sign-in results come back through
 * onActivityResult, which forwards them to callbackManager.
 */
package com.fenbefen.wallet.screen.login

import app.account.AccountService
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMainResult
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.screen.webview.WebViewActivity
import app.approve.LoadingDialog
import app.extensions.requestFacebookLogin
import app.extensions.resolveThemeAttr
import app.extensions.showError
import app.extensions.toThrowable
import app.extensions.wrapHttpException
import kotlinx.android.synthetic.main.fragment_login.*
import midas.base.http.getString
import midas.base.http.parseObject
import org.greenrobot.eventbus.EventBus
import app.settings.ActivityTracker
import app.settings.AppUtils

class LoginFragment : BaseFragment() {
    
    /**
     * A single shared event instance that carries no data. LoginActivity subscribes to this type.
     */
    object LoginSuccessEvent
    /**
     * Receives Facebook login results only because onActivityResult forwards them here.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun getLayoutId(): Int = R.layout.fragment_login

    override fun onContextReady(context: Context) {
        etPassword.setOnEditorActionListener(this::onEditorAction)
        formContainer.setOnClickListener(this::hideKeyboard)
        btnLogin.setOnClickListener(this::onLoginClicked)
        btnRegister.setOnClickListener { openRegisterPage(context, it) }
        btnResetPassword.setOnClickListener { openResetPasswordPage(context, it) }
        etEmail.setOnFocusChangeListener(this::onEmailFocusChanged)
        etPassword.setOnFocusChangeListener(this::onPasswordFocusChanged)
        btnFacebook.setOnClickListener(this::onFacebookLoginClicked)
    }

    override fun onResume() {
        super.onResume()
        hideKeyboard()
    }

    /**
     * Only the keyboard's Done action starts a login and consumes the event. Any other action
     * returns false, so the system handles it as usual.
     */
    private fun onEditorAction(textView: TextView, imeAction: Int, keyEvent: KeyEvent?): Boolean = when (imeAction) {
        EditorInfo.IME_ACTION_DONE -> {
            attemptLogin()
            true
        }
        else -> false
    }

    private fun hideKeyboard(view: View) = hideKeyboard()

    private fun hideKeyboard() {
        ActivityTracker.hideKeyboard(requireActivity())
    }

    private fun onLoginClicked(view: View) = attemptLogin()

    private fun openRegisterPage(context: Context, view: View) {
        WebViewActivity.start(context, "https://id.wallet.example/register")
    }

    private fun openResetPasswordPage(context: Context, view: View) {
        WebViewActivity.start(context, "https://id.wallet.example/reset-password")
    }

    private fun onEmailFocusChanged(view: View, hasFocus: Boolean) {
        setFieldHighlight(highlightEmail, hasFocus)
    }

    private fun onPasswordFocusChanged(view: View, hasFocus: Boolean) {
        setFieldHighlight(highlightPassword, hasFocus)
    }

    private fun onFacebookLoginClicked(view: View) {
        // If the result, its access token or the token string is null, nothing happens: no request
        // is made and no dialog is shown.
        LoginManager.getInstance().requestFacebookLogin(this, callbackManager, { loginResult ->
            loginResult?.accessToken?.token?.let { loginWithToken(it) }
        })
    }

    private fun loginWithToken(accessToken: String) {
        performLogin(AccountService.loginWithFacebook(accessToken))
    }

    private fun attemptLogin() {
        // Reset errors.
        etEmail.error = null
        etPassword.error = null

        // Store values at the time of the login attempt.
        val emailStr = etEmail.text.toString().trim()
        // The password is trimmed as well, so leading or trailing spaces are removed before it is
        // sent.
        val passwordStr = etPassword.text.toString().trim()
        // Each validator sets its own field error and focus on failure, and the method returns
        // early. Email is checked first, so when both fields are invalid, only the email error
        // appears.
        val email = emailStr.takeIf { validateEmail(it) } ?: return
        val password = passwordStr.takeIf { validatePassword(it) } ?: return

        performLogin(AccountService.loginWithEmail(email, password))
    }

    private fun performLogin(observable: io.reactivex.Single<com.google.gson.JsonObject>) {
        hideKeyboard()
        val context = requireContext()

        // The dialog is shown before subscribing. It is dismissed as the first step of the
        // callback, whether the request succeeds or fails.
        LoadingDialog.show(context)
        observable.subscribeIoMainResult { result ->
            LoadingDialog.dismiss(context)
            result.exceptionOrNull()?.let {
                // Logout from fb
                LoginManager.getInstance().logOut()

                val httpException = it.wrapHttpException()
                // If the error message parses to a JSON object with an error_description field,
                // that text becomes the shown error. If the message, the parsed object or the
                // field is null, the wrapped HTTP exception is shown instead.
                val exception =
                    httpException.message?.let { json -> parseObject(json)?.getString("error_description") }
                        ?.toThrowable() ?: httpException

                exception.showError(childFragmentManager)
            }

            if (result.isSuccess) {
                val jsonObject = result.getOrNull() as com.google.gson.JsonObject
                // Called before the event is posted. LoginActivity's default EventBus subscriber
                // runs synchronously on post and finishes the activity, so this call is made
                // first.
                MidasApi.postWallets()

                // Notify login success
                EventBus.getDefault().post(LoginSuccessEvent)
            }
        }
    }

    /**
     * Checks run in order: emptiness first, then format through AppUtils.isValidEmail. Only the
     * first failing check sets an error.
     */
    private fun validateEmail(email: String): Boolean = when {
        TextUtils.isEmpty(email) -> {
            etEmail.error = getString(R.string.must_not_empty)
            etEmail.requestFocus()
            false
        }
        !AppUtils.isValidEmail(email) -> {
            etEmail.error = getString(R.string.error_mail_invalid)
            etEmail.requestFocus()
            false
        }
        else -> true
    }

    /**
     * The password is checked only for emptiness, with no length or format rule.
     */
    private fun validatePassword(password: String): Boolean = when {
        TextUtils.isEmpty(password) -> {
            etPassword.error = getString(R.string.error_password_empty)
            etPassword.requestFocus()
            false
        }
        else -> true
    }

    /**
     * A focused field's highlight takes the resource resolved from the theme's primary_text_color
     * attribute, and an unfocused one takes grey_3. A null view is ignored.
     */
    private fun setFieldHighlight(view: View?, highlight: Boolean) {
        if (highlight) {
            view?.setBackgroundResource(requireContext().resolveThemeAttr(R.attr.primary_text_color))
        } else {
            view?.setBackgroundResource(R.color.grey_3)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarding to callbackManager is what triggers the callback passed to
        // requestFacebookLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

}
