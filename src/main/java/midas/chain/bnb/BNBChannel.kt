/*
 * Connects a wallet to the Binance Chain DEX node API, for account, order, market and broadcast
 * calls, and to the explorer API, for transfer history and asset metadata. Both loadTokens and
 * getAllTransaction first call fetchTokenIfNeeded so the shared tokens cache holds every asset the
 * response mentions. Only then do they match rows against that cache by tokenId or symbol. Rows
 * whose asset is still absent are dropped. Signing goes through callRpc with method "sign", and
 * broadcast posts the signed text to the node.
 */
package midas.chain.bnb

import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.chain2.ChainConfig
import io.ktor.http.ContentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import midas.math.exp
import midas.math.fromInt
import midas.base.exception.NetworkException
import midas.base.http.HttpProvider
import midas.base.http.getDouble
import midas.base.http.getInt
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.getDecimal
import midas.base.http.parseArray
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import chain.bnb.BnbWallet
import java.math.BigInteger

class BNBChannel(chain: BnbWallet) : BaseChannel(chain) {

    /**
     * Returns the hrp captured at construction, so it is "bnb" on mainnet and "tbnb" on testnet.
     */
    override val memo: String get() {
        return symbol
    }

    override suspend fun loadTokens(address: String): List<Token> {
        return mutableListOf<Token>().apply {
            // Only balances with a positive free amount are kept; a missing balances field leaves
            // the result empty.
            val balances = getAccount(address).parseObject()["balances"]?.jsonArray
                ?.map { it.jsonObject }
                ?.filter { it.getDouble("free") > 0.0 }
            balances?.map {
                it.getString("symbol")
            }?.let {
                fetchTokenIfNeeded(it)
            }
            balances?.forEach {
                val key = it.getString("symbol")
                // Cache ids look like "N@XYZ" for non-native assets, so a raw symbol from the
                // account usually matches through the symbol field, not tokenId.
                tokens.firstOrNull { t -> t.tokenId == key || t.symbol == key }
                    ?.let { token ->
                        token.balance = it.getDecimal("free").exp(token.decimals).toBigInteger()
                        add(token)
                    }
            }
        }
    }

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        rows: Int,
        total: Int
    ): List<Transaction> {
        // Derives the next page from rows already loaded: total 25, rows 10 gives 2 + 1 = page 3,
        // and total 0 gives page 1. A rows value of 0 makes the integer division throw.
        val page = (total / rows) + 1
        var result =
            getExplorerProvider().getString("txs", mapOf("address" to address, "txType" to "TRANSFER", "page" to "$page", "rows" to "$rows"))
                .parseObject()["txArray"]?.jsonArray?.map { it.jsonObject }
                ?.filter { it.getString("txAsset").isNotEmpty() }
        // Narrows results to the requested token; the default token is matched against the literal
        // asset "BNB" and others against their symbol.
        token?.run {
            result = result?.filter {
                it.getString("txAsset") == (if (isDefaultCode) "BNB" else symbol)
            }
        }

        // Makes sure every asset in the result is cached before rows are matched below.
        result?.map { it.getString("txAsset") }?.let { fetchTokenIfNeeded(it) }
        return mutableListOf<Transaction>().apply {
            result?.forEach { jr ->
                val txTx = Transaction(
                    jr.getString("txHash"),
                    jr.getString("fromAddr"),
                    jr.getString("toAddr"),
                    jr.getString("txFee") + " " + nativeTokenSymbol,
                    jr.getLong("timeStamp") / 1000,
                    jr.getString("memo"),
                    Transaction.TransactionStatus.COMPLETED
                )
                val key = jr.getString("txAsset")
                // A row whose asset is not in the cache is skipped, so the returned list can be
                // shorter than rows.
                tokens.firstOrNull { it.symbol == key || it.tokenId == key }
                    ?.let {
                        txTx.token = it
                        txTx.rawAmount = jr.getDecimal("value").exp(it.decimals).toBigInteger()
                        add(txTx)
                    }
            }
        }
    }

    /**
     * Read once when the channel is built, so a later testnet switch does not change symbol or
     * httpProvider.
     */
    private val symbol = getNetworkParam().hrp
    private val httpProvider = HttpProvider(getNetworkParam().networkUrl)

    /**
     * Created on first use only.
     */
    private val explorer by lazy {
        HttpProvider("https://explorer.binance.org/api/v1/")
    }

    private fun getExplorerProvider(): HttpProvider {
        return explorer
    }


    /**
     * Replaced as a whole by fetchTokenIfNeeded, never merged, so ids outside the latest request
     * can drop out.
     */
    private var tokens = listOf<Token>()

    // Reloads token info when any requested symbol is not cached yet
    private suspend fun fetchTokenIfNeeded(symbols: List<String>) {
        // Normalizes to cache ids: the native symbol N stays bare, and any other symbol S becomes
        // "N@S"; duplicates are removed first.
        val newTokens = symbols.distinct().map {
            if (it == nativeTokenSymbol) nativeTokenSymbol else "${nativeTokenSymbol}@$it"
        }
        val oldTokens = tokens.map { it.tokenId }
        // Refetches only when at least one id is missing. The new cache is exactly what
        // fetchTokens returns for this request.
        if (newTokens.any { !oldTokens.contains(it) }) {
            val result = fetchTokens(newTokens)
            tokens = result
        }
    }


    override suspend fun getTokenInfo(symbol: String): Token? {
        val json =
            getExplorerProvider().getString("asset", mapOf("asset" to symbol)).parseObject()
        val id = json.getInt("id")
        // The explorer reports an id of 0 when the asset is unknown, and that yields null.
        return if (id == 0) {
            null
        } else {
            Token(
                "",
                json.getString("asset"),
                nativeTokenSymbol,
                json.getString("name"),
                json.getString("mappedAsset"),
                "",
                json.getString("assetImg"),
                json.getInt("decimals", 8),
                json.getString("type"),
                false, 0, 0
            ).apply {
                price = json.getDouble("price")
                dailyChange = json.getDouble("changeRange")
            }
        }
    }

    override suspend fun fetchTokens(symbols: List<String>): List<Token> {
        val tokens = super.fetchTokens(symbols)
        // Ids the base lookup did not return are fetched one by one from the explorer. Unknown
        // ones are dropped by mapNotNull, so the result can be shorter than symbols.
        return tokens + symbols.filterNot { tokens.map { t -> t.tokenId }.contains(it) }
            .mapNotNull {
                println("Download $it")
                getTokenInfo(it)
            }
    }

    override suspend fun getFee(map: HashMap<String, Any>): BigInteger {
        // The fee is fixed and does not depend on map.
        return fromInt(7500)
    }

    @Throws(Exception::class)
    override suspend fun broadcast(txData: String): BroadcastResponse {
        val json = httpProvider.simplePost("/api/v1/broadcast", txData, ContentType.Text.Plain)
        // An empty response array raises NetworkException; a first element without "hash" fails at
        // the !! below.
        val element = json.parseArray().jsonArray.firstOrNull() ?: throw NetworkException()
        val hash = element.jsonObject["hash"]!!.jsonPrimitive.content
        return BroadcastResponse(hash, "Transaction success!")
    }

    @Throws(Exception::class)
    suspend fun getAccount(address: String): String {
        return httpProvider.getString(
            "/api/v1/account/$address"
        )
    }

    @Throws(Exception::class)
    suspend fun getOpenOrders(address: String, symbol: String): String {
        return httpProvider.getString(
            "/api/v1/orders/open?address=$address&symbol=$symbol"
        )
    }


    @Throws(Exception::class)
    suspend fun getClosedOrders(address: String, symbol: String): String {
        return httpProvider.getString(
            "/api/v1/orders/closed?address=$address&symbol=$symbol"
        )
    }

    @Throws(Exception::class)
    suspend fun getDepth(symbol: String, limit: Int): String {
        return httpProvider.getString(
            "/api/v1/depth?symbol=$symbol&limit=$limit"
        )
    }

    @Throws(Exception::class)
    suspend fun getCustomMarkets(): String {
        return httpProvider.getString(
            "/api/v1/markets?limit=1000"
        )
    }

    @Throws(Exception::class)
    suspend fun getTicker24hr(symbol: String?): String {
        // A null symbol sends the request with no query parameters.
        return httpProvider.getString("/api/v1/ticker/24hr", symbol?.let { mapOf("symbol" to it) } ?: mapOf())
    }

    fun getNetworkParam(): NetworkParam {
        // Evaluated on every call, so callers other than the cached fields follow the current
        // network setting.
        return if (ChainConfig.isTestNet()) NetworkParam("https://testnet-dex.binance.org", "Binance-Chain-Nile", "tbnb")
        else NetworkParam("https://dex.binance.org", "Binance-Chain-Tigris", "bnb")
    }

    fun signTransaction(
        privateKey: String,
        type: String,
        accountNumber: String,
        sequence: String,
        memo: String,
        msgs: JsonArray,
        source: String,
        data: String?,
        chainId: String,
        hrp: String
    ): SignResult {
        // Sends one flat JSON request to the "sign" RPC, with the private key passed through
        // encodePrivateKey first.
        val dataResult = callRpc(
            "sign",
            buildJsonObject {
                put("private_key", encodePrivateKey(privateKey))
                put("type", type)
                put("account_number", accountNumber)
                put("chain_id", chainId)
                put("hrp", hrp)
                put("sequence", sequence)
                put("source", source)
                put("memo", memo)
                // A null data value is sent as JSON null, so the "data" key is always present in
                // the request.
                if (data != null) put("data", data) else put("data", JsonNull)
                put("msgs", msgs)
            }
        )

        return SignResult(dataResult)
    }


    /**
     * Forwards the caller's payload unchanged to the same "sign" RPC used by signTransaction.
     */
    fun signPayload(payload: JsonObject): SignResult {
        val result =
            callRpc("sign", payload)

        return SignResult(result)
    }

    /**
     * Groups the node base URL, the chain id used when signing, and the address prefix (hrp) for
     * one network.
     */
    data class NetworkParam(val networkUrl: String, val chainId: String, val hrp: String)
}
