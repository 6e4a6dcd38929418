package midas.wallet

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.RawTransaction
import kotlinx.serialization.json.jsonPrimitive
import util.data.getString

class PegChainService(
    override val chain: PegChain,
): BaseWalletProvider<PegChain.Client>() {

    /**
     * Built once on first use, so every call shares one client.
     */
    val pegClient: PegChain.Client by lazy { PegChain.Client(chain) }

    override val client: PegChain.Client
        get() = pegClient

    // The entry is committed first and then revealed; the entry hash comes from the reveal response.
    override suspend fun send(seed: String, options: HashMap<String, Any?>): BroadcastRecord {
        val ecPrivateKey: String = options.getString("ecPrivateKey")
        val ecAddress: String = options.getString("ecAddress")
        // Throws if "fromAsset" is missing or is not a PeggedToken, before anything is sent.
        val fromAsset: PeggedToken = options["fromAsset"] as PeggedToken
        val toAddress: String = options.getString("toAddress")
        val amount: String = options.getString("amount")
        val tx = pegClient.transferPeggedToken(seed, ecPrivateKey, ecAddress, fromAsset, toAddress, amount)
        // The commit has to be sent before the reveal. Its response is ignored, so only a thrown
        // error stops the reveal.
        pegClient.commitEntry(tx["commit"]!!.jsonPrimitive.content)
        val rawTransaction = RawTransaction(tx["reveal"]!!.jsonPrimitive.content)
        val revealResponse = pegClient.revealEntry(rawTransaction.data)
        // If the reveal response lacks "entryhash", this throws after the entry has already been
        // committed and revealed. The txid is "0-" followed by the entry hash.
        val broadcastResponse = BroadcastResponse(txid = "0-" + revealResponse["entryhash"]!!.jsonPrimitive.content)
        return BroadcastRecord(raw = rawTransaction, signedTransaction = broadcastResponse)
    }

    /**
     * Uses the same commit-then-reveal flow and txid form as send, converting between two pegged
     * tokens.
     */
    suspend fun convertPeggedToken(seed: String, options: HashMap<String, Any?>): BroadcastRecord {
        val ecPrivateKey: String = options.getString("ecPrivateKey")
        val ecAddress: String = options.getString("ecAddress")
        val fromAsset: PeggedToken = options["fromAsset"] as PeggedToken
        val toAsset: PeggedToken = options["toAsset"] as PeggedToken
        val amount: String = options.getString("amount")
        val tx = pegClient.convertPeggedToken(seed, ecPrivateKey, ecAddress, fromAsset, toAsset, amount)
        pegClient.commitEntry(tx["commit"]!!.jsonPrimitive.content)
        val rawTransaction = RawTransaction(tx["reveal"]!!.jsonPrimitive.content)
        val revealResponse = pegClient.revealEntry(rawTransaction.data)
        val broadcastResponse = BroadcastResponse(txid = "0-" + revealResponse["entryhash"]!!.jsonPrimitive.content)
        return BroadcastRecord(raw = rawTransaction, signedTransaction = broadcastResponse)
    }
}
