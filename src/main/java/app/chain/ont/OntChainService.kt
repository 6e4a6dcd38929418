/*
 * Sends a transfer on the configured chain by deriving the sender address, fetching the gas price
 * and the time, signing through the channel and broadcasting the signed message.
 */
package app.chain.ont

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import util.data.getString

class OntChainService(private val chain: OntChainConfig) : BaseWalletProvider() {
    override fun getChain(): OntChainConfig = chain

    /**
     * Built on first use, so send and getChannel share this one instance.
     */
    val ontChannel: OntChannel by lazy { OntChannel(chain) }

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fromAddr = ontChannel.privateToAddress(privateKey)
        val dest = params.getString("receiver")
        val amount = params.getString("amount")
        val gasPrice = ontChannel.getGasPrice()
        val now = ontChannel.getNowSeconds()
        // The current time in seconds is used as the nonce, so two sends within the same second
        // pass the same nonce.
        val signResult = ontChannel.signTransfer(privateKey, fromAddr, dest, amount, gasPrice.toLong(), now)
        val s = RawTransaction(signResult.message)
        val broadcastRecord = ontChannel.broadcast(s.data)
        return BroadcastRecord(s, broadcastRecord)
    }

    override fun getChannel(): OntChannel {
        return ontChannel
    }

}
