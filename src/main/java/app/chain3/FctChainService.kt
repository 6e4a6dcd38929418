/*
 * Wraps a FactomChannel built from the chain config as a wallet provider, returning both on
 * request. Sending funds signs a transfer through that channel and broadcasts the signed message.
 */
package app.chain3

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import midas.base.model.SignResult
import util.data.getString
import java.util.HashMap

class FctChainService(
    private val chain: FctChainConfig
) : BaseWalletProvider() {

    val api = FactomChannel(chain)

    override fun getChannel(): FactomChannel {
        return api
    }

    override fun getChain(): FctChainConfig {
        return chain
    }

    /**
     * Derives the sender address from the private key and reads the receiver and amount. It then
     * fetches the ecRate and a timestamp, signs, and broadcasts the signed message. The result
     * pairs the raw transaction with the broadcast response.
     */
    suspend override fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val fromAddress = api.privateToAddress(privateKey)

        val receiver = params.getString("receiver")
        val amount = params.getString("amount")

        val options = params["options"] as? HashMap<String, Any>
        // Falls back to SIGN when options is absent or its type is not a MilaviaTxType.
        val type = options?.get("type") as? MilaviaTxType ?: MilaviaTxType.SIGN

        val ecRate = api.getEcRate()
        val timestamp = api.currentTimestamp()
        val signed: SignResult = api.signTransaction(type, privateKey, fromAddress, receiver, amount, ecRate, timestamp)

        val record = RawTransaction(signed.message)
        val response = api.broadcast(record.data)
        return BroadcastRecord(record, response)
    }
}
