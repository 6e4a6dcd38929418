/*
 * Gives a chain's wallet code one base: key, address and signing work goes to
 * CoinRegistry.coinChannel with this chain's native symbol, encoding and key options, while
 * balances, history and prices go through a per-address cache and the shared CoinRegistry.tokens
 * map. getBalances serves a cached list younger than 60 seconds, or else calls loadTokens, stamps
 * this chain's code on each token and registers it. It then keeps the nonzero or default tokens,
 * caches them and fills prices through fetchPrices. fetchTokens and fetchPrices treat a registry
 * entry as fresh for 15 minutes after its lastUpdate. getTransactions can drop an address's cache
 * entry, so that the next getBalances reloads.
 */
package app.wallet.bridge

import com.soywiz.klock.DateTime
import java.math.BigInteger
import java.util.Locale
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import midas.base.http.HttpProvider
import midas.base.http.getDouble
import midas.base.http.getJsonObjectOrNull
import midas.base.http.parseElement
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.ChannelPayLoad
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO
import midas.math.getZero
import midas.service.coingecko.CoingeckoSDK
import util.data.nowMillis

abstract class BaseChannel(val chainInfo: ChainInfo) : BlockChain {

    /**
     * Passed as the key encoding to every coinChannel key call in this class; "hex" unless a
     * subclass overrides it.
     */
    open val encoding: String
        get() = "hex"
    open val memo: String
        get() = ""
    open val derivationPath: String
        get() = ""

    // address -> (time cached, tokens with balance)
    val cache: HashMap<String, Pair<Long, List<Token>>> = hashMapOf()

    /**
     * Built on first use; only fetchTokens posts to it.
     */
    private val httpProvider: HttpProvider by lazy { HttpProvider("https://api.wallet-backend.example/") }

    override val nativeTokenSymbol: String
        get() = chainInfo.nativeToken.symbol
    val token: Token
        get() = chainInfo.nativeToken
    open val networkName: String
        get() = chainInfo.networkName
    val keyManager: NativeCall
        get() = CoinRegistry.coinChannel.nativeCall
    /**
     * A negative value means no wifVersion option is sent; zero or more is sent as {"wifVersion":
     * n} by verifyPrivateKey, deriveFromMnemonic and privateToAddress.
     */
    open val wifVersion: Int
        get() = -1

    open val addressIndex: Int
        get() = -1

    open val changeIndex: Int
        get() = -1

    open fun encodePrivateKey(privateKey: String): String {
        return CoinRegistry.coinChannel.formatPrivateKey(
            nativeTokenSymbol, privateKey, encoding
        )
    }

    /**
     * Filters by each token's own lastUpdate, not the entry time; returns null when the address has
     * no entry.
     */
    fun getRecentTokens(address: String): List<Token>? {
        return cache[address]?.second?.filter {
            (it.lastUpdate + 60_000) > nowMillis()
        }
    }

    private fun freshCachedTokens(address: String): List<Token>? {
        // Goes by the entry's own time: an entry written at t is reused until t + 60,000 ms,
        // whatever each token's lastUpdate is.
        return cache[address]?.takeIf { (it.first + 60_000) > nowMillis() }?.second
    }

    open suspend fun getTokenInfo(symbol: String): Token? {
        return fetchTokens(listOf(symbol)).firstOrNull()
    }

    suspend fun getTransactions(address: String, token: Token, from: Int, to: Int): List<Transaction> {
        // Each transaction gets this chain's code. A non-contract one is IN when its to matches
        // address ignoring case, else OUT, and takes the registry token of the same lowercased
        // symbol only if that token is on this chain.
        val transactions = getAllTransaction(address, token, from, to).also {
            it.forEach { tx ->
                tx.token.chainCode = chainInfo.nativeToken.chainCode
                if (tx.direction != Transaction.TransactionDirection.SMART_CONTRACT) {
                    tx.direction = if (tx.to.equals(address, true)) {
                        Transaction.TransactionDirection.IN
                    } else {
                        Transaction.TransactionDirection.OUT
                    }
                    tx.token = CoinRegistry.tokens[tx.token.symbol.lowercase(Locale.getDefault())]?.takeIf { it.chainCode == tx.token.chainCode } ?: tx.token
                }
            }
        }
        // The first transaction's seconds become ms. With a cache entry at 1,000,000 ms and
        // timeInSecond 950, 950,000 + 60,000 = 1,010,000 > 1,000,000, so the entry is removed and
        // the next getBalances reloads.
        transactions.firstOrNull()?.timeInSecond?.times(1_000)?.let { ts ->
            cache[address]?.first?.let {
                if (ts + 60_000 > it) {
                    cache.remove(address)
                }
            }
        }
        return transactions
    }

