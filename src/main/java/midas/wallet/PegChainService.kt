/*
 * Wallet provider for a pegged-token chain that builds transfer and conversion transactions
 * through a lazily created channel and then broadcasts them. Both send paths read keys, addresses,
 * assets and amount from the options map. They ask the channel for a JSON object holding "commit"
 * and "reveal" payloads, submit the commit before the reveal, and wrap the reveal payload in a
 * record.
 */
package midas.wallet

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.json.jsonPrimitive
import util.data.getString

class PegChainService(
    private val chain: PegChain,
): BaseWalletProvider() {

    /**
     * Built on first access and then reused by getChannel, send and convertPeggedToken.
     */
    val pegClient: PegChannel by lazy { PegChannel(chain) }

    override fun getChain(): PegChain = chain

    override fun getChannel(): PegChannel = pegClient

    // The entry is committed first and then revealed; the entry hash comes from the reveal response.
    override suspend fun send(privateKey: String, options: HashMap<String, Any>): BroadcastRecord {
        val ecPrivateKey: String = options.getString("ecPrivateKey")
        val ecAddress: String = options.getString("ecAddress")
        // Throws if "fromAsset" is missing or is not an AssetType, before anything is sent.
        val fromAsset: AssetType = options["fromAsset"] as AssetType
        val toAddress: String = options.getString("toAddress")
        val amount: String = options.getString("amount")
        val tx = pegClient.transferPeggedToken(privateKey, ecPrivateKey, ecAddress, fromAsset, toAddress, amount)
        // The commit response is discarded. A missing "commit" or "reveal" key throws
        // NullPointerException through !! before anything further is sent.
        pegClient.commitEntry(tx["commit"]!!.jsonPrimitive.content)
        val rawTransaction = RawTransaction(tx["reveal"]!!.jsonPrimitive.content)
        val revealResponse = pegClient.revealEntry(rawTransaction.data)
        // The hash is the entryhash prefixed with "0-", so an entryhash of "ab12" yields "0-ab12".
        val broadcastResponse = BroadcastResponse(txHash = "0-" + revealResponse["entryhash"]!!.jsonPrimitive.content)
        return BroadcastRecord(rawTransaction, broadcastResponse)
    }

    /**
     * Same commit-then-reveal flow as send, but a target asset replaces the destination address.
     */
    suspend fun convertPeggedToken(privateKey: String, options: HashMap<String, Any>): BroadcastRecord {
        val ecPrivateKey: String = options.getString("ecPrivateKey")
        val ecAddress: String = options.getString("ecAddress")
        val fromAsset: AssetType = options["fromAsset"] as AssetType
        val toAsset: AssetType = options["toAsset"] as AssetType
        val amount: String = options.getString("amount")
        val tx = pegClient.convertPeggedToken(privateKey, ecPrivateKey, ecAddress, fromAsset, toAsset, amount)
        pegClient.commitEntry(tx["commit"]!!.jsonPrimitive.content)
        val rawTransaction = RawTransaction(tx["reveal"]!!.jsonPrimitive.content)
        val revealResponse = pegClient.revealEntry(rawTransaction.data)
        val broadcastResponse = BroadcastResponse(txHash = "0-" + revealResponse["entryhash"]!!.jsonPrimitive.content)
        return BroadcastRecord(rawTransaction, broadcastResponse)
    }
}
