/*
 * Sends an EOS transfer through SendEosPresenter, from EosWallet's address to the view model's
 * selected address.
 */
package app.send

import app.transfer2.SendEosPresenter
import app.wallet.EosWallet
import java.math.BigDecimal

class SendCryptoTransferFragment : SendFeeLayoutFragment() {

    override fun initPresenter() {
        super.initPresenter()
        presenter = SendEosPresenter(this)
    }

    override fun submitTransaction() {

        val fromAddress = EosWallet.address
        val toAddress = viewModel.selectedAddress
        val amountSubunit = viewModel.amount.get()

        // The amount comes from the view model as a string and is parsed here. The memo text is
        // sent in a map under the key memo.
        val amountVal: BigDecimal? = amountSubunit?.let { BigDecimal(it) }

        val memoSubunit = memoView?.text!!
        val memo: HashMap<String, Any> = hashMapOf("memo" to memoSubunit)
        val privateKey: String = chainInfo.privateKey
        (presenter as SendEosPresenter).sendToken4(amountVal!!, fromAddress, toAddress, privateKey, memo)
    }
}
