/*
 * Connects the app's exchange model to the Bitrue REST API: each override sends a request through
 * the BitrueApi client, and private parsers turn the Gson JSON replies into Market, MarketPrice,
 * Order and Token objects. Signed calls stamp a parameter map with currentServerTime(), append an
 * HMAC-SHA256 signature over its joined "key=value&..." text using the account secret key, and
 * pass the API key separately. The private markets list is filled only by getMarkets, and
 * getMarketPrice, cancelOrder and order parsing read it, so getMarkets must succeed first.
 * fetchServerTime stores the exchange clock, and a timestamp error on balances resyncs that clock
 * and retries.
 */
package service.exchange.bitrue

import android.annotation.SuppressLint
import app.api.ApiClient
import app.config.Exchange
import app.extensions.HashAlgorithm
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.hmacHex
import app.extensions.toThrowable
import app.extensions.wrapHttpException
import rx.SchedulerUtils
import app.midas.api.subscribeIoMain
import io.reactivex.rxkotlin.zipWith
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.Order.OrderSide.BUY
import com.fenbefen.wallet.model.vinex.Order.OrderSide.SELL
import com.fenbefen.wallet.model.vinex.Order.OrderStatus.CANCELLED
import com.fenbefen.wallet.model.vinex.Order.OrderStatus.FAILED
import com.fenbefen.wallet.model.vinex.Order.OrderStatus.FINISHED
import com.fenbefen.wallet.model.vinex.Order.OrderStatus.OPENED
import com.fenbefen.wallet.model.vinex.Order.OrderType.LIMIT
import com.fenbefen.wallet.model.vinex.Order.OrderType.MARKET
import com.fenbefen.wallet.service.exchange.bitrue.BitrueApi
import io.reactivex.Single
import midas.base.http.getString
import midas.base.http.parseObject
import exchange.TimeRequiredExchange
import java.math.BigDecimal

@SuppressLint("CheckResult")
object BitrueExchange : TimeRequiredExchange() {

    private val exchangeType = Exchange.Bitrue
    /**
     * Built once when the object is first used, with this object's base URL and interceptor, and
     * shared by every request below.
     */
    private val api = ApiClient.of(getApiBaseUrl(), createInterceptor()).create(BitrueApi::class.java)

    override val type: Exchange get() {
        return exchangeType
    }

    override fun getApiBaseUrl(): String {
        return "https://www.bitrue.com"
    }

    override fun fetchServerTime(): Single<Long> {
        return api.getServerTime()
            .map { parseServerTime(it) }
            .doOnSuccess { storeServerTime(it) }
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        // Every market reports a zero fee; no request is made.
        return Single.just(BigDecimal.ZERO)
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        // The ticker reply is an array, and parseTicker reads only its first entry.
        return api.getTickets(market)
            .map { parseTicker(it) }
    }

    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        // Without an account the Single fails at once and no request is sent.
        val portfolio = getAccount() ?: return Single.error("Portfolio not found".toThrowable())

        val params = mutableMapOf<String, String>()
        params["timestamp"] = currentServerTime().toString()
        // The signature is computed before it is put in the map, so only the timestamp is signed,
        // e.g. "timestamp=123".
        params["signature"] = params.map { "${it.key}=${it.value}" }.joinToString("&").hmacHex(HashAlgorithm.SHA256, portfolio.secretKey)

