package app.extensions

import androidx.fragment.app.FragmentManager
import app.approve.AlertDialogFragment
import app.approve.DialogType

// Call forms that take the error or the message as the first argument; they open the same
// AlertDialogFragment as Throwable.showError and String.showMessageDialog.

/**
 * Opens the ERROR alert for error (see Throwable.showError).
 */
fun showError(
    error: Throwable,
    fragmentManager: FragmentManager,
    dismissListener: ((AlertDialogFragment) -> Unit)? = null
) = error.showError(fragmentManager, dismissListener)

/**
 * Opens an alert titled message, with the icon of type (none when null); onDismiss runs when it
 * closes.
 */
fun showMessageDialog(
    message: String,
    fragmentManager: FragmentManager,
    type: DialogType? = null,
    onDismiss: ((AlertDialogFragment) -> Unit)? = null
) = message.showMessageDialog(fragmentManager, type, onDismiss)
