/*
 * Builds and sends Ethereum transfers, filling in gas values the caller leaves out.
 * estimateGasLimit runs the node's estimate inside performTask and reports a Result;
 * requestGasLimit passes it to the view, and sendToken stores it in options. sendToken calls
 * itself until options hold both gas values, then hands off to sendToken2. The token!! reads need
 * token set, as the secondary constructor does.
 */
package app.transfer2

import app.chain4.FeeData
import app.fees.GasLimitCallback
import app.wallet.NetworkWallet
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.math.fromInt
import midas.math.longToBigInteger
import midas.math.multiply
import midas.math.parseDecimal
import midas.network.ChainCode
import java.math.BigInteger

class SendEthereumPresenter(view: GasLimitCallback, chainCode: ChainCode) :
    SendTokenPresenter(view, chainCode) {
    val channel: BaseEthChannel
        get() = service.getChannel() as BaseEthChannel

    /**
     * Reports through callback either the scaled estimate or, via performTask's second lambda, the
     * thrown error.
     */
    private fun estimateGasLimit(
        from: String,
        to: String,
        amount: BigInteger,
        callback: (Result<BigInteger>) -> Unit
    ) {
        performTask({
            val contractAddress = token!!.tokenId
            // Native sends target the recipient with empty data; token sends call the contract
            // with encoded transfer data.
            val recipientAddress = if (contractAddress.isBlank()) to else contractAddress
            var data = "0x"
            // Token transfers double the estimated gas limit
            val multiplier = if (contractAddress.isBlank()) {
                1
            } else {
                data = channel.encodeTransfer(to, amount)
                2
            }
            val bs = fromInt(multiplier)
            val gasLimit = channel.estimateGasFor(from, recipientAddress, data).toLong()
            // For example, a token transfer estimated at 50000 gives 2 × 50000 = 100000, while a
            // native send keeps 50000.
            val fee = multiply(bs, longToBigInteger(gasLimit))
            callback(Result.success(fee))
        }) { callback(Result.failure(it)) }
    }

    override suspend fun estimateFee(): FeeData {
        return channel.getGasFee()
    }

    fun requestGasLimit(toAddress: String, amount: BigInteger = fromInt(0)) {
        // The sender is the stored wallet address for the token's chain, not an address derived
        // from a key.
        estimateGasLimit(NetworkWallet.walletFor(token!!.chainCode).address, toAddress, amount) {
            // If the view is not a GasLimitCallback, the result is dropped without a callback.
            val view2 = view as? GasLimitCallback ?: return@estimateGasLimit
            // A failure reaches the view with a null limit; a success arrives with a null error.
            it.exceptionOrNull()?.let { view2.onGasLimitEstimated(null, it) }
            it.onSuccess {
                view2.onGasLimitEstimated(it, null)
            }
        }
    }

    fun sendRawTransaction(privateKey: String, tx: EthereumTransaction) {
        performTask({
            val hsh = channel.transfer(privateKey, tx)
            view!!.onTransactionSent(hsh, null)
        }) { view!!.onTransactionSent(null, it) }
    }

    fun sendToken(amount: BigInteger, toAddress: String, privateKey: String, options: HashMap<String, Any>) {
        // Parsing goes through toString, so a BigInteger stored by an earlier pass is read the
        // same way as a caller's string.
        val gasLimit = options["gasLimit"]?.toString()?.let { it.parseDecimal() }
        val gasPrice = options["gasPrice"]?.toString()?.let { it.parseDecimal() }
        val fromAddress = channel.privateToAddress(privateKey)

        // Each pass fills one missing value and recurses, gas limit before gas price.
        if (gasLimit == null) {
            estimateGasLimit(fromAddress, toAddress, amount) {
                it.exceptionOrNull()?.let { ex ->
                    view!!.onTransactionSent(null, ex)
                }
                it.onSuccess {
                    options["gasLimit"] = it
                    sendToken(amount, toAddress, privateKey, options)
                }
            }
        } else if (gasPrice == null) {
            performTask({
                options["gasPrice"] = channel.getGasPrice2()
                sendToken(amount, toAddress, privateKey, options)
            }, { view!!.onTransactionSent(null, it) })
        } else {
            sendToken2(amount, gasLimit.toBigInteger(), toAddress, privateKey, options)
        }
    }

    constructor(token: Token, view: GasLimitCallback, chainCode: ChainCode) : this(view, chainCode) {
        this.token = token
    }
}
