/*
 * Callable object that reports a cancelled login through cancelLogin.
 */
package app.extensions

object FragmentCancelHandler : () -> Unit {
    override fun invoke() = cancelLogin()
}
