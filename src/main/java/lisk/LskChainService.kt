/*
 * Sends a transfer: reads "receiver" and "amount" from params, has the lazily built channel sign
 * and then broadcast them, and returns the signature with the broadcast response.
 */
package lisk

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import util.data.getString

class LskChainService(chain: LskChainConfig) : BaseWalletProvider() {

    private val chain = chain
    override fun getChain() = chain
    @get:JvmName("channelLazy")
    private val channel by lazy {
        LskChannel(this.chain)
    }
    override fun getChannel() = channel

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val recipientId = params.getString("receiver")
        val amount = params.getString("amount")
        // The same timestamp goes to both sign and broadcast, so the posted body carries the value
        // that was signed.
        val ts = channel.epochSeconds()
        val signedResult = channel.sign(privateKey, recipientId, amount, ts);
        val rawTx = RawTransaction(signedResult.signature);
        val txid = channel.broadcast(privateKey, signedResult, recipientId, amount, ts);
        return BroadcastRecord(rawTx, txid);
    }

}
