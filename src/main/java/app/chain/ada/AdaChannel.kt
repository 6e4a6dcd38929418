/*
 * Reads UTXOs and broadcasts signed transactions through a Cardano HTTP backend, and uses callRpc
 * for planning and signing. buildTxBody packs the key, amount, addresses, max-amount flag and
 * UTXOs into one JSON body that planTransaction and signTransaction share. getFee runs a plan and
 * reads only its fee. The HTTP base URL is chosen from ChainConfig's network setting.
 */
package app.chain.ada

import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import java.math.BigInteger
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.withJsonDefaults
import midas.base.model.PlanResult
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO
import midas.math.getZero
import midas.math.longToBigInteger
import util.data.getBoolean
import util.data.getString

class AdaChannel(chain: AdaChain) : BaseChannel(chain) {

    companion object

    private val chainName = "cardano"
    
    /**
     * Although lazy, this is read while http is built during construction, so the network choice
     * is fixed when the channel is created.
     */
    private val baseUrl: String by lazy {
        if (ChainConfig.isTestNet())
            ""
        else
            "https://iohk-mainnet.yoroiwallet.com"
    }
    private val http = HttpProvider(baseUrl)

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        page: Int,
        pageSize: Int
    ): List<Transaction> {
        // Transaction history is not available for this chain
        return emptyList()
    }

    suspend fun broadcast(params: SignResult): BroadcastResponse {
        val payload = JsonObject(mapOf("signedTx" to JsonPrimitive(params.message)))
        val response = http.simplePost("/api/txs/signed", payload, JsonObject.serializer())
        // An empty array means the transaction was accepted; otherwise the server reports a message
        val message = if (response is JsonArray && response.isEmpty()) "Transaction success!" else response.jsonObject["message"]!!.jsonPrimitive.content
        // The transaction id comes from the signing result, not from the server reply.
        return BroadcastResponse(params.tx_id, message)
    }

    /**
     * Planning and signing both send exactly this body, so a field added or renamed here reaches
     * both RPC calls.
     */
    fun buildTxBody(
        privateKey: String,
        amount: String,
        toAddress: String,
        changeAddress: String,
        utxos: List<UTXO>,
        useMaxAmount: Boolean
    ) = JsonObject(
        mapOf(
            "private_key" to JsonPrimitive(privateKey),
            "amount" to JsonPrimitive(amount),
            "to_address" to JsonPrimitive(toAddress),
            "change_address" to JsonPrimitive(changeAddress),
            "use_max_amount" to JsonPrimitive(useMaxAmount),
            "utxos" to withJsonDefaults(Json).encodeToJsonElement(ListSerializer(UTXO.serializer()), utxos)
        )
    )

    override suspend fun getUTXOs(address: String): List<UTXO> {
        val payload = JsonObject(mapOf("addresses" to JsonArray(listOf(JsonPrimitive(address)))))
        val response = http.simplePost("/api/txs/utxoForAddresses", payload, JsonObject.serializer())
        // Each array element must carry tx_hash, amount, tx_index and receiver, or the !! throws;
        // tx_index must also parse as an integer.
        return response.jsonArray.map { item ->
            val obj = item.jsonObject
            UTXO(
                hash = obj["tx_hash"]!!.jsonPrimitive.content,
                amount = obj["amount"]!!.jsonPrimitive.content,
                index = obj["tx_index"]!!.jsonPrimitive.int,
                address = obj["receiver"]!!.jsonPrimitive.content
            )
        }
    }

    fun planTransaction(
        privateKey: String,
        amount: String,
        toAddress: String,
        changeAddress: String,
        utxos: List<UTXO>,
        useMaxAmount: Boolean
    ): PlanResult {
        // The raw RPC response is passed unparsed to PlanResult, whose fee getFee reads.
        val response = callRpc("plan", buildTxBody(privateKey, amount, toAddress, changeAddress, utxos, useMaxAmount))
        return PlanResult(response)
    }

    fun signTransaction(
        privateKey: String,
        amount: String,
        toAddress: String,
        changeAddress: String,
        utxos: List<UTXO>,
        useMaxAmount: Boolean
    ): SignResult {
        // Same body as planTransaction; the SignResult built here supplies message and tx_id to
        // send and broadcast.
        val response = callRpc("sign", buildTxBody(privateKey, amount, toAddress, changeAddress, utxos, useMaxAmount))
        return SignResult(response)
    }

    override suspend fun getFee(params: HashMap<String, Any>): BigInteger {
        // If utxos is missing or not a List, the fee is zero and no RPC call is made; the cast
        // does not check the element type.
        val utxos = try { params["utxos"] as? List<UTXO> } catch (e: Throwable) { null } ?: return getZero()
        val privateKey = params.getString("privateKey")
        // The sender address serves as both recipient and change here, because only the plan's fee
        // is read from the result.
        val address = privateToAddress(privateKey)
        val result = planTransaction(
            privateKey, params.getString("amount"), address, address, utxos,
            useMaxAmount = params.getBoolean("useMaxAmount")
        )
        // The fee is read as a Long and widened to BigInteger.
        return result.fee.longToBigInteger()
    }

    /**
     * Returns the fixed chain name "cardano" as the encoding.
     */
    override val encoding: String get() {
        return chainName
    }
}
