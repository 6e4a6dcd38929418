/*
 * Prints the access token from a login result, if any, to standard output.
 */
package app.extensions

import com.facebook.login.LoginResult

object FragmentTokenLogger : (LoginResult?) -> Unit {
    override fun invoke(result: LoginResult?) {
        result?.accessToken?.token?.let { println(it) }
    }
}
