/*
 * Connects the wallet bridge to a Cosmos-SDK chain over REST. Before signing, a fixed REST host
 * supplies the account number and sequence, and the transaction is then built and signed through
 * callRpc. Signed transactions are posted to /txs on the network URL. When the node already holds
 * a transaction, its hash is rebuilt by getTxId from the /txs/encode output. Balances and history
 * come from other fixed hosts through the lazily built httpClient.
 */
package chain.atom

import app.chain2.ChainConfig
import app.http2.HttpClientFactory
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.HashChannel
import com.soywiz.klock.DateFormat
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midas.base.http.*
import midas.base.http.HttpProvider
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.*
import midas.base.http.*

class AtomChannel(chain: AtomChainConfig) : BaseChannel(chain) {

    // The URL is read once, at construction, so a later change of the test-net flag does not move
    // this provider.
    private val provider = HttpProvider(network.networkUrl)
    private val txHasher = HashChannel(keyManager)
    // The client is created on the first balance, account or history request, not at construction.
    private val httpClient by lazy { HttpClientFactory.createClient() }

    data class NetworkParam(
            val networkUrl: String,
            val chainId: String
    )

    // This has no backing field, so each read builds a new NetworkParam from the current test-net
    // flag; both branches give the same chain id.
    val network: NetworkParam
        get() {
            return if (ChainConfig.isTestNet())
                NetworkParam("", "cosmoshub-3")
            else
                NetworkParam("https://api.cosmos.network", "cosmoshub-3")
        }

    @Throws(Exception::class)
    override suspend fun broadcast(txData: String): BroadcastResponse {
        // The signed transaction goes out as plain text, and the node's JSON reply is read as an
        // object.
        var obj = parseObject(provider.simplePost("/txs", txData, ContentType.Text.Plain))
        // A present txhash means the node accepted the transaction; otherwise the reply's error
        // text decides the outcome.
        var txHash = obj["txhash"]?.asPrimitiveOrNull?.content
        if (txHash != null) {
            return BroadcastResponse(txHash)
        } else {
            val error = obj.getString("error")
            // A transaction the node already knows is reported as an error; its hash is computed instead
            if (error.contains("Tx already exists in cache"))
                return BroadcastResponse(getTxId(txData))
            else
                throw Exception(error)
        }
    }

    // Returns account_number first and sequence second, both kept as strings from result.value,
    // which is the form sign passes on.
    @Throws(Exception::class)
    suspend fun getAccount(address: String): Pair<String, String> {
        val urlBuilder = URLBuilder("https://us-atom-restapi.binancechain.io/auth/accounts/$address")
        val request = HttpRequestBuilder()
        request.url(urlBuilder.buildString())
        request.method = HttpMethod.Get
        val response = HttpStatement(request, httpClient).receive<String>()
        val result = parseObject(response).getJsonObject("result")
        val value = result.getJsonObject("value")
        return Pair(value.getString("account_number"), value.getString("sequence"))
    }

    // Wraps the inner tx object in a cosmos-sdk/StdTx envelope, has the node encode it, and hashes
    // the base64 result with SHA-256.
    @Throws(Exception::class)
    suspend fun getTxId(txData: String): String {
        // Throws if the signed data has no tx object.
        val tx = parseObject(txData)["tx"]!!.asJsonObject
        val stdTx = JsonObject(mapOf(
                Pair("type", JsonPrimitive("cosmos-sdk/StdTx")),
                Pair("value", tx)
        ))
        val response = provider.simplePost("/txs/encode", stdTx, JsonObject.serializer())
        val tx64 = response.asJsonObject["tx"]?.asPrimitiveOrNull?.content
        if (tx64 == null) throw Exception("Get error when getting transaction id!")
        return txHasher.hash(tx64, HashChannel.HashingType.BASE64_SHA256)
    }