        return api.getBalance(portfolio.apiKey, params)
            .observeOn(SchedulerUtils.mainThread())
            .map { parseBalance6(isTotalBalance, it) }
            .onErrorResumeNext { onBalanceError(isTotalBalance, it) }
    }

    override fun getMarketPrice(market: String): Single<BigDecimal> {
        // Reads the cached markets, so getMarkets must have run or the lateinit access throws; the
        // last match wins, and an unknown market gives zero.
        return Single.just(markets.findLast { it.marketSymbol == market }?.lastPrice ?: BigDecimal.ZERO)
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return api.getOrderBook(market)
            .map { parseOrderBook(market, it) }
    }

    override fun getMarkets(): Single<List<Market>> {
        // Both requests must succeed; the exchange info and the ticker array are paired for
        // parseMarkets, which also refreshes the cache.
        return api.getMarkets()
            .zipWith(api.getTickets(""))
            .map { parseMarkets(it) }
    }

    override fun getOrders(market: String, isOpenOrder: Boolean, timestamp: Int): Single<List<Order>> {
        val params = mutableMapOf<String, String>()
        params["timestamp"] = currentServerTime().toString()
        params["symbol"] = market
        // Signed text is "timestamp=...&symbol=..." in insertion order; getAccount()!! throws if
        // no account is set.
        params["signature"] = params.map { "${it.key}=${it.value}" }.joinToString("&").hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)

        val openOrder = if (isOpenOrder) {
            api.getOpenOrder(getAccount()!!.apiKey, params)
        } else {
            api.getAllOrder(getAccount()!!.apiKey, params)
        }

        // Open and full history replies share one parser, which looks up each symbol in the
        // markets cache.
        return openOrder.map { parseOpenOrders(it) }
    }

    // Creates a new order on the exchange and stores the returned id on it
    override fun placeOrder(order: Order): Single<Order> {
        val params = mutableMapOf<String, String>()
        params["timestamp"] = currentServerTime().toString()
        params["symbol"] = order.pairSymbol
        params["side"] = order.side.name
        params["type"] = order.type.name
        // Price is sent only for LIMIT orders, so a MARKET order signs one fewer field;
        // toPlainString keeps 1E-7 as "0.0000001".
        if (order.type == LIMIT) params["price"] = order.price.toPlainString()
        params["quantity"] = order.amount.toPlainString()
        params["signature"] = params.map { "${it.key}=${it.value}" }.joinToString("&").hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)

        return api.createOrder(getAccount()!!.apiKey, params)
            .observeOn(SchedulerUtils.mainThread())
            .map { applyOrderId(order, it) }
            .onErrorResumeNext { toOrderError(it) }
    }

    // Cancels an existing order, looking up its market by the pair symbol
    override fun cancelOrder(order: Order): Single<String> {
        // Rebuilds the pair symbol the same way parseOpenOrders does (quote first, then base), so
        // the order must come from that parser; market!! throws when no cached market matches.
        val market = markets.find { "${it.tokenFrom?.symbol}_${it.tokenTo?.symbol}" == order.pairSymbol }

        val params = mutableMapOf<String, String>()
        params["timestamp"] = currentServerTime().toString()
        params["symbol"] = market!!.marketSymbol
        params["orderId"] = order.idOrder
        params["signature"] = params.map { "${it.key}=${it.value}" }.joinToString("&").hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)

        return api.cancelOrder(getAccount()!!.apiKey, params)
            .map { checkCancelResult(it)!! }
    }

    /**
     * Holds the last parsed market list; reading it before parseMarkets has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var markets: List<Market>

    private fun parseMarkets(it: Pair<JsonObject, JsonArray>): List<Market> {
        val data = mutableListOf<Market>()
        val symbols = it.first.getAsJsonArray("symbols")
        val tickets = it.second
        // Each symbol is compared with every ticker, and a Market is made for each matching pair,
        // so symbols without a ticker are dropped.
        symbols.forEach { jsonSymbol ->
            tickets.forEach { jsonTicket ->
                val symbol = jsonSymbol.asJsonObject
                val ticket = jsonTicket.asJsonObject

                if (symbol.getStringOrDefault("symbol") == ticket.getStringOrDefault("symbol")) {
                    val rs = Market()
                    rs.marketSymbol = symbol.getStringOrDefault("symbol")
                    rs.lastPrice = ticket.getBigDecimalOrDefault("lastPrice")
                    rs.dailyChange = ticket.getBigDecimalOrDefault("priceChangePercent")

                    // tokenFrom is the quote asset and tokenTo the base asset: baseAsset "xrp"
                    // with quoteAsset "usdt" gives tokenFrom USDT and tokenTo XRP.
                    val tokenFromSymbol = symbol.getStringOrDefault("quoteAsset").toUpperCase()
                    val tokenToSymbol = symbol.getStringOrDefault("baseAsset").toUpperCase()
                    val tokenFrom = Token(0, tokenFromSymbol, tokenFromSymbol)
                    val tokenTo = Token(0, tokenToSymbol, tokenToSymbol)
                    // The priority fields carry the reported precision values, not a sort order.
                    tokenFrom.priority = symbol.getIntOrDefault("quotePrecision")
                    tokenTo.priority = symbol.getIntOrDefault("baseAssetPrecision")
                    rs.tokenFrom = tokenFrom
                    rs.tokenTo = tokenTo
                    data.add(rs)
                }
            }
        }
        // Each successful getMarkets replaces the whole cache.
        markets = data
        return data
    }


    private fun parseOrderBook(market: String, result: JsonObject): List<MarketPrice> {
        // Each entry is a [price, quantity] array; bids are kept highest first and capped at 10,
        // so the best bids stay.
        val bids = result.getAsJsonArray("bids")
            .map {
                val o = it.asJsonArray
                MarketPrice(market, o[0].asBigDecimal ?: BigDecimal.ZERO, o[1].asBigDecimal ?: BigDecimal.ZERO, true)
            }
            .sortedByDescending { it.price }
            .take(10)

        // Asks are kept lowest first and capped at 10; the result lists bids, then asks, told
        // apart by the final flag (true for bids).
        val asks = result.getAsJsonArray("asks")
            .map {
                val o = it.asJsonArray
                MarketPrice(market, o[0].asBigDecimal ?: BigDecimal.ZERO, o[1].asBigDecimal ?: BigDecimal.ZERO, false)
            }
            .sortedBy { it.price }
            .take(10)

        val rs = arrayListOf<MarketPrice>()
        rs.addAll(bids)
        rs.addAll(asks)
        return rs
    }

    private fun parseBalance6(isTotalBalance: Boolean, it: JsonObject): List<Token> {
        // Delegates to the shared parseBalances with Bitrue's field names; a reply without
        // "balances" gives an empty list.
        return it.getJsonArrayOrNull("balances")?.run { parseBalances(this, isTotalBalance, "asset", "free", "locked") }
            ?: arrayListOf()
    }

    private fun checkCancelResult(it: JsonObject): String? {
        return when (it.isJsonObject) {
            true -> {
                when (it.asJsonObject.has("orderId")) {
                    true -> "Success"
                    else -> throw Exception(MidasApplication.get().getString(R.string.msg_error_try_again))
                }
            }
            else -> null
        }
    }

    private fun applyOrderId(order: Order, it: JsonObject): Order {
        // The numeric id is stored as text because cancelOrder sends it back as the orderId
        // parameter.
        order.idOrder = it.getLongOrDefault("orderId").toString()
        return order
    }

    private fun toOrderError(it: Throwable): Single<Order> {
        // A missing or empty "msg" keeps the original throwable, so no error is ever swallowed.
        val error = it.wrapHttpException().message?.parseObject()?.getString("msg")?.takeIf { it.isNotEmpty() }
        return Single.error(if (error == null) it else Exception(error))
    }

    // A timestamp error resyncs the server time and retries the balance request
    private fun onBalanceError(isTotalBalance: Boolean, it: Throwable): Single<List<Token>> {
        // Messages that mention "timestamp" are treated as clock drift; any other message becomes
        // a plain Exception.
        val errorMessage = it.wrapHttpException().message?.parseObject()?.getString("msg")?.takeIf { it.isNotEmpty() }

        return when (errorMessage != null) {
            true -> {
                when (errorMessage.contains("timestamp")) {
                    // Fetches and stores a fresh server time, then repeats getTokens; a retry that
                    // fails again with a timestamp error passes through this handler once more.
                    true -> fetchServerTime().flatMap { retryBalance(isTotalBalance, it) }.subscribeIoMain()
                    else -> Single.error(Exception(errorMessage))
                }
            }
            else -> Single.error(it)
        }
    }

    /**
     * Re-signs from scratch through getTokens, which reads the newly stored time.
     */
    private fun retryBalance(isTotalBalance: Boolean, timestamp: Long): Single<List<Token>> {
        return getTokens(isTotalBalance)
    }

    private fun parseTicker(it: JsonArray): Pair<BigDecimal, BigDecimal> {
        var price: BigDecimal = BigDecimal.ZERO
        var priceChange: BigDecimal = BigDecimal.ZERO

        // An empty ticker array yields (0, 0).
        if (it.size() > 0) {
            price = it[0].asJsonObject.getBigDecimalOrDefault("lastPrice")
            priceChange = it[0].asJsonObject.getBigDecimalOrDefault("priceChangePercent")
        }

        return Pair(price, priceChange)
    }

    private fun parseOpenOrders(it: JsonArray): List<Order> {
        val data = mutableListOf<Order>()
        for (e in it) {
            val order = e.asJsonObject
            val market = markets.find { it.marketSymbol.equals(order.getStringOrDefault("symbol")) }
            // NEW and PARTIALLY_FILLED count as open, and any status not listed, such as an
            // expiry, is reported as CANCELLED.
            val status = when (order.getStringOrDefault("status")) {
                "NEW", "PARTIALLY_FILLED" -> OPENED
                "FILLED" -> FINISHED
                "REJECTED" -> FAILED
                else -> CANCELLED
            }
            data.add(
                Order(
                    remain = order.getBigDecimalOrDefault("origQty") - order.getBigDecimalOrDefault("executedQty"),
                    idOrder = order.getLongOrDefault("orderId").toString(),
                    price = order.getBigDecimalOrDefault("price"),
                    amount = order.getBigDecimalOrDefault("origQty"),
                    side = if (order.getStringOrDefault("side") == "BUY") BUY else SELL,
                    createdAt = order.getLongOrDefault("time") / 1000,
                    status = status,
                    pairSymbol = "${market?.tokenFrom?.symbol}_${market?.tokenTo?.symbol}",
                    type = if (order.getStringOrDefault("type") == "LIMIT") LIMIT else MARKET
                )
            )
        }
        return data
    }

    private fun parseServerTime(it: JsonObject): Long {
        return it.getLongOrDefault("serverTime")
    }

    private fun storeServerTime(l: Long) {
        // Hands the time to the base class, whose currentServerTime() the signed requests above
        // read.
        this.setServerTime(l)
    }
}
