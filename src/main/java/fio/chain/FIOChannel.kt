/*
 * Talks to a chain node's HTTP API for balances, fees, name and address lookups, table rows,
 * blocks and broadcasting, and pages backwards through an account's action history. The node URL
 * and chain id come from networkParam, picked once from the test or main net settings.
 * chainProvider is rebuilt from that URL on every access, while historyProvider is built once on
 * first use. History paging keeps its state in accountName and lastActionPos, so a caller must
 * start with lastTxId 0 and pass a nonzero value for each later page. Signing and decryption are
 * handed to callRpc under a method name.
 */
package fio.chain

import com.soywiz.klock.DateFormat
import com.soywiz.klock.parse
import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getInt
import midas.base.http.getJsonObject
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.fromBigInteger
import midas.math.longToBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.stripToPlainString
import util.data.getOr
import util.data.getOrNull
import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// FIO
class FIOChannel(chain: FioChainConfig) : BaseChannel(chain) {

    data class NetworkParam(var networkUrl: String, val chainId: String)

    /**
     * Account name resolved from the public key on the first history page and reused for later
     * pages until lastTxId 0 clears it.
     */
    private var accountName: String? = null
    private val mainnetParam =
        NetworkParam("https://fio.eosphere.io", "21dcae42c0182200e93f954a074011f9048a7624c6fe81d3c9541a614a88bd1c")
    private val testnetParam =
        NetworkParam("https://testnet.fioprotocol.io", "b20901380af44ef59c5918439a1f9a41d83669020319a80574b804a5f95cbd7e")
    /**
     * Chosen on first access and never re-chosen. setEndpoint changes the networkUrl of the chosen
     * shared instance, so the new URL lasts for the life of this channel.
     */
    val networkParam: NetworkParam by lazy { if (ChainConfig.isTestNet()) testnetParam else mainnetParam }

    /**
     * chainProvider sees the new URL on its next access. historyProvider keeps the URL it was
     * built with if it already exists.
     */
    fun setEndpoint(url: String) { networkParam.networkUrl = url }

    override val encoding: String get() {
        return "wif"
    }

    /**
     * Uses the "error" of the first entry in "fields" first. Failing that, it uses "message" when
     * that is a primitive. Otherwise the exception has a null message.
     */
    private fun buildResponseError(rsp: JsonObject): Exception {
        println("Error response: $rsp")
        val errMsg = rsp["fields"]?.jsonArray?.firstOrNull()?.jsonObject?.getString("error")
        return Exception(errMsg ?: rsp["message"].let {
            if (it is JsonPrimitive) {
                it.content
            } else {
                null
            }
        })
    }

    /**
     * Built anew on each access so that a URL set through setEndpoint applies to the next call.
     */
    val chainProvider: HttpProvider
        get() = HttpProvider(networkParam.networkUrl + "/v1/chain")

    private val historyProvider: HttpProvider by lazy {
        HttpProvider(networkParam.networkUrl + "/v1/history/")
    }

    /**
     * Returns the first name in "account_names", or null when the list is empty. Map.getValue
     * throws if the key is missing.
     */
    private suspend fun getKeyAccount(pubKey: String): String? {
        val req = mapOf("public_key" to pubKey)
        val response = historyProvider.simplePost("get_key_accounts", req)
        return response.parseObject()
            .getValue("account_names")
            .jsonArray.firstOrNull()
            ?.jsonPrimitive?.content
    }

    override suspend fun getChainBalance(address: String): Token {
        val response = chainProvider.simplePost("/get_fio_balance", mapOf("fio_public_key" to address))
        // Sets the balance on token.copy() rather than on the channel's token.
        return token.copy().also { it.balance = response.parseObject().getBigInteger("balance") }
    }

    suspend fun broadcast(signedData: SignResult): BroadcastResponse {
        val response = chainProvider.simplePost("/push_transaction", signedData.data)
        val json = response.parseObject()
        val processed = json["processed"]
        // A successful push is recognised only by a present, non-null "processed". A missing
        // "transaction_id" yields an empty hash.
        if (processed == null || processed is JsonNull)
            throw buildResponseError(json)
        val txId = json["transaction_id"]?.jsonPrimitive?.content ?: ""
        return BroadcastResponse(txId, "Action was successful!")
    }

