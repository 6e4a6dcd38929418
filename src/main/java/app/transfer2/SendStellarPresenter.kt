/*
 * Sends Stellar transfers by overriding the generic token send flow so that the operation kind
 * follows the state of the destination account. An account that already exists gets a payment. A
 * missing account gets a create-account operation, but only after the view approves the default
 * fee. The chosen kind is written into the caller's options map before the transfer parameters are
 * built, and any error from either stage reaches onTransactionSent with a null result.
 */
package app.transfer2

import app.fees.WalletCallback
import midas.base.model.Token
import midas.network.ChainCode
import wallet.xlm.OperationType
import java.math.BigInteger

class SendStellarPresenter(view: WalletCallback) : SendTokenPresenter(view, ChainCode.XLM) {

    /**
     * Stores the given token after the primary constructor has already put the chain's native
     * token in place.
     */
    constructor(token: Token, view: WalletCallback) : this(view) {
        this.token = token
    }

    override fun sendToken2(amount: BigInteger, fee: BigInteger, toAddress: String, privateKey: String, options: HashMap<String, Any>) {

        val onError: ((Throwable) -> Unit) = {
            view?.onTransactionSent(null, it)
        }

        // The outer task only checks the destination; the actual send runs as a nested task that
        // shares the same error handler.
        performTask(
                task = {

                    // true when the destination account does not exist yet and has to be created
                    val performSend: ((Boolean) -> Unit) = { createAccount ->

                        performTask(
                                task = {

                                    val operationType = when (createAccount) {
                                        // A destination that does not exist yet cannot receive a
                                        // plain payment, so it is created by this operation
                                        // instead.
                                        true -> OperationType.OperationKind.CreateAccount
                                        false -> OperationType.OperationKind.Payment
                                    }
                                    options["operationType"] = operationType

                                    val map = service.buildTransferParams(privateKey, token!!, toAddress, amount.toString(), fee.toString(), options)

                                    val record = service.send(privateKey, map)
                                    view?.onTransactionSent(record.result, null)
                                },
                                onError = onError
                        )
                    }

                    if (service.isActiveAccount(toAddress)) {
                        performSend(false)
                    } else {
                        // If the view answers false, nothing is sent and onTransactionSent is
                        // never called.
                        view?.verifyAmount(service.getDefaultFee()) { verified ->
                            if (verified) performSend(true)
                        }
                    }
                },
                onError = onError
        )
    }
}
