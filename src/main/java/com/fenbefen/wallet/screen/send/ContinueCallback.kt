/*
 * Wraps a no-argument callback as a dialog button action that ignores the dialog and just runs it.
 */
package com.fenbefen.wallet.screen.send

import app.approve.AlertDialogFragment

internal class ContinueCallback(private val callback: Function0<Unit>) : Function1<AlertDialogFragment, Unit> {
    override fun invoke(it: AlertDialogFragment) {
        callback.invoke()
    }
}
