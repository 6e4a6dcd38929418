package app.extensions

import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment

fun Throwable.getErrorMessage(): String = errorMessage

/** Shows this error in a dialog (see showError); returns nothing despite the name. */
fun Throwable.getErrorMessage(
    fragmentManager: FragmentManager,
    dismissListener: ((AlertDialogFragment) -> Unit)? = null
) = showError(fragmentManager, dismissListener)
