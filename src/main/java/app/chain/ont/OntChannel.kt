/*
 * Talks to a node over HTTP for one chain: it posts signed transactions, reads the gas price and
 * builds transfer signatures through the inherited callRpc. The node address is picked once from
 * the test-net flag, the first time the selected parameters are read. One HTTP client built from
 * that address serves both broadcast and fee lookups.
 */
package app.chain.ont

import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import com.soywiz.klock.DateTime
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import midas.base.http.HttpProvider
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.longToBigInteger

class OntChannel(chain: OntChainConfig) : BaseChannel(chain) {
    data class NetworkParam(val networkUrl: String)

    private val mainParam: NetworkParam = NetworkParam("https://polaris1.ont.io:10334")
    private val testParam: NetworkParam = NetworkParam("https://polaris1.ont.io:10334")

    /**
     * This is forced during construction because httpProvider below reads it. mainParam and
     * testParam must stay declared above it, or the lazy block would read them before they are
     * set.
     */
    private val paramProvider: NetworkParam by lazy { if (ChainConfig.isTestNet()) getTestParam() else getMainParam() }
    private val httpProvider: HttpProvider = HttpProvider(getSelectedParam().networkUrl)

    override suspend fun broadcast(s: String): BroadcastResponse {
        // The body wraps the signed data in a sendrawtransaction action, and preExec=0 travels in
        // the query string.
        val json = httpProvider.simplePost("/api/v1/transaction?preExec=0",
                JsonObject(mapOf(
                        "Action" to JsonPrimitive("sendrawtransaction"),
                        "Version" to JsonPrimitive("1.0.0"),
                        "Data" to JsonPrimitive(s))
                ), JsonObject.serializer())
        val resultElement = json.jsonObject["Result"]
        val result = if (resultElement != null) {
            resultElement
                    .jsonPrimitive.content
        } else null
        // A present Result field, read as its string content, is the only success path; a missing
        // field throws.
        return result?.let { BroadcastResponse(it, "Transaction success!") }
                ?: throw Exception("Get error when broadcast!")
    }

    fun getNowSeconds(): Long {
        // nowUnixLong counts milliseconds, so 5,250 ms gives 5 seconds, and integer division drops
        // the remainder.
        return DateTime.nowUnixLong() / 1000L
    }

    fun getMainParam(): NetworkParam {
        return this.mainParam
    }

    fun getSelectedParam(): NetworkParam {
        return this.paramProvider
    }

    fun getTestParam(): NetworkParam {
        return this.testParam
    }

    fun signTransfer(privateKey: String, fromAddr: String, toAddr: String,
                     amount: String, gasPrice: Long, nonce: Long, gasLimit: Long = 20000,
                     version: Int = 0): SignResult {
        // gasLimit defaults to 20000 and version to 0 when callers such as the chain service leave
        // them out.
        val json = callRpc("sign", JsonObject(mapOf(
                "private_key" to JsonPrimitive(privateKey),
                "from_address" to JsonPrimitive(fromAddr),
                "to_address" to JsonPrimitive(toAddr),
                "amount" to JsonPrimitive(amount),

                "version" to JsonPrimitive(version),
                "nonce" to JsonPrimitive(nonce),
                "gas_price" to JsonPrimitive(gasPrice),
                "gas_limit" to JsonPrimitive(gasLimit)
        )))
        return SignResult(json)
    }

    override suspend fun getAllTransaction(address: String, token: Token, page: Int, pageSize: Int): List<Transaction> {
        TODO("Not yet implemented")
    }

    override suspend fun getFee(map: HashMap<String, Any>): BigInteger {
        // The !! throws if the response has no Result, while a Result without gasprice throws the
        // message below instead.
        val json = httpProvider.simpleGet("/api/v1/gasprice").parseObject()["Result"]!!

        val fee = json.jsonObject["gasprice"]?.jsonPrimitive?.long?.longToBigInteger()
        return fee ?: throw Exception("Get error when get gas price!")
    }
}
