/*
 * Connects a wallet to a Tezos node's HTTP RPC to read an account's balance, counter and manager
 * key and the head block header, to dry-run operations through preapply, and to inject signed
 * operations. The RPC base URL is chosen once, on first use, from two NetworkParam values
 * according to ChainConfig.isTestNet(). Node calls share one lazily created client, read each
 * response body as a String and parse it as JSON. A ReceivePipelineException is unwrapped so that
 * callers see the Exception it carries. Transaction history comes from a separate indexer URL, and
 * forging and public-key derivation go through callRpc.
 */
package midas.chain.tezos

import app.wallet.bridge.ChainInfo
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.chain2.ChainConfig
import app.http2.HttpClientFactory
import io.ktor.client.call.ReceivePipelineException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.content.TextContent
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import midas.math.fromInt
import midas.base.exception.InsufficientBalanceException
import midas.base.http.getInt
import midas.base.http.getString
import midas.base.http.getBigInteger
import midas.base.http.parseArray
import midas.base.http.parseJson
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.Token
import midas.base.model.Transaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class XTZChannel(chain: ChainInfo) : BaseChannel(chain) {
    /**
     * Built on the first request and then reused by every method of this instance.
     */
    private val httpClient by lazy { HttpClientFactory.createClient() }
    private val ticker = "xtz"
    val mainnetParam = NetworkParam("https://mainnet-tezos.giganode.io")
    val testnetParam = NetworkParam("https://tezrpc.me/zeronet")

    /**
     * The test-net check runs only once, so a later change in ChainConfig does not move an
     * existing instance to the other node.
     */
    val networkParam by lazy {
        if (ChainConfig.isTestNet()) {
            testnetParam
        } else {
            mainnetParam
        }
    }

    /**
     * Used only by getHeader; ignoreUnknownKeys lets the node's extra header fields through, and
     * coerceInputValues lets mismatched values fall back to property defaults.
     */
    private val json = Json {
        isLenient = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    override val encoding: String get() {
        return ticker
    }

    override suspend fun broadcast(signedOperation: String): BroadcastResponse {
        try {
            val client = httpClient
            val url = networkParam.rpcUrl + "/injection/operation"
            // JsonPrimitive(...).toString() quotes and escapes the signed operation, so the body
            // is a JSON string literal rather than raw text.
            val body = JsonPrimitive(signedOperation).toString()
            val builder = HttpRequestBuilder()
            builder.url(url)
            builder.method = HttpMethod.Post
            builder.body = TextContent(body, ContentType.Application.Json)
            val response = client.request<String>(builder)
            // The node answers with a JSON string, and its content becomes txHash.
            return BroadcastResponse(txHash = parseJson(response).jsonPrimitive.content)
        } catch (e: ReceivePipelineException) {
            // Rethrow the original failure hidden inside the receive pipeline
            val cause = e.cause
            // Only a cause that is an Exception is rethrown; a null cause or an Error falls
            // through to rethrowing the wrapper itself.
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            // All other exceptions propagate unchanged; every node call in this class uses this
            // same pair of handlers.
            throw e
        }
    }

    override suspend fun getChainBalance(address: String): Token {
        try {
            val url = networkParam.rpcUrl + "/chains/main/blocks/head/context/contracts/$address/balance"
            val client = httpClient
            val builder = HttpRequestBuilder()
            builder.url(URLBuilder(url).buildString())
            builder.method = HttpMethod.Get
            val response = client.request<String>(builder)
            val element = parseJson(response)
            val token = this.token.copy()
            // The node returns the amount as a quoted decimal string: "1500000" parses to
            // BigInteger 1500000. The balance is set on a copy, so this.token itself is never
            // changed here.
            token.balance = BigInteger(element.jsonPrimitive.content)
            return token
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    override suspend fun getFee(map: HashMap<String, Any>): BigInteger {
        // A fixed 1420, whatever the map holds.
        return fromInt(1420)
    }

    override suspend fun getAllTransaction(address: String, token: Token, page: Int, offset: Int): List<Transaction> {
        // The indexer is read in a single request, so only offset 0 (or a negative offset) returns
        // data; page is never used, and any positive offset returns an empty list.
        if (offset > 0) return emptyList()

        val client = httpClient
        val txUrl = "https://blockatlas.trustwallet.com/v2/tezos/transactions/$address"
        val builder = HttpRequestBuilder()
        builder.url(URLBuilder(txUrl).buildString())
        builder.method = HttpMethod.Get
        val response = client.request<String>(builder)
        // A response without "docs" gives an empty list, but a "docs" value that is not an array
        // makes jsonArray throw.
        return parseObject(response).get("docs")?.let { it.jsonArray }?.let {
            it.map { element ->
                val json = withJsonDefaults(Json.Default)
                val transaction = json.decodeFromJsonElement(Transaction.serializer(), element)

                // Transactions without a "metadata" object keep whatever token and rawAmount the
                // decoder gave them.
                element.jsonObject["metadata"]?.let { it.jsonObject }?.let {
                    // The metadata "value" replaces the decoded amount, and the caller's token is
                    // attached by default.
                    transaction.token = token ?: this.token
                    transaction.rawAmount = it.getBigInteger("value")
                    // Both keys must be present; metadata with "symbol" but no "decimals" keeps
                    // the token set just above.
                    if (it.containsKey("symbol") && it.containsKey("decimals")) {
                        transaction.token = Token(
                            chainCode = nativeTokenSymbol,
                            symbol = it.getString("symbol"),
                            decimals = it.getInt("decimals")
                        )
                    }
                }

                transaction
            }
        } ?: emptyList()
    }

    suspend fun getHeader(): ChainHeader {
        try {
            val client = httpClient
            val url = networkParam.rpcUrl + "/chains/main/blocks/head/header"
            val builder = HttpRequestBuilder()
            builder.url(URLBuilder(url).buildString())
            builder.method = HttpMethod.Get
            val response = client.request<String>(builder)
            // Decoded with the lenient json configured above, not with the default parser.
            return json.decodeFromString(ChainHeader.serializer(), response)
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    suspend fun getSequence(address: String): BigInteger {
        try {
            val client = httpClient
            val url = networkParam.rpcUrl + "/chains/main/blocks/head/context/contracts/$address/counter"
            val builder = HttpRequestBuilder()
            builder.url(URLBuilder(url).buildString())
            builder.method = HttpMethod.Get
            val response = client.request<String>(builder)
            // The counter arrives as a quoted decimal string, so "42" becomes 42, the value the
            // node reports with nothing added.
            return BigInteger(parseJson(response).jsonPrimitive.content)
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    suspend fun getManagerKey(address: String): String {
        try {
            val url = networkParam.rpcUrl + "/chains/main/blocks/head/context/contracts/$address/manager_key"
            // Uses the client's get shortcut instead of an HttpRequestBuilder; the same exception
            // unwrapping still applies.
            val response = httpClient.get<String>(url)
            return parseJson(response).jsonPrimitive.content
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    suspend fun preapplyOperations(operation: JsonObject): Boolean {
        try {
            val url = networkParam.rpcUrl + "/chains/main/blocks/head/helpers/preapply/operations"
            // preapply takes a list of operations, so the single operation is wrapped in a
            // one-element array.
            val body = JsonArray(listOf(operation)).toString()
            val client = httpClient
            val builder = HttpRequestBuilder()
            builder.url(url)
            builder.method = HttpMethod.Post
            builder.body = TextContent(body, ContentType.Application.Json)
            val response = client.request<String>(builder)
            /*
            [
              {
                 "contents" ：[
                   {
                     "metadata" ：{
                       "operation_result" : {
                         "errors": [
                             {
                               "id": "proto.008-Point47.contract.balance_too_low"
                             }
                         ]
                       }
                     }
                   }
                 ]
               }
            ]
             */
            parseArray(response).jsonArray.forEach { contents ->
                contents.jsonObject["contents"]?.let { it.jsonArray }?.forEach { operationResult ->
                    operationResult.jsonObject["metadata"]?.let {
                        it.jsonObject
                    }?.get("operation_result")?.let {
                        it.jsonObject
                    }?.get("errors")?.let {
                        it.jsonArray
                    }?.get(0)?.let {
                        it.jsonObject
                    }?.get("id")?.let {
                        it.jsonPrimitive
                    }?.let {
                        it.contentOrNull
                    }?.let {
                        // Only the first error of each content entry is read. An id such as the
                        // one in the sample above, which contains balance_too_low, becomes
                        // InsufficientBalanceException, and any other id is thrown as a plain
                        // Exception carrying that id. The first failing entry stops the scan.
                        if (it.contains("balance_too_low")) {
                            throw InsufficientBalanceException()
                        }
                        throw Exception(it)
                    }
                }
            }

            // Reached only when no content entry had a first error with a readable id.
            return true
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    fun forgeOperation(opOb: JsonObject): String {
        try {
            // callRpc is given the method name "forgeOperationList" and the operation object, and
            // the string content of its JSON primitive result is returned.
            val jsonElement = callRpc("forgeOperationList", opOb)
            return jsonElement.jsonPrimitive.content
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    fun generateEdPublicKey(privateKey: String): String {
        try {
            // The private key goes in the params object under "private_key", and the result's
            // string content is returned as the public key.
            val jsonElement = callRpc("generateEDPK", JsonObject(mapOf(
                    "private_key" to JsonPrimitive(privateKey)
            )))
            return jsonElement.jsonPrimitive.content
        } catch (e: ReceivePipelineException) {
            val cause = e.cause
            if (cause is Exception) {
                throw cause
            }
            throw e
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Paths are joined to rpcUrl with plain string concatenation, so the main-net URL plus
     * "/injection/operation" becomes the full endpoint; a trailing slash on rpcUrl would produce a
     * double slash.
     */
    data class NetworkParam(val rpcUrl: String)
}
