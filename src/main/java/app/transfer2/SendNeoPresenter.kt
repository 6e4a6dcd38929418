/*
 * Sends NEO-chain tokens. When the token id is short, a transfer to the sender's own address is
 * refused. If the recipient account is not active, the view must first confirm the default fee;
 * only then is the transfer built and sent.
 */
package app.transfer2

import app.fees.WalletCallback
import java.math.BigDecimal
import midas.base.model.Token
import midas.network.ChainCode

class SendNeoPresenter(view: WalletCallback) : SendTokenPresenter(view, ChainCode.NEO) {
    /**
     * Only this constructor sets token; the primary one leaves it for the caller to assign.
     */
    constructor(token: Token, view: WalletCallback) : this(view) { this.token = token }

    fun isAddressShort(): Boolean {
        return token!!.tokenId.length < 64
    }


    fun sendToken(amount: BigDecimal, toAddress: String, privateKey: String) {
        val fromAddress = service.getChannel().privateToAddress(privateKey)
        // Addresses are compared ignoring case.
        val isSameWallet = fromAddress.equals(toAddress, true)
        if (isAddressShort() && isSameWallet) {
            view?.onTransactionSent(null, Throwable("Cannot transfer to yourself."))
            return
        }

        // Deferred so it can run at once or after fee confirmation; it starts its own performTask,
        // so its errors are reported separately from the outer check's.
        val doSendToken = {
            performTask(
                    {
                        val body = service.buildTransfer(privateKey, token!!, toAddress, amount.toString(), "0")
                        val data = service.send(privateKey, body)
                        view?.onTransactionSent(data.result, null)
                    },
                    {
                        view?.onTransactionSent(null, it)
                    }
            )
        }

        performTask(
            {
                val isActive = service.isActiveAccount(toAddress)
                if (isActive)
                    doSendToken.invoke()
            else
                    view?.verifyAmount(service.getDefaultFee()) {
                        if (it)
                            doSendToken.invoke()
                    }
            },
            {
                view?.onTransactionSent(null, it)
            }
        )
    }
}
