/*
 * Adapts the exchange's REST API, reached through OkexApi, to the app's Exchange interface for
 * trading, market data, balances, deposits and withdrawals. decorateRequest adds JSON headers to
 * outgoing requests and, when the portfolio has a secret key, HMAC-SHA256 signature headers.
 * Responses come as envelopes whose code must be zero; responseJsonArray and responseJsonObject
 * unwrap the data field, and the private builders turn it into model objects. getMarkets loads
 * pair metadata into symbols before buildMarkets matches tickers against it, and buildMarkets
 * caches the markets list that getMarketPrice reads. withdrawPassword must be set before transfer,
 * which clears it afterwards.
 */
package app.okex

import android.util.Base64
import hex.decodeHex
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.okex.OkexApi
import app.deposit.DepositChain
import exchange.AbstractExchange
import exchange.Exchange
import exchange.queryString
import exchange.getRequestBody
import app.extensions.HashAlgorithm
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonElementOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.hmacHex
import app.extensions.selectIf
import app.extensions.toThrowable
import app.extensions.wrapHttpException
import app.api.toRequestBody
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.math.RoundingMode
import midas.base.http.getString
import midas.base.http.parseObject
import app.config.Exchange as ExchangeType
import app.api.ApiClient
import okhttp3.Headers
import okhttp3.Request
import org.json.JSONObject
import wallet.model.Portfolio
import app.settings.DateUtils

object OkexExchange : AbstractExchange(), Exchange {

    override val type: ExchangeType = ExchangeType.Okex

    override fun getApiBaseUrl() = "https://www.okex.com"

    /**
     * Built once when the object is initialised, using the base URL and the interceptor from
     * createInterceptor.
     */
    private val api = ApiClient.forUrl(getApiBaseUrl(), createInterceptor()).create(OkexApi::class.java)

    /**
     * Pair metadata cache. An empty list means not loaded yet: getSymbols fills it and
     * buildMarkets reads it.
     */
    private var symbols = listOf<Ticker>()

    /**
     * tokenFrom holds the quote currency and tokenTo the base currency, each with a priority set
     * by parseSymbols.
     */
    data class Ticker(val instrumentId: String, val tokenFrom: Token, val tokenTo: Token)

    /**
     * Throws the envelope's msg text as an error whenever code is not zero, so a failed call fails
     * the Single.
     */
    private fun responseJsonArray(json: JsonObject): JsonArray {
        val code = json.getIntOrDefault("code")
        if (code != 0) throw json.getStringOrDefault("msg").toThrowable()
        return json.getAsJsonArray("data")
    }

    private fun responseJsonObject(json: JsonObject): JsonObject {
        val code = json.getIntOrDefault("code")
        if (code != 0) throw json.getStringOrDefault("msg").toThrowable()
        val arr = json.getAsJsonArray("data")
        // Only the first data element is used, and an empty data array makes first() throw
        // NoSuchElementException, which also fails the Single.
        return arr.first().asJsonObject
    }

    override fun decorateRequest(
        request: Request,
        portfolio: Portfolio
    ): Request.Builder {

        // The same timestamp string goes into both the signed text and the OK-ACCESS-TIMESTAMP
        // header, so the two must come from this one value.
        val timestamp = DateUtils.formatIsoNow()

        val headersBuilder = Headers.Builder().apply {
            add("Accept", "application/json")
            add("Content-Type", "application/json; charset=UTF-8")
            add("Cookie", "locale=en_US")
        }

        // sign
        if (portfolio.secretKey.isNotEmpty()) {
            val relativePath = request.url().encodedPath()
            val method = request.method().uppercase()
            val body = request.getRequestBody()
            val query = request.queryString
            // The signed text joins, in this order, timestamp, uppercase method, encoded path,
            // query and body. For example, a GET with no query or body to path /x signs the
            // timestamp followed by "GET/x".
            val data = timestamp + method + relativePath + query + body
            // hmacHex yields a hex digest, and decodeHex turns it back into raw bytes. Base64
            // therefore encodes the 32-byte digest rather than the hex text, and NO_WRAP keeps the
            // value on one line for a header.
            val signature = Base64.encodeToString(
                data.hmacHex(HashAlgorithm.SHA256, portfolio.secretKey).decodeHex(),
                Base64.NO_WRAP
            )
            headersBuilder.add("OK-ACCESS-KEY", portfolio.apiKey)
            headersBuilder.add("OK-ACCESS-SIGN", signature)
            headersBuilder.add("OK-ACCESS-TIMESTAMP", timestamp)
            headersBuilder.add("OK-ACCESS-PASSPHRASE", portfolio.passphrase)
        }

        // headers() replaces every header of the original request with the set built here.
        return request.newBuilder().headers(headersBuilder.build())
    }

