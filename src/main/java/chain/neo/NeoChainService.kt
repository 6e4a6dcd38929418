/*
 * Connects a NeoWallet to a lazily created NeoChannel. send passes the receiver, amount, fee and
 * token id to channel.send and wraps the returned message as the raw transaction.
 */
package chain.neo

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import midas.base.model.Token
import midas.chain.neo.NeoChannel
import util.data.getDouble
import util.data.getString

class NeoChainService(private val chain:NeoWallet): BaseWalletProvider() {
    /**
     * Channels
     * */
    @get:JvmName("channelLazy")
    val channel: NeoChannel by lazy {
        NeoChannel(chain)
    }

    override fun getChain(): NeoWallet {
        return chain
    }

    override fun getChannel(): NeoChannel {
        return channel
    }

    override suspend fun send(privateKey: String, map: HashMap<String, Any>): BroadcastRecord {
        val toAddress = map.getString("receiver")
        val value = map.getDouble("amount")
        val fee = map.getDouble("fee")
        // tokenInfo must be present and must be a Token, or this cast throws.
        val tokenInfo = map!!["tokenInfo"] as Token
        val result = channel.send(privateKey, tokenInfo.tokenId, value, toAddress, fee)

        return BroadcastRecord(RawTransaction(result.message), result)
    }

}
