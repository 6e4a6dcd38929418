/*
 * Sends tokens and reports fees for one chain, using the client that ChainConfig resolves for the
 * chain code. Construction reports the view's current fee at once and then the estimate, or its
 * error, through onFeeLoaded; resume repeats the estimate. Sending first checks whether the
 * destination account is active; an inactive one needs the view to approve the default fee through
 * verifyAmount. Subclasses can override sendToken2 and estimateFee to change the send or the fee.
 */
package app.transfer2

import app.chain2.ChainConfig
import app.chain4.FeeData
import app.fees.WalletCallback
import app.presenter.CoroutinePresenter
import app.wallet.bridge.ChainClient
import midas.base.model.Token
import midas.network.ChainCode
import java.math.BigInteger

open class SendTokenPresenter(val view: WalletCallback?, chainCode: ChainCode) : CoroutinePresenter() {
    internal val service: ChainClient = ChainConfig.chainServices.getChainService(chainCode)
    var token: Token? = null

    init {
        // The property initializer has just set token to null, so it always starts as the native
        // token here; a secondary constructor can replace it afterwards.
        if (token == null) token = service.getChain().nativeToken
        // The current fee is reported first; the estimate, or the error, follows through the same
        // callback.
        view?.onFeeLoaded(view.feeData, null)
        performTask(
                task = {
                    val fee = estimateFee()
                    view?.onFeeLoaded(fee, null)
                },
                onError = {
                    view?.onFeeLoaded(null, it)
                }
        )
    }

    /**
     * A null token leaves the native token set by init in place.
     */
    constructor(token: Token?, view: WalletCallback?, chainCode: ChainCode) : this(view, chainCode) {
        token?.let {
            this.token = it
        }
    }

    open fun sendToken2(amount: BigInteger, fee: BigInteger, toAddress: String, privateKey: String, options: HashMap<String, Any>) {

        val onError: ((Throwable) -> Unit) = {
            view?.onTransactionSent(null, it)
        }

        performTask(
                task = {
                    val performSend: (() -> Unit) = {
                        performTask(
                                task = {
                                    val map = service.buildTransferParams(privateKey, token!!, toAddress, amount.toString(), fee.toString(), options)
                                    val record = service.send(privateKey, map)
                                    service.getChannel().cache.clear()
                                    view?.onTransactionSent(record.result, null)
                                },
                                onError = onError
                        )
                    }

                    if (service.isActiveAccount(toAddress)) {
                        performSend()
                    } else {
                        // If the view answers false, the send is dropped without any
                        // onTransactionSent call.
                        view?.verifyAmount(service.getDefaultFee()) { verified ->
                            if (verified) performSend()
                        }
                    }
                },
                onError = onError
        )
    }

    /**
     * Estimates the fee again when the screen comes back, reporting it as the init block does.
     */
    fun resume() {
        performTask(task = { view?.onFeeLoaded(estimateFee(), null) }, onError = { view?.onFeeLoaded(null, it) })
    }

    /**
     * Wraps the client's default fee estimate in FeeData; both init and resume report this value.
     */
    open suspend fun estimateFee(): FeeData {
        val fee = service.estimateDefaultFee()
        return FeeData(fee)
    }
}
