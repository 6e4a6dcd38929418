package app.transfer2

import app.fees.WalletCallback
import java.math.BigDecimal
import midas.base.model.Token
import midas.network.ChainCode

class SendNeoPresenter(view: WalletCallback) : SendTokenPresenter(view, ChainCode.NEO) {
    constructor(token: Token, view: WalletCallback) : this(view) { this.token = token }

    fun isAddressShort(): Boolean {
        // A contract id shorter than 64 characters counts as short, and only then is sending to
        // one's own address refused.
        return token!!.getContract().length < 64
    }


    fun sendToken(amount: BigDecimal, toAddress: String, privateKey: String) {
        val fromAddress = service.getWallet().exportWif(privateKey)
        // Addresses are compared ignoring case.
        val isSameWallet = fromAddress.equals(toAddress, true)
        if (isAddressShort() && isSameWallet) {
            view?.onTokenLoaded(null, Throwable("Cannot transfer to yourself."))
            return
        }

        val doSendToken = {
            performTask(
                    {
                        // The last argument is always "0" here.
                        val body = service.buildSendOptions(privateKey, token!!, toAddress, amount.toString(), "0")
                        val data = service.sendTransaction(privateKey, body)
                        view?.onTokenLoaded(data.getResult(), null)
                    },
                    {
                        view?.onTokenLoaded(null, it)
                    }
            )
        }

        performTask(
            {
                // A known destination is sent at once. Otherwise the view must confirm, and a
                // false answer sends nothing and gives no callback.
                val isBlocked = service.isKnownAddress(toAddress)
                if (isBlocked)
                    doSendToken.invoke()
            else
                    view?.verifyAmount(service.getVerifyInfo()) {
                        if (it)
                            doSendToken.invoke()
                    }
            },
            {
                view?.onTokenLoaded(null, it)
            }
        )
    }
}
