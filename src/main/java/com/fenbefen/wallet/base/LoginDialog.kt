/*
 * Login form shown as a fragment. A click on the login button clears earlier field errors, trims
 * the email and password, and validates them in that order. The first invalid field gets an error
 * and focus. When both pass, the loading dialog is shown and the pair goes to the listener set
 * through setListener.
 */
package com.fenbefen.wallet.base

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import app.setup.ViewIds
import app.approve.LoadingDialog
import app.settings.AppUtils

class LoginDialog : BaseFragment() {
    private var listener: LoginListener? = null

    private fun submitLogin() {
        requireView().findViewById<TextInputEditText>(ViewIds.edtEmail).error = null
        requireView().findViewById<TextInputEditText>(ViewIds.edtPassword).error = null
        val email =
            requireView().findViewById<TextInputEditText>(ViewIds.edtEmail).text.toString().trim()
        val password =
            requireView().findViewById<TextInputEditText>(ViewIds.edtPassword).text.toString().trim()
        // Because the email is checked first, a bad email with an empty password shows only the
        // email error.
        if (!validateEmail(email)) {
            requireView().findViewById<TextInputEditText>(ViewIds.edtEmail).requestFocus()
            return
        }
        if (!validatePassword(password)) {
            requireView().findViewById<TextInputEditText>(ViewIds.edtPassword).requestFocus()
            return
        }
        LoadingDialog.obtain(requireContext()).show()
        // The pair holds the email first and the password second.
        listener?.onLogin(Pair(email, password))
    }

    private fun validateEmail(email: String): Boolean {
        if (TextUtils.isEmpty(email)) {
            requireView().findViewById<TextInputEditText>(ViewIds.edtEmail).error = getString(R.string.must_not_empty)
            return false
        }
        if (!AppUtils.isValidEmail(email)) {
            requireView().findViewById<TextInputEditText>(ViewIds.edtEmail).error = getString(R.string.error_mail_invalid)
            return false
        }
        return true
    }

    private fun validatePassword(password: String): Boolean {
        if (TextUtils.isEmpty(password)) {
            requireView().findViewById<TextInputEditText>(ViewIds.edtPassword).error = getString(R.string.error_password_empty)
            return false
        }
        return true
    }

    /**
     * The pro layout must still contain the ViewIds fields read here.
     */
    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.dialog_login_pro else R.layout.dialog_login

    override fun onContextReady(context: Context) {
        requireView().findViewById<Button>(ViewIds.btnLogin).setOnClickListener {
            onLoginClick(
                this,
                it
            )
        }
    }

    fun setListener(listener: LoginListener?) {
        this.listener = listener
    }

    companion object {
        // (click listener)
        private fun onLoginClick(dialog: LoginDialog, view: View) {
            // The companion can call the private submitLogin because it belongs to the same class.
            dialog.submitLogin()
        }
    }
}