    /**
     * The response object is checked only for a zero code and then discarded, so success resolves
     * to an empty string.
     */
    override fun cancelOrder(order: Order): Single<String> {
        val instId = order.pairSymbol
        val ordId = order.idOrder
        val data = JSONObject().apply {
            put("instId", instId)
            put("ordId", ordId)
        }
        return api.cancelOrder(data.toString().toRequestBody())
            .map { responseJsonObject(it) }
            .map { "" }
    }

    /**
     * toPlainString avoids exponent notation, so 1E-7 is sent as 0.0000001. px is sent only for
     * limit orders, and side is the lowercase enum name, such as "buy".
     */
    override fun placeOrder(order: Order): Single<Order> {
        val data = JSONObject().apply {
            put("instId", order.pairSymbol)
            put("tdMode", "cash")
            put("ordType", if (order.type == Order.OrderType.LIMIT) "limit" else "market")
            put("side", order.side.name.lowercase())
            put("sz", order.amount.toPlainString())
            if (order.type == Order.OrderType.LIMIT) {
                put("px", order.price.toPlainString())
            }
        }
        return api.placeOrder(data.toString().toRequestBody())
            .map { responseJsonObject(it) }
            .map { order.apply { idOrder = it.getStringOrDefault("ordId") } }
    }

    override fun getChains(
        symbol: String,
        forceCreateMemo: Boolean,
        callback: (List<DepositChain>) -> Unit
    ) {
        // Each entry in data becomes one DepositChain that already carries its address.
        val single = api.getDepositAddress(symbol)
            .map { responseJsonArray(it) }
            .map { buildDepositAddresses(symbol, it) }
        subscribe(single) {
            // On failure the callback receives an empty list.
            if (it.isSuccess) {
                callback(it.getOrThrow())
            } else {
                callback(emptyList())
            }
        }
    }

    /**
     * No request is made here. The address comes from the chain object filled by
     * buildDepositAddresses, so the chain must come from getChains.
     */
    override fun getDepositAddress(
        symbol: String,
        chain: DepositChain,
        callback: (DepositAddress) -> Unit
    ) {
        callback(chain.depositAddress)
    }

    override fun transfer(
        token: Token,
        amount: String,
        address: String,
        tag: String?,
        fee: String?
    ): Single<String> {
        // A non-empty tag is joined with a colon. For example, address r123 with tag 55 gives
        // r123:55.
        val addressFull = if (tag.isNullOrEmpty()) address else address + ":" + tag
        val data = JSONObject().apply {
            put("toAddr", addressFull)
            put("amt", amount)
            put("ccy", token.symbol)
            put("dest", 4)
            put("pwd", withdrawPassword)
            put("fee", fee)
        }
        // doFinally clears the password on success, error or disposal, so it must be set again
        // before every withdrawal.
        return api.createWithdraw(data.toString().toRequestBody())
            .doFinally { withdrawPassword = "" }
            .map { responseJsonObject(it) }
            .map { "success" }
    }

    /**
     * Emits the maxWd of the first entry whose ccy matches the token symbol, or zero when none
     * matches. The chain is not considered.
     */
    override fun getAvailableBalance(token: Token): Single<BigDecimal> {
        return api.getBalanceWallet()
            .map { responseJsonArray(it) }
            .map { findWithdrawMax(token, it) }
    }