    // history cursor for the next page of actions, -1 when reset
    private var lastActionPos = -1
    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, lastTxId: Int): List<Transaction> {
        // A later page with no cursor left ends paging. This happens after a page that reached the
        // oldest action, or when no page started from 0.
        if (lastActionPos == -1 && lastTxId > 0) return emptyList()
        if (lastTxId == 0) {
            accountName = null
            lastActionPos = -1
        }
        // Uses the cached name, else looks it up, else returns an empty list and leaves the cursor
        // at -1.
        accountName = accountName ?: getKeyAccount(address) ?: return emptyList()
        // The first page sends pos -1. The offset is sent as a negative string, for example "-20"
        // for limit 20.
        val req = mapOf("account_name" to accountName!!, "pos" to lastActionPos, "offset" to "-$limit")
        val json = historyProvider.simplePost("get_actions", req).parseObject()
        val actions = json["actions"]?.jsonArray ?: emptyList()
        // The next cursor sits one below the first action's sequence number, so seq 57 gives 56.
        // An empty page returns early and leaves the cursor unchanged.
        lastActionPos = (actions.firstOrNull() ?: return emptyList()).jsonObject.getInt("account_action_seq") - 1
        // block_time carries no zone and is read as UTC. Integer division drops the millis, so
        // 1700000000123 ms becomes 1700000000 s.
        val formatter = DateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        val transactions = actions.map { it.jsonObject.getJsonObject("action_trace") }.mapNotNull {
            val data = it.getJsonObject("act").getJsonObject("data")
            val enc = data.getString("to")
            if (enc == "fio.treasury") {
                return@mapNotNull null
            }
            val receiver = data.getString("payee_public_key")
            // When the payee key is the queried address, the actor is the sender. Otherwise the
            // address is. The fee shifts max_fee by the token decimals: with 9 decimals,
            // 2000000000 becomes "2 FIO".
            Transaction(
                txHash = it.getString("trx_id"),
                from = if (receiver == address) data.getString("actor") else address,
                to = receiver,
                fee = data.getBigInteger("max_fee").fromBigInteger().movePointByPowerOfTen(-this.token.decimals).stripToPlainString() + " FIO",
                timeInSecond = formatter.parse(it.getString("block_time")).utc.unixMillisLong / 1000,
                "",
                status = if (it["error_code"] is JsonNull) Transaction.TransactionStatus.COMPLETED else Transaction.TransactionStatus.ERROR
            ).also { tx ->
                tx.token = this.token
                tx.rawAmount = data.getBigInteger("amount")
            }
        }
        // Keeps the first trace for each trx_id, since several traces can share one transaction.
        return transactions.distinctBy { it.txHash }.toList()
    }

    suspend fun getInfo(): JsonObject {
        return chainProvider.simpleGet("/get_info").parseObject()
    }

    suspend fun getBlock(num: Long): JsonObject {
        val req = mapOf("block_num_or_id" to JsonPrimitive(num))
        return chainProvider.simplePost("/get_block", JsonObject(req), JsonObject.serializer()).jsonObject
    }

    fun sign(data: JsonObject): SignResult {
        return SignResult(callRpc("sign", data))
    }

    fun decrypt(data: JsonObject): JsonElement {
        return callRpc("decryptContent", data)
    }

    suspend fun getPubAddress(fioAddress: String, chainCode: String, tokenCode: String): String {
        val response = chainProvider.simplePost("/get_pub_address", JsonObject(mapOf(
            "fio_address" to JsonPrimitive(fioAddress),
            "chain_code" to JsonPrimitive(chainCode),
            "token_code" to JsonPrimitive(tokenCode),
        )), JsonObject.serializer())
        val json = response.jsonObject
        return (json["public_address"] as? JsonPrimitive)?.content ?: throw buildResponseError(json)
    }

    suspend fun getFioNames(fioAddress: String): JsonObject {
        val response = chainProvider.simplePost("/get_fio_names", JsonObject(mapOf(
            "fio_public_key" to JsonPrimitive(fioAddress)
        )), JsonObject.serializer())
        return response.jsonObject
    }

    suspend fun getTableRows(body: Map<String, String>): JsonArray {
        // Every value in body is sent as a JSON string.
        val basePlain = Json.withJsonDefaults()
        val rsp = chainProvider.simplePost("/get_table_rows", basePlain.encodeToJsonElement(body).jsonObject, JsonObject.serializer())
        return rsp.jsonObject["rows"]?.jsonArray ?: throw buildResponseError(rsp.jsonObject)
    }

    suspend fun getFeeAmount(endPoint: String, fioAddress: String?): Long {
        // fio_address is added only when it is neither null nor empty.
        val body = JsonObject(mutableMapOf("end_point" to JsonPrimitive(endPoint)).also {
            if (!fioAddress.isNullOrEmpty()) it += "fio_address" to JsonPrimitive(fioAddress)
        })
        val rsp = chainProvider.simplePost("/get_fee", body, JsonObject.serializer())
        // Throws if "fee" is absent or not an integer, since getValue and long do not fall back.
        return rsp.jsonObject.getValue("fee").jsonPrimitive.long
    }

    override suspend fun getFee(args: HashMap<String, Any>): BigInteger {
        val endPoint = args.getOr("end_point", "transfer_tokens_pub_key")
        val fioAddress = args.getOrNull("fio_address")
        val fee = getFeeAmount(endPoint, fioAddress)
        // Widens the node's Long fee to the BigInteger that BaseChannel expects.
        return longToBigInteger(fee)
    }
}
