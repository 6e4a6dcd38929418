/*
 * Sends the amount typed in the view model, parsed as a BigDecimal, through the SendNeoPresenter
 * that initPresenter builds from token2.
 */
package app.send

import app.transfer2.SendNeoPresenter
import java.math.BigDecimal

class SendAmountFragment : BaseSendFragment() {

    override fun submitTransaction() {
        val amount = BigDecimal(viewModel.amount.get()!!)
        (presenter as SendNeoPresenter).sendToken(amount, viewModel.selectedAddress, chainInfo.privateKey)
    }

    override fun initPresenter() {
        presenter = SendNeoPresenter(token2, this)
    }
}
