/*
 * Sends ADA by deriving the sender address from the private key and fetching that address's UTXOs.
 * It then has the shared AdaChannel sign a transaction that returns change to the sender,
 * broadcasts it, and returns the signed message together with the broadcast response.
 */
package app.chain.ada

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.RawTransaction
import midas.base.model.SignResult
import midas.base.model.UTXO
import util.data.getString

class AdaChainService(private val chain: AdaChain) : BaseWalletProvider() {
    /**
     * Built once at construction from getChain, so it stays bound to the chain given to the
     * constructor; getChannel and adaChannel both return this one instance.
     */
    private val channel = AdaChannel(getChain())

    val adaChannel: AdaChannel get() = channel

    override fun getChain(): AdaChain {
        return chain
    }

    override fun getChannel(): AdaChannel {
        return channel
    }

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        var options: HashMap<String, Any?>? = null
        val options_cached = try { params["options"] as? HashMap<String, Any?> } catch (e: Throwable) { null }
        if(options_cached!=null){options=options_cached} else { options = null }

        // The sender's own address is both where the UTXOs are read from and the change address
        // handed to signTransaction.
        val address: String = adaChannel.privateToAddress(privateKey)
        val to: String = params.getString("receiver")
        val amount: String = params.getString("amount")
        val utxos: List<UTXO> = adaChannel.getUTXOs(address)

        // Falls back to false when options is absent, lacks the key, or holds a value that is not
        // a Boolean.
        val useMaxAmount = options?.get("useMaxAmount") as? Boolean ?: false
        val result: SignResult =
            adaChannel.signTransaction(privateKey, amount, to, address, utxos, useMaxAmount)


        val rawTransaction = RawTransaction(result.message)
        val broadcast: BroadcastResponse = adaChannel.broadcast(result)
        return BroadcastRecord(rawTransaction, broadcast)
    }
}