    open fun verifyAddress(address: String): Boolean {
        return CoinRegistry.coinChannel.isValidAddress(
            nativeTokenSymbol, address, memo, addressIndex, changeIndex, derivationPath
        )
    }

    open fun isValidMnemonic(mnemonic: String): Boolean {
        // Checks only the word count on single spaces: 12 or 24 words pass, 13 fails, and an empty
        // string splits to one empty word, so it fails too.
        val split = mnemonic.split(" ")
        return split.isNotEmpty() && split.size % 3 == 0
    }

    open fun verifyPrivateKey(privateKey: String): Boolean {
        return CoinRegistry.coinChannel.isValidPrivateKey(
            nativeTokenSymbol,
            privateKey,
            encoding,
            if (wifVersion >= 0) mapOf("wifVersion" to JsonPrimitive(wifVersion)) else mapOf()
        )
    }

    open fun deriveFromMnemonic(mnemonic: String): String {
        // A failed count check throws before any derivation. Otherwise the path comes from
        // chainInfo.getDerivationPath() and the fifth argument is an empty string.
        if (isValidMnemonic(mnemonic)) {
            return CoinRegistry.coinChannel.mnemonicToPrivateKey(
                nativeTokenSymbol, mnemonic, encoding, chainInfo.getDerivationPath(), "",
                if (wifVersion >= 0) mapOf("wifVersion" to JsonPrimitive(wifVersion)) else mapOf()
            )
        } else {
            throw Exception("Mnemonic wrong seed word!")
        }
    }

    open fun privateToAddress(privateKey: String): String {
        // A blank key gives "" without calling the channel.
        return if (!privateKey.isBlank()) {
            CoinRegistry.coinChannel.privateToAddress(
                this.nativeTokenSymbol, privateKey, encoding, memo, addressIndex, derivationPath,
                if (wifVersion >= 0) mapOf("wifVersion" to JsonPrimitive(wifVersion)) else mapOf()
            )
        } else ""
    }

    open fun formatWif(privateKey: String, format: String): String {
        // The key is first turned into an address, and that address is what gets reformatted.
        val address = privateToAddress(privateKey)
        return formatAddress(address, format)
    }

    open fun getPublicKey(privateKey: String): String {
        return CoinRegistry.coinChannel.privateToPublicKey(nativeTokenSymbol, privateKey, encoding)
    }

    open fun signMessage(privateKey: String, message: String): String {
        return CoinRegistry.coinChannel.signHashedMessage(
            nativeTokenSymbol, privateKey, message
        )
    }

    open fun signHash(privateKey: String, message: String): String {
        return CoinRegistry.coinChannel.signMessage(nativeTokenSymbol, privateKey, message)
    }

    override fun formatAddress(address: String, format: String): String {
        return CoinRegistry.coinChannel.formatAddress(nativeTokenSymbol, address, format)
    }

    open fun callRpc(method: String, input: JsonElement): JsonElement {
        // The payload carries this chain's symbol, so coinChannel can route the method; the string
        // reply is parsed as JSON.
        return CoinRegistry.coinChannel.execute(ChannelPayLoad(nativeTokenSymbol, method, input)).parseElement()
    }

