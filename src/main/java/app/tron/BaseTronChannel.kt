/*
 * Base for Tron channels that talk JSON over HTTP to the node at getBaseUrl. It reads account data
 * and account resources and merges them in getAccountDetail. broadcast and request both run the
 * node's reply through checkError, which turns either of two error shapes into an exception. Ktor
 * ReceivePipelineException wrappers are unwrapped so callers see the underlying failure. Fees are
 * always reported as zero.
 */
package app.tron

import hex.HexEncoder
import midas.base.http.JsonFormat
import midas.base.http.asObject
import midas.base.http.asPrimitive
import midas.base.http.isTrue
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.ChainInfo
import io.ktor.client.call.ReceivePipelineException
import java.math.BigInteger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import midas.base.exception.NetworkException
import midas.base.http.HttpProvider
import midas.base.http.getFirstNonBlankString
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.chain.tron.model.AccountDetail
import midas.chain.tron.model.AccountResourceDetail
import midas.chain.tron.model.FrozenAsset
import midas.math.getZero

abstract class BaseTronChannel(chain: ChainInfo) : BaseChannel(chain) {

    private val json = withJsonDefaults(JsonFormat)
    override suspend fun getFee(inputs: HashMap<String, Any>): BigInteger = getZero()

    /**
     * Lazy, so the subclass's getBaseUrl is first called on first use, not while the base class is
     * being constructed.
     */
    private val httpProvider by lazy { HttpProvider(getBaseUrl()) }

    abstract fun getBaseUrl(): String

    fun getProvider(): HttpProvider = httpProvider

    fun getJson(): JsonFormat = json
    /**
     * Handles two error shapes: a non-empty "code" field, or a non-blank "Error" field.
     */
    private fun JsonObject.checkError() {
        val code = this["code"]?.asPrimitive()?.content
        if (!code.isNullOrEmpty()) {
            val message = this["message"]?.asPrimitive()?.content
            // Decoded message split into words at each upper-case letter.
            throw Exception(message?.let {
                Regex("(?=\\p{Upper})").split(String(HexEncoder.decode(it)).capitalize(), 0).joinToString(" ")
            } ?: code)
        }
        val errorMessage = this["Error"]?.asPrimitive()?.content.orEmpty()
        if (errorMessage.isNotBlank()) {
            // Removes each "class name :" prefix; e.g. "class a.b.Foo : bad input" becomes "bad
            // input".
            throw Exception(Regex("class [a-zA-Z._]+ :").replace(errorMessage, "").trim())
        }
    }


    open suspend fun fetchAccount(
        address: String
    ): AccountDetail {
        return try {
            val response = getProvider().getString(
                endPoint = "wallet/getaccount",
                params = mapOf("address" to address)
            )
            getJson().decodeFromString(AccountDetail.serializer(), response)
        } catch (e: ReceivePipelineException) {
            // Rethrows the wrapped cause when it is an Exception; otherwise rethrows the wrapper
            // itself.
            throw e.cause as? Exception ?: e
        }
    }

    open suspend fun fetchAccountResource(
        address: String
    ): AccountResourceDetail {
        return try {
            val response = getProvider().getString(
                endPoint = "wallet/getaccountresource",
                params = mapOf("address" to address)
            )
            getJson().decodeFromString(AccountResourceDetail.serializer(), response)
        } catch (e: ReceivePipelineException) {
            throw e.cause as? Exception ?: e
        }
    }

    /**
     * Makes two requests in sequence. It attaches the resource data, then tags the bandwidth and
     * energy frozen entries, skipping any that are absent.
     */
    suspend fun getAccountDetail(address: String): AccountDetail {
        val accountDetail = fetchAccount(address)
        accountDetail.setResource(fetchAccountResource(address))
        accountDetail.getFrozenForBandwidth()?.type = FrozenAsset.FrozenType.BANDWIDTH
        accountDetail.getFrozenForEnergy()?.type = FrozenAsset.FrozenType.ENERGY
        return accountDetail
    }

    override suspend fun broadcast(signedTransaction: String): BroadcastResponse {
        try {
            println(signedTransaction)
            val broadcast = getProvider().simplePost("wallet/broadcasttransaction", signedTransaction)
            val json = broadcast.parseObject()
            println(json)
            json.checkError()
            // Only a literal true result counts as success; a missing or false result raises
            // NetworkException.
            if (json["result"]?.asPrimitive()?.isTrue() != true) {
                throw NetworkException()
            }
            // The hash is read from the signed transaction that was sent, taking the first
            // non-blank of txID, txid or tx_id, not from the node's reply.
            return BroadcastResponse(
                txHash = getJson().parseToJsonElement(signedTransaction).asObject()
                    .getFirstNonBlankString(arrayOf("txID", "txid", "tx_id"))
            )
        } catch (e: ReceivePipelineException) {
            throw e.cause as? Exception ?: e
        }
    }

    suspend fun request(
        path: String,
        param: JsonElement
    ): JsonElement {
        val jsonObject = getProvider().simplePost(
            path, param.toString()
        ).parseObject()
        jsonObject.checkError()
        // Only an explicit false in result.result fails here; if the field is absent, the call
        // goes on.
        val result = jsonObject["result"]?.asObject()?.get("result")?.asPrimitive()?.isTrue()
        if (result == false) {
            throw Exception("Can not request $path")
        }
        // A reply that carries its own txID or txid is returned whole; otherwise its nested
        // transaction object must carry one.
        if (jsonObject.getFirstNonBlankString(arrayOf("txID", "txid")).isNotEmpty()) {
            return jsonObject
        }
        val transactionId = jsonObject["transaction"]?.asObject()?.getFirstNonBlankString(arrayOf("txID", "txid"))
        if (transactionId.isNullOrEmpty()) {
            throw Exception("Can not request $path")
        }
        // The nested transaction is present here, because its id was found non-empty above.
        return jsonObject["transaction"]!!.asObject()
    }
}
