/*
 * Handles the result of saving public-address changes for a FIO address. A failure is shown as an
 * error. On success, every pending selection is applied to its wallet, the apply button is
 * disabled, a success dialog is built and the address list is fetched again from the server.
 */
package com.fenbefen.wallet.screen.fio

import android.widget.Button
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.extensions.showError
import app.setup.ViewIds
import com.fenbefen.wallet.android.R

internal class AddressSaveCallback(private val activity: FioWalletActivity): (Result<List<Boolean>>) -> Unit {

    override fun invoke(result: Result<List<Boolean>>) {
        result.exceptionOrNull()?.let { e ->
            e.showError(activity.supportFragmentManager)
        }
        if (result.isSuccess) {
            activity.run {
                // Each selected entry had its switch previewed as enabled xor selected, so
                // flipping enabled and clearing selected makes the stored state match what the
                // user saw.
                getWallets().filter { walletItem -> walletItem.selected }.forEach { walletItem ->
                    walletItem.enabled = !walletItem.enabled
                    walletItem.selected = false
                }
                findViewById<Button>(ViewIds.applyButton).isEnabled = false
                AlertDialogFragment
                    .Builder(supportFragmentManager)
                    .setTitle(getString(R.string.txt_success))
                    .setType(DialogType.SUCCESS)
                    .build()
                refreshAddresses()
            }
        }

    }

}