    open suspend fun refreshTokens(address: String, tokens: List<Token>): List<Token> {
        // The result keeps the input's order and length. Each token is swapped for the balance
        // entry with the same symbol, and tokens with no match stay as given.
        val output = getBalances(address)
        val mutableTokens = tokens.toMutableList()
        tokens.forEachIndexed { index: Int, token: Token ->
            output.find { it.symbol == token.symbol }?.let {
                mutableTokens[index] = it
            }
        }
        return mutableTokens
    }

    /** History is empty unless a subclass overrides it. */
    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, offset: Int): List<Transaction> = emptyList()

    /** Zero unless a subclass overrides it. */
    override suspend fun getFee(params: HashMap<String, Any>): BigInteger = getZero()

    /** The fee estimate of a transfer: the chain's getFee, unless a subclass estimates gas of its own. */
    open suspend fun estimateGas(txMap: HashMap<String, Any>): BigInteger = getFee(txMap)

    /** The fee for a plain transfer, unless a subclass reads a gas price of its own. */
    open suspend fun getGasPrice(): BigInteger = getFee(hashMapOf())

    /** A copy of the native token with no balance read, unless a subclass reads it. */
    override suspend fun getChainBalance(address: String): Token = chainInfo.nativeToken.copy()

    /** None unless a subclass reads them (only UTXO chains have any). */
    override suspend fun getUTXOs(address: String): List<UTXO> = emptyList()

    /** Subclasses that can broadcast must override this, because the base version always throws. */
    override suspend fun broadcast(raw: String): BroadcastResponse = throw UnsupportedOperationException()

    /**
     * The argument goes to getChainBalance unchanged, so the address loadTokens passes reaches it
     * as the address.
     */
    open suspend fun fetchToken(symbol: String): Token {
        return getChainBalance(symbol)
    }

    open suspend fun loadTokens(address: String): List<Token> {
        return listOf(fetchToken(address))
    }

    suspend fun getBalances(address: String): List<Token> {
        // Fresh cached tokens skip loading. Otherwise loaded tokens take this chain's code before
        // cacheToken, so a registry copy made there carries this chain's code.
        return (freshCachedTokens(address) ?: run {
            loadTokens(address).also {
                it.forEach { token ->
                    if (token.chainCode != chainInfo.nativeToken.chainCode) {
                        token.chainCode = chainInfo.nativeToken.chainCode
                    }
                }
                // chainCode is set first so the registry copy carries this chain's code.
                it.forEach(::cacheToken)
            }
        }).let {
            val now = nowMillis()
            // Default-code tokens stay even at zero balance; others need a positive balance. The
            // filtered list is stored under the current time, so both paths restart the 60 s
            // window.
            it.filter { token -> token.isDefaultCode || token.balance > getZero() }.also { tokens ->
                cache.put(address, Pair(now, tokens.toMutableList()))
            }
        }.let { fetchPrices(cache[address]!!.second) }
    }

    private fun cacheToken(token: Token) {
        // Registry keys are symbols lowercased with the default locale, the same as every lookup
        // in this class.
        val mSymbol = token.symbol.lowercase(Locale.getDefault())
        if (!CoinRegistry.tokens.containsKey(mSymbol)) {
            // Only the first token seen per symbol is stored, with lastUpdate 0 so price lookups
            // treat it as stale. After that only a new non-empty logo replaces the stored one.
            CoinRegistry.tokens.put(mSymbol, token.copy(lastUpdate = 0))
        }
        CoinRegistry.tokens[mSymbol]?.let {
            if (token.logo.isNotEmpty() && !token.logo.equals(it.logo, true)) {
                it.logo = token.logo
            }
        }
    }

    open suspend fun fetchTokens(symbols: List<String>): List<Token> {
        // Milliseconds, to compare against lastUpdate.
        val now = DateTime.nowUnixLong()
        val cached = arrayListOf<Token>()
        val uncached = arrayListOf<String>()
        symbols.forEach { symbol ->
            val cache = CoinRegistry.tokens[symbol.lowercase(Locale.getDefault())]
            // Fresh for 900,000 ms (15 min): an entry updated at 1,000,000 is served from the
            // registry until 1,900,000, and after that its symbol is requested.
            if (cache != null && (cache.lastUpdate + 900_000) > now) {
                cached.add(cache)
            } else {
                uncached.add(symbol)
            }
        }
        if (uncached.isEmpty()) {
            return cached
        } else {
            // The request asks for USD rates of the uncached symbols only, as the symbol list as
            // given.
            val params: Map<String, JsonElement> = mapOf(
                Pair("fromCodes", Json.withJsonDefaults().encodeToJsonElement<List<String>>(uncached)),
                Pair(
                    "toCodes", JsonArray(listOf(JsonPrimitive("USD")))
                )
            )
            println("Fetch prices: $params")
            // Beyond 10 s, withTimeout throws a TimeoutCancellationException, which is not caught
            // here.
            val resp = withTimeout(10_000) {
                httpProvider.simplePost("token/v1/prices", Json.withJsonDefaults().encodeToString(params)).parseObject()
            }
            // When data or items is absent the method returns an empty list.
            val items = resp.getJsonObjectOrNull("data")?.getJsonObjectOrNull("items") ?: return listOf()
            if (items.isEmpty()) {
                uncached.mapNotNull {
                    CoinRegistry.tokens[it.lowercase(Locale.getDefault())]
                }.forEach {
                    // With no items, the uncached symbols present in the registry get lastUpdate an
                    // hour ahead. Added to the 15 min window, they are not requested again for 75
                    // min.
                    CoinRegistry.tokens[it.symbol.lowercase(Locale.getDefault())] = it.copy(lastUpdate = now + 3_600_000)
                }
            }
            // Each item is decoded as a Token. Only items with a rates.USD object get price and
            // change, go into the registry and join the result. The rest are dropped.
            items.values
                .map { t ->
                    Json.withJsonDefaults().decodeFromJsonElement<Token>(t).also { s ->
                        t.jsonObject.getJsonObjectOrNull("rates")?.getJsonObjectOrNull("USD")?.let {
                            s.price = it.getDouble("rate")
                            s.dailyChange = it.getDouble("percentChange24h")
                            // Any existing registry entry's logo is kept. With no entry, the
                            // item's own logo is used, and an empty one becomes a URL built from
                            // displayCode.
                            s.logo = CoinRegistry.tokens[s.symbol.lowercase(Locale.getDefault())]?.logo ?: s.logo.ifEmpty {
                                "https://assets.example/logo/tokens/" + s.displayCode + ".png"
                            }
                            // The decoded token replaces the registry entry, so its lastUpdate is
                            // whatever the response carried.
                            CoinRegistry.tokens[s.symbol.lowercase(Locale.getDefault())] = s
                            cached.add(s)
                        }
                    }
                }
            return cached
        }
    }

    open suspend fun fetchPrices(tokens: List<Token>): List<Token> {
        val now = DateTime.nowUnixLong()
        // A token whose registry entry is fresh within 15 min takes that entry's price and change
        // in place and drops out. A token with a stale or missing entry is kept for the remote
        // lookup.
        val syms = tokens.filter { token ->
            CoinRegistry.tokens[token.symbol.lowercase(Locale.getDefault())]?.let { tk ->
                if ((tk.lastUpdate + 900_000) > now) {
                    token.price = tk.price
                    token.dailyChange = tk.dailyChange
                    return@let false
                }
                true
            } ?: true
        }
        // When every token was served from the registry, no request is made.
        if (syms.isEmpty()) {
            return tokens
        }
        // Any failure returns the list with only the registry-filled prices, and the stale entries
        // stay stale.
        try {
            CoingeckoSDK.instance.getPrices(syms)
        } catch (e: Exception) {
            e.printStackTrace()
            return tokens
        }
        try {
            // Each looked-up token is stored as a copy with lastUpdate now and its current price
            // and change, so calls in the next 15 min are served from the registry.
            syms.forEach { token ->
                CoinRegistry.tokens[token.symbol.lowercase(Locale.getDefault())] = token.copy(lastUpdate = DateTime.nowUnixLong()).also {
                    it.price = token.price
                    it.dailyChange = token.dailyChange
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The same list comes back, its objects possibly updated in place.
        return tokens
    }
}
