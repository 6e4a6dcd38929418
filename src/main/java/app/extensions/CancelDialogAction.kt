/*
 * Dialog button handler that ignores its dialog argument and calls cancelLogin.
 */
package app.extensions

import app.approve.AlertDialogFragment

object CancelDialogAction : (AlertDialogFragment) -> Unit {
    override fun invoke(dialog: AlertDialogFragment) = cancelLogin()
}
