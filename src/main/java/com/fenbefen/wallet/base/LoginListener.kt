package com.fenbefen.wallet.base

/**
 * Told by [LoginDialog] when the user submits an email and password that pass its checks.
 */
interface LoginListener {
    /** [loginInfo] is (email, password), both trimmed. */
    fun onLogin(loginInfo: Pair<String, String>)
}