    /**
     * Emits the pair (minFee, minWd) for the matching currency and chain, or (0, 0) when no entry
     * matches.
     */
    override fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getCurrency()
            .map { responseJsonArray(it) }
            .map { findWithdrawFee(token, it) }
    }

    /**
     * Read by transfer as the pwd field and reset to empty once each transfer finishes.
     */
    var withdrawPassword = ""

    /**
     * Because of observeOn, parsing runs on the Android main thread.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        return api.accounts()
            .observeOn(AndroidSchedulers.mainThread())
            .map { parseAccountBalances(isTotalBalance, it) }
            .onErrorResumeNext {
                // If the error message parses as JSON with a non-empty message field, that text
                // becomes a new Exception. Otherwise the original error is passed through.
                val message = it.wrapHttpException()
                    .message
                    ?.parseObject()
                    ?.getString("message")
                    ?.takeIf { it.isNotEmpty() }
                val error = if (message != null) Exception(message) else it
                Single.error(error)
            }
    }

    /**
     * Emits zero for every market without making a request.
     */
    override fun getTradingFee(market: String): Single<BigDecimal> {
        return Single.just(0.toBigDecimal())
    }

    /**
     * Uses the same change formula as buildMarkets and emits the pair (last, percentage change).
     */
    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getTokenInfo(market)
            .map { responseJsonObject(it) }
            .map { lastAndChange(it) }
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return api.getOrderBook(market)
            .map { responseJsonObject(it) }
            .map { buildOrderBook(market, it) }
    }

    /**
     * Replaced on each successful getMarkets and empty until the first one.
     */
    private var markets = listOf<Market>()

    override fun getMarkets(): Single<List<Market>> {
        // The symbol cache must be filled before buildMarkets runs, because any ticker without
        // cached metadata is dropped.
        return getSymbols()
            .flatMap { api.ticker().map { responseJsonArray(it) } }
            .map { buildMarkets(it) }
    }

    override fun getMarketPrice(market: String): Single<BigDecimal> {
        // Uses the last cached market with this symbol. It emits zero when markets has not been
        // loaded or the symbol is unknown.
        val volume = markets.findLast { it.marketSymbol == market }?.lastPrice ?: BigDecimal.ZERO
        return Single.just(volume)
    }

    override fun getOrders(market: String, isOpenOrder: Boolean, index: Int): Single<List<Order>> {
        // Chooses the pending-orders call when isOpenOrder is true and the order history call
        // otherwise.
        val single = isOpenOrder.selectIf(api.pendingOrders(market), api.orders(market))
        return single.map { responseJsonArray(it) }
            .map { parseOrders(it) }
    }

    // internal

    private fun getSymbols(): Single<List<Ticker>> {
        // Once the cache is non-empty, no request is made. An empty response leaves the cache
        // empty, so the next call requests again.
        return if (symbols.isNotEmpty()) {
            Single.just(symbols)
        } else {
            api.getAllPair()
                .map { responseJsonArray(it) }
                .map { parseSymbols(it) }
                .doOnSuccess { symbols = it }
        }
    }

    // Drops the symbol prefix and its separator, then maps OKX network names to token codes
    private fun getChainFromOkChain(okChain: String, symbol: String): String {
        // Assumes okChain starts with the symbol plus one separator character. For example,
        // USDT-TRC20 with symbol USDT gives TRC20, which maps to TRX, while an unlisted suffix
        // such as Bitcoin is uppercased to BITCOIN.
        val chained = okChain.substring(symbol.length + 1)
        return when (chained) {
            "Ripple" -> "XRP"
            "TRON" -> "TRX"
            "ERC20" -> "ETH"
            "TRC20" -> "TRX"
            else -> chained.uppercase()
        }
    }

    private fun findWithdrawFee(token: Token, json: JsonArray): Pair<BigDecimal, BigDecimal> {
        // Both the currency and the mapped chain must match. For example, a token with symbol USDT
        // and chain ETH matches an entry whose chain is USDT-ERC20.
        val item = json.firstOrNull {
            val entry = it.asJsonObject
            entry.getStringOrDefault("ccy") == token.symbol &&
                    getChainFromOkChain(
                        entry.getStringOrDefault("chain"),
                        token.symbol
                    ) == token.chain
        }?.asJsonObject
        return item?.let {
            val minTxFee = it.getBigDecimalOrDefault("minFee")
            val lock = it.getBigDecimalOrDefault("minWd")
            Pair(minTxFee, lock)
        } ?: Pair(0.toBigDecimal(), 0.toBigDecimal())
    }

    private fun findWithdrawMax(token: Token, json: JsonArray): BigDecimal {
        return json.firstOrNull { it.asJsonObject.getStringOrDefault("ccy") == token.symbol }
            ?.asJsonObject
            ?.let { it.getBigDecimalOrDefault("maxWd") }
            ?: BigDecimal.ZERO
    }

    /**
     * Reads only the details of the first data element and passes the field names ccy, availBal
     * and frozenBal to parseBalances. It returns an empty list when data or details is missing.
     */
    private fun parseAccountBalances(isTotalBalance: Boolean, json: JsonObject): List<Token> {
        return json
            .getJsonElementOrNull("data")
            ?.get(0)?.asJsonObject
            ?.getJsonElementOrNull("details")
            ?.let { parseBalances(it, isTotalBalance, "ccy", "availBal", "frozenBal") }
            ?: emptyList()
    }

    private fun parseSymbols(json: JsonArray): List<Ticker> {
        return json.map { it.asJsonObject }.map {
            val instrumentId = it.getStringOrDefault("instId")
            // Priority is the decimal scale of the size fields. For example, tickSz 0.01 gives 2
            // and lotSz 0.0001 gives 4.
            val tokenFrom =
                Token(symbol = it.getStringOrDefault("quoteCcy"), priority = it.getBigDecimalOrDefault("tickSz").scale())
            val tokenTo =
                Token(symbol = it.getStringOrDefault("baseCcy"), priority = it.getBigDecimalOrDefault("lotSz").scale())
            Ticker(instrumentId, tokenFrom, tokenTo)
        }
    }

    private fun buildMarkets(json: JsonArray): List<Market> {
        val result = json.map { it.asJsonObject }.mapNotNull {
            val instrumentId = it.getStringOrDefault("instId")
            val market = symbols.firstOrNull { it.instrumentId == instrumentId } ?: return@mapNotNull null
            val lastPrice = it.getBigDecimalOrDefault("last")
            val open24h = it.getBigDecimalOrDefault("open24h")
            // The quotient is taken to 8 places. For example, last 84.2 and open24h 80 give
            // 0.05250000, times 100 gives 5.25. An open24h of zero gives a change of
            // zero.
            val change = if (open24h.signum() == 0) BigDecimal.ZERO else lastPrice.minus(open24h).divide(open24h, 8, RoundingMode.HALF_EVEN) * 100.toBigDecimal()
            Market(
                marketSymbol = instrumentId,
                tokenFrom = market.tokenFrom,
                tokenTo = market.tokenTo,
                lastPrice = lastPrice,
                dailyChange = change
            )
        }
        // This is cached for getMarketPrice, which reads it without a request.
        markets = result
        return result
    }

    /**
     * The tag falls back to memo when tag is absent. The display name comes from Token.findByCode,
     * or the chain code itself when no token matches.
     */
    private fun buildDepositAddresses(symbol: String, json: JsonArray): List<DepositChain> {
        return json.map { it.asJsonObject }.map {
            val okChain = it.getStringOrDefault("chain")
            val chain = getChainFromOkChain(okChain, symbol)
            DepositChain(
                chain,
                okChain,
                Token.findByCode(chain)?.name ?: chain
            ).apply {
                depositAddress = DepositAddress(
                    it.getStringOrDefault("addr"),
                    it.getStringOrDefault("tag", it.getStringOrDefault("memo"))
                )
            }
        }
    }

    /**
     * Asks are added first, marked false, and bids after them, marked true, each in response
     * order. Only the first two elements of each level, price then size, are read.
     */
    private fun buildOrderBook(market: String, json: JsonObject): List<MarketPrice> {
        val list = mutableListOf<MarketPrice>()
        json.getJsonElementOrNull("asks")
            ?.map { it.asJsonArray }
            ?.forEach {
                list.add(MarketPrice(market, it[0].asBigDecimal, it[1].asBigDecimal, false))
            }
        json.getJsonElementOrNull("bids")
            ?.map { it.asJsonArray }
            ?.forEach {
                list.add(MarketPrice(market, it[0].asBigDecimal, it[1].asBigDecimal, true))
            }
        return list
    }

    private fun parseOrders(json: JsonArray): List<Order> {
        return json.map { it.asJsonObject }.map {
            val type =
                (it.getStringOrDefault("ordType") == "limit").selectIf(Order.OrderType.LIMIT, Order.OrderType.MARKET)
            // Limit orders take the requested sz and px, while market orders take fillSz and
            // fillPx. For example, a limit order with sz 10 and fillSz 4 has 6 remaining, and a
            // market order always has 0 remaining.
            val amount = (type == Order.OrderType.LIMIT).selectIf(it.getBigDecimalOrDefault("sz"), it.getBigDecimalOrDefault("fillSz"))
            val price = (type == Order.OrderType.LIMIT).selectIf(it.getBigDecimalOrDefault("px"), it.getBigDecimalOrDefault("fillPx"))
            Order(
                it.getStringOrDefault("ordId"),
                price,
                amount,
                amount - it.getBigDecimalOrDefault("fillSz"),
                it.getLongOrDefault("cTime") / 1000,
                if (it.getStringOrDefault("side") == "buy") Order.OrderSide.BUY else Order.OrderSide.SELL,
                when (it.getStringOrDefault("state")) {
                    "filled" -> Order.OrderStatus.FINISHED
                    "canceled" -> Order.OrderStatus.CANCELLED
                    "failure" -> Order.OrderStatus.FAILED
                    else -> Order.OrderStatus.OPENED
                },
                it.getStringOrDefault("instId"),
                type
            )
        }
    }

    private fun lastAndChange(json: JsonObject) : Pair<BigDecimal, BigDecimal> {
        val lastPrice = json.getBigDecimalOrDefault("last")
        val open24h = json.getBigDecimalOrDefault("open24h")
        // For example, last 95 and open24h 100 give -0.05000000, times 100 gives -5.00000000. An
        // open24h of zero gives a change of zero.
        val change = if (open24h.signum() == 0) BigDecimal.ZERO else lastPrice.minus(open24h).divide(open24h, 8, RoundingMode.HALF_EVEN) * 100.toBigDecimal()
        return Pair(lastPrice, change)
    }
}
