/*
 * Alert callback that closes the given conversation dialog, whichever alert invoked it.
 */
package milavia.conversation

import app.approve.AlertDialogFragment

class ErrorDismissCallback(private val dialog: MilaviaConversationDialog) : Function1<AlertDialogFragment, Unit> {

    override fun invoke(alert: AlertDialogFragment) {
        dialog.dismiss()
    }
}
