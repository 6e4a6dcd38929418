/*
 * Reads and writes XRP Ledger account data. Transaction history comes page by page from a data
 * API. Fees, ledger index, sequence, balance and transaction submission go through JSON-RPC calls
 * to a node chosen by the test or main network setting. callJsonRpc wraps every RPC call and turns
 * a node's error_message into an exception. getSequence and isActiveAccount branch on that
 * exception's exact text. The marker field carries the paging cursor from one getAllTransaction
 * call to the next, so pages must be requested in order, starting at page 0.
 */
package app.xrp

import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import com.soywiz.klock.DateFormat
import com.soywiz.klock.parse
import app.http2.HttpClientFactory
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.content.TextContent
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.getBigInteger
import midas.base.http.getInt
import midas.base.http.getJsonObject
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction

class XRPChannel(chain: XrpChainConfig) : BaseChannel(chain) {
    val testnetParam = NetworkParam("https://s.altnet.rippletest.net:51234")
    val mainnetParam = NetworkParam("https://s1.ripple.com:51234")
    /**
     * Resolved once on first access, so a later change of the testnet flag has no effect on this
     * instance.
     */
    val networkParam by lazy { if (ChainConfig.isTestNet()) testnetParam else mainnetParam }

    private val httpClient = HttpClientFactory.createClient()
    /**
     * One cursor is shared by every address queried through this instance, whichever address it
     * was last set for.
     */
    private var marker = ""

    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, page: Int): List<Transaction> {
        // Page 0 always starts from the newest transactions by dropping any earlier cursor.
        if (page == 0) marker = ""
        val data = mutableMapOf("descending" to "true", "limit" to "$limit")
        if(marker.isNotEmpty()) data["marker"] = marker
        val urlBuilder = URLBuilder("https://data.ripple.com/v2/accounts/${address}/transactions")
        data.forEach { (key, value) -> urlBuilder.parameters.append(key, value) }
        val url = urlBuilder.buildString()

        val response = httpClient.get<String>(url)
        val jsonObject = response.parseObject()
        val nextMarker = jsonObject.getString("marker")
        // If a later page returns the same marker as before, paging is treated as finished and an
        // empty list is returned.
        if(page > 0 && marker == nextMarker) return emptyList()
        marker = nextMarker

        // A response without a transactions array gives an empty list.
        return jsonObject["transactions"]?.jsonArray?.map { it.jsonObject }?.map {
            val transactionObject = it.getValue("tx").jsonObject
            val transactionResult = it.getJsonObject("meta").getString("TransactionResult")
            // The result code's prefix picks the status: "tesSUCCESS" becomes COMPLETED, a "ter"
            // code becomes PENDING, and any other prefix, such as "tec", becomes ERROR.
            val status = when {
                transactionResult.startsWith("tes") -> Transaction.TransactionStatus.COMPLETED
                transactionResult.startsWith("ter") -> Transaction.TransactionStatus.PENDING
                else -> Transaction.TransactionStatus.ERROR
            }
            val txn = Transaction(
                it.getString("hash"),
                transactionObject.getString("Account"),
                transactionObject.getString("Destination"),
                transactionObject.getString("Fee"),
                DateFormat.FORMAT1.parse(it.getString("date")).utc.unixMillisLong / 1000,
                transactionObject.getString("DestinationTag"),
                status
            )
            // The token comes from this channel, not from the response.
            txn.token = this@XRPChannel.token
            txn.rawAmount = transactionObject.getBigInteger("Amount")
            txn
        }?: emptyList()
    }

    override suspend fun getFee(map: HashMap<String, Any>): BigInteger {
        val responseFee = callJsonRpc("server_state", mapOf())
        val state = responseFee.getJsonObject("state")
        val feeBase = state.getValue("validated_ledger").jsonObject.getLong("base_fee")
        val feeRef = state.getLong("load_base")
        val loadFactor = state.getLong("load_factor")
        // For example, base_fee 10, load_factor 512 and load_base 256 give 10 * 512 / 256 = 20
        // drops. Long division truncates any remainder.
        val openLedgerFee = feeBase * loadFactor / feeRef
        return openLedgerFee.toBigInteger()
    }

    suspend fun getLedgerCurrent(): BigInteger {
        val responseFee = callJsonRpc("ledger_current", mapOf())
        // Adds the 75-ledger offset, so a current index of 1000 gives 1075.
        return responseFee.getBigInteger("ledger_current_index").add(MAX_LEDGER_VERSION_OFFSET.toBigInteger())
    }

    private suspend fun callJsonRpc(method: String, params: Map<String, String>): JsonObject {
        // Each entry becomes its own one-key object. For example, {account=r1} becomes params
        // [{"account":"r1"}], and an empty map sends an empty array.
        val values = params.entries.map { JsonObject(mapOf(it.key to JsonPrimitive(it.value))) }
        val request = JsonObject(mapOf("method" to JsonPrimitive(method), "params" to JsonArray(values))).toString()
        val response = httpClient.post<String>(networkParam.networkUrl) {
            body = TextContent(request, contentType = ContentType.Application.Json)
        }
        // A reply without a result object fails with a generic message.
        val result = response.parseObject()["result"]?.jsonObject ?: throw Exception("Unknown Exception")
        // The node's error text becomes the exception message, which callers compare by exact
        // string.
        result["error_message"]?.jsonPrimitive?.contentOrNull?.let { error -> throw Exception(error) }
        return result
    }

    suspend fun getSequence(address: String): BigInteger {
        return try {
            val response = callJsonRpc("account_info", mapOf("account" to address))
            // An unfunded account yields sequence zero; any other lookup failure is rethrown.
            response.getValue("account_data").jsonObject.getBigInteger("Sequence") ?: BigInteger.ZERO
        } catch (e: Throwable) {
            // Only the exact "Account not found." text maps to sequence zero.
            if (e.message != "Account not found.") throw e
            BigInteger.ZERO
        }
    }

    fun signTransaction(
        privateKey: String,
        amount: BigInteger,
        fee: BigInteger,
        flags: BigInteger,
        sequence: BigInteger,
        lastLedgerSequence: BigInteger,
        destination: String,
        destinationTag: BigInteger,
        memo: String
    ): SignResult {
        // Numeric values are sent as JSON numbers, and the key goes through encodePrivateKey
        // first.
        val params = JsonObject(mapOf(
            "private_key" to JsonPrimitive(encodePrivateKey(privateKey)),
            "amount" to JsonPrimitive(amount),
            "fee" to JsonPrimitive(fee),
            "flags" to JsonPrimitive(flags),
            "sequence" to JsonPrimitive(sequence),
            "last_ledger_sequence" to JsonPrimitive(lastLedgerSequence),
            "destination" to JsonPrimitive(destination),
            "destination_tag" to JsonPrimitive(destinationTag),
            "memo" to JsonPrimitive(memo)
        ))
        return SignResult(callRpc("sign", params))
    }

    override suspend fun broadcast(txBlob: String): BroadcastResponse {
        // The blob is sent in upper case whatever case the caller passes.
        val params = mapOf("tx_blob" to txBlob.toUpperCase())
        val response = callJsonRpc("submit", params)
        // Any code other than success or a retryable "ter" result throws; those return the hash.
        if(response.getInt("engine_result_code") != 0 && !response.getString("engine_result").startsWith("ter")) {
            throw Exception(response.getString("engine_result_message"), Throwable(response.getString("engine_result")))
        }
        // The hash is read from the node's echoed tx_json.
        return BroadcastResponse(response.getJsonObject("tx_json").getString("hash"), "Transaction success!")
    }

    suspend fun isActiveAccount(address: String): Boolean {
        // Any failure other than "Account not found." still returns true.
        return try { callJsonRpc("account_info", mapOf("account" to address)); true }
        catch (e: Exception) { e.message != "Account not found." }
    }

    override suspend fun fetchToken(address: String): Token {
        val accountInfo = callJsonRpc("account_info", mapOf("account" to address))
        // A missing account_data or Balance gives zero. An unknown account has already thrown
        // inside callJsonRpc.
        val balance = accountInfo["account_data"]?.jsonObject?.getBigInteger("Balance") ?: BigInteger.ZERO
        // Works on a copy, so the channel's own token keeps its balance.
        val token = this.token.copy()
        token.balance = balance
        return token
    }

    data class NetworkParam(val networkUrl: String)

    companion object {
        /**
         * Number of ledgers added to the current index by getLedgerCurrent.
         */
        private const val MAX_LEDGER_VERSION_OFFSET = 75L
    }
}
