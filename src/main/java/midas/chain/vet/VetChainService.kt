/*
 * Sends a transfer by having the shared VetChannel sign it and then broadcast the signed payload,
 * and returns both the raw transaction and the broadcast response as one record.
 */
package midas.chain.vet

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import util.data.getString

class VetChainService(private val chain: VetChainConfig) : BaseWalletProvider() {
    override fun getChain(): VetChainConfig = chain
    /**
     * Built on first use, then reused by both send and getChannel.
     */
    private val channel: Lazy<VetChannel> = lazy { VetChannel(this.chain) }
    val channelGetter: VetChannel
        get() = channel.value

    override suspend fun send(privateKey: String, data: HashMap<String, Any>): BroadcastRecord {
        val receiverAddress = data.getString("receiver")
        val amount = data.getString("amount")
        // Only receiver and amount are passed, so signing falls back to data "0x", a freshly
        // fetched block ref and 21000 gas.
        val signResult = channelGetter.sign(privateKey, receiverAddress, amount)
        val rawTransaction = RawTransaction(signResult.data)
        val broadcastResponse = channelGetter.broadcast(rawTransaction.data)
        return BroadcastRecord(rawTransaction, broadcastResponse)

    }

    override fun getChannel(): VetChannel {
        return channelGetter
    }


}
