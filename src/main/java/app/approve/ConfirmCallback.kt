package app.approve

/**
 * Answer of SignConfirmDialog: onConfirm once the user confirmed and passed the PIN check,
 * onDismiss whenever the dialog closes without a confirmation (cancel or a refused PIN).
 */
interface ConfirmCallback {
    fun onConfirm()

    fun onDismiss()
}

/**
 * The name some screens use for the SignConfirmDialog callback.
 */
typealias SignDialogCallback = ConfirmCallback