    // Each call fetches the sequence anew, so a signature uses whatever sequence the host reports
    // at that moment.
    @Throws(Exception::class)
    suspend fun sign(wif: String, data: String, to: String, amount: String, gasFee: String): SignResult {
        val address = privateToAddress(wif)
        val (accountNumber, sequence) = getAccount(address)

        // Amounts are in uatom; the gas limit is fixed at 300000, while the fee amount comes from
        // gasFee.
        return SignResult(callRpc("sign", JsonObject(mapOf(
                Pair("account_number", JsonPrimitive(accountNumber)),
                Pair("chain_id", JsonPrimitive(network.chainId)),
                Pair("memo", JsonPrimitive(data)),
                Pair("sequence", JsonPrimitive(sequence)),
                Pair("from_address", JsonPrimitive(address)),
                Pair("to_address", JsonPrimitive(to)),
                Pair("denom_message", JsonPrimitive("uatom")),
                Pair("amount_message", JsonPrimitive(amount)),
                Pair("gas_fee", JsonPrimitive(300000L)),
                Pair("denom_fee", JsonPrimitive("uatom")),
                Pair("amount_fee", JsonPrimitive(gasFee)),
                Pair("private_key", JsonPrimitive(encodePrivateKey(wif)))
        ))))
    }

    override suspend fun getChainBalance(address: String): Token {
        // Works on a copy so the channel's own token balance is left untouched.
        val copy = token.copy()
        val urlBuilder = URLBuilder("https://us-atom-restapi.binancechain.io/bank/balances/$address")
        val request = HttpRequestBuilder()
        request.url(urlBuilder.buildString())
        request.method = HttpMethod.Get
        val response = HttpStatement(request, httpClient).receive<String>()
        val result = parseObject(response).getJsonArrayOrNull("result")
        // Only the first balance entry is read; a missing or empty result gives zero.
        val amount = result?.firstOrNull()?.asJsonObject?.getBigInteger("amount")
        copy.balance = amount ?: zero()
        return copy
    }

    override suspend fun getAllTransaction(address: String, token: Token, pageSize: Int, pageNum: Int): List<Transaction> {
        // Cosmostation lists only the newest pageSize transactions here, so later pages are empty.
        if (pageNum > 0) return emptyList()
        val urlBuilder = URLBuilder("https://api.cosmostation.io/v1/account/txs/$address?limit=$pageSize")
        val request = HttpRequestBuilder()
        request.url(urlBuilder.buildString())
        request.method = HttpMethod.Get
        val response = HttpStatement(request, httpClient).receive<String>()
        return parseArray(response)
                .map { it.asJsonObject }
                .mapNotNull {
                    // Transactions without a first message value are dropped by mapNotNull.
                    val msg = it.getJsonArrayOrNull("msg")?.firstOrNull()?.asJsonObject?.getJsonObjectOrNull("value")
                    if (msg != null)
                        Transaction(
                                it.getString("tx_hash"),
                                msg.getString("from_address"),
                                msg.getString("to_address"),
                                it.getJsonObjectOrNull("fee")?.getJsonArrayOrNull("amount")?.firstOrNull()?.asJsonObject?.getBigInteger("amount")?.let(
                                        fun(it: BigInteger): String {
                                            // With 6 decimals, a fee of 5000 becomes "0.005"
                                            // followed by the native symbol.
                                            return "${it.fromBigInteger().movePointByPowerOfTen(-chainInfo.decimals).stripToPlainString()} $nativeTokenSymbol"
                                        }) ?: "",
                                DateFormat.parse(it.getString("timestamp")).utc.unixMillisLong / 1000,
                                it.getString("memo"),
                                if (it.getJsonArrayOrNull("logs")?.firstOrNull()?.asJsonObject?.getString("log")?.isNotEmpty()
                                                ?: false
                                ) Transaction.TransactionStatus.ERROR
                                else Transaction.TransactionStatus.COMPLETED
                        ).also { it.token = this.token; it.rawAmount = msg.getJsonArrayOrNull("amount")?.firstOrNull()?.asJsonObject?.getBigInteger("amount") ?: zero() }
                    else null
                }
    }

    // Returns 1000 whatever paramMap holds.
    override suspend fun getFee(paramMap: HashMap<String, Any>): BigInteger {
        return 1000.toBigInteger()
    }
}
