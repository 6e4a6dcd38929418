/*
 * Callable object that reports a cancelled login by delegating to cancelLogin.
 */
package app.extensions

object ActivityCancelHandler : () -> Unit {
    override fun invoke() = cancelLogin()
}
