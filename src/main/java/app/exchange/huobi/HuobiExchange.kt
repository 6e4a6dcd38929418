/*
 * Trades on the Huobi spot market through one Retrofit interface and turns its JSON answers into
 * the app's Token, Market, MarketPrice and Order models. decorateRequest adds the portfolio's keys
 * and the signature to account and order paths. Balance, order placing and open-order calls first
 * go through accountId, which caches the spot account id per api key. getMarkets fills the shared
 * symbols map that parseOrder later reads to name a pair. Every answer passes through checked, so
 * a status other than ok ends the Single with an error.
 */
package app.exchange.huobi

import android.util.Base64
import app.api.ApiClient
import app.api.toRequestBody
import app.config.Exchange
import app.extensions.getBigDecimalOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.toThrowable
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.houbi.Ticket
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import exchange.AbstractExchange
import io.reactivex.Single
import io.reactivex.rxkotlin.zipWith
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import wallet.model.Portfolio
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Huobi spot exchange. Private calls are signed with signature version 2: the sorted query, with
 * AccessKeyId, SignatureMethod, SignatureVersion and Timestamp added, is signed together with the
 * method, host and path by HmacSHA256, and the Base64 result is appended as Signature.
 */
object HuobiExchange : AbstractExchange() {

    override val type: Exchange
        get() = Exchange.Huobi

    override fun getApiBaseUrl(): String = "https://api.huobi.pro/"

    /**
     * Created once when the object initialises, so every call shares this client and its
     * interceptor.
     */
    private val api: HuobiApi = ApiClient.create(getApiBaseUrl(), createInterceptor()).create(HuobiApi::class.java)

    /** Spot account id of the current portfolio; fetched once per api key. */
    private var spotAccount: Pair<String, Long>? = null

    /** Symbol info of the last getMarkets, keyed by the exchange symbol (e.g. "btcusdt"). */
    private var symbols = mapOf<String, JsonObject>()

    /**
     * The existing query parameters and the four auth fields go into a sorted map, so the signed
     * query is always in key order.
     */
    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        val url = request.url()
        // Market data is public; only account and order calls are signed.
        val path = url.encodedPath()
        // Paths outside /v1/account and /v1/order come back as a plain builder of the same
        // request, with no keys added.
        if (!path.startsWith("/v1/account") && !path.startsWith("/v1/order")) return request.newBuilder()
        val params = sortedMapOf<String, String>()
        // A parameter without a value is kept as an empty string, so it still takes part in the
        // signed query.
        url.queryParameterNames().forEach { key -> params[key] = url.queryParameter(key) ?: "" }
        params["AccessKeyId"] = portfolio.apiKey
        params["SignatureMethod"] = "HmacSHA256"
        params["SignatureVersion"] = "2"
        // Formatted in UTC with Locale.US, so the digits stay ASCII whatever the device locale;
        // encode later turns the colons into %3A.
        params["Timestamp"] = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        // Values are encoded but keys are not; sortedMapOf compares Strings, so capitalised names
        // such as AccessKeyId come before lowercase ones such as symbol.
        val query = params.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
        // Method, host, path and query joined by newlines, e.g. GET, api.huobi.pro,
        // /v1/account/accounts and the sorted query on four lines.
        val payload = listOf(request.method(), url.host(), path, query).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        // The UTF-8 bytes of the portfolio's secret key are the HMAC key.
        mac.init(SecretKeySpec(portfolio.secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // NO_WRAP keeps the Base64 text on one line, so no newline ends up in the URL.
        val signature = Base64.encodeToString(mac.doFinal(payload.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        // The original query is dropped and replaced by the encoded sorted one plus Signature, so
        // the sent parameters are exactly the signed ones, in the signed order.
        val signedUrl = url.newBuilder().query(null).encodedQuery("$query&Signature=${encode(signature)}").build()
        return request.newBuilder().url(signedUrl)
    }

    /**
     * URLEncoder writes a space as +, and the replace turns it into %20, e.g. "a b" becomes a%20b;
     * other characters keep URLEncoder's form, such as ':' as %3A.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Fails with the exchange's err-msg unless status is "ok". */
    private fun checked(json: JsonObject): JsonObject {
        if (json.getStringOrDefault("status") != "ok") {
            // Called inside map, so throwing here ends the caller's Single with this error instead
            // of a value.
            throw json.getStringOrDefault("err-msg", "Huobi request failed").toThrowable()
        }
        return json
    }

    private fun accountId(): Single<Long> {
        // With no portfolio the Single fails at once and no request is made.
        val portfolio = getAccount() ?: return Single.error("Portfolio not found".toThrowable())
        // The cache counts only when its key equals the portfolio's api key; after switching
        // portfolios the accounts are asked again.
        spotAccount?.takeIf { it.first == portfolio.apiKey }?.let { return Single.just(it.second) }
        // Takes the first account of type spot; when none is listed the map throws and the Single
        // fails.
        return api.getAccounts().map { json ->
            val account = checked(json).getJsonArrayOrNull("data")
                ?.map { it.asJsonObject }
                ?.firstOrNull { it.getStringOrDefault("type") == "spot" }
                ?: throw "Spot account not found".toThrowable()
            val id = account.getLongOrDefault("id")
            // Stored before the id is returned, so later calls with the same api key skip the
            // request.
            spotAccount = Pair(portfolio.apiKey, id)
            id
        }
    }

    // Cancels the order and returns the id of the cancelled order
    override fun cancelOrder(order: Order): Single<String> {
        // Needs no account id, so unlike placeOrder it does not wait on accountId.
        return api.cancelOrder(order.idOrder).map { checked(it).getStringOrDefault("data") }
    }

    // Places the order and stores the id the exchange gives it
    override fun placeOrder(order: Order): Single<Order> {
        // The body needs the account id, so the request is built only after accountId succeeds.
        return accountId().flatMap { accountId ->
            val body = JsonObject().apply {
                addProperty("account-id", accountId.toString())
                addProperty("symbol", order.market)
                // The type joins side and kind, e.g. a BUY LIMIT order sends buy-limit and a SELL
                // of any other type sends sell-market.
                val kind = if (order.type == Order.OrderType.LIMIT) "limit" else "market"
                addProperty("type", "${order.side.name.lowercase()}-$kind")
                // toPlainString keeps exponents out of the JSON, e.g. 1E-8 is sent as 0.00000001.
                addProperty("amount", order.amount.toPlainString())
                // Only limit orders carry a price.
                if (order.type == Order.OrderType.LIMIT) addProperty("price", order.price.toPlainString())
            }
            api.placeOrder(Gson().toJson(body).toRequestBody())
        }.map { json ->
            order.idOrder = checked(json).getStringOrDefault("data")
            order
        }
    }

    /**
     * Trade and frozen balances are listed as separate entries; they are merged per currency, and
     * the frozen part counts only when isTotalBalance is true.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        // The balance path holds the account id, so it chains on accountId.
        return accountId().flatMap { api.getBalance(it) }.map { json ->
            val merged = linkedMapOf<String, JsonObject>()
            checked(json).getJsonObjectOrNull("data")?.getJsonArrayOrNull("list")?.forEach { element ->
                val item = element.asJsonObject
                val currency = item.getStringOrDefault("currency")
                // The first entry of a currency creates a record with zero trade and frozen; later
                // entries of that currency add to it.
                val entry = merged.getOrPut(currency) {
                    JsonObject().apply {
                        addProperty("currency", currency)
                        addProperty("trade", BigDecimal.ZERO)
                        addProperty("frozen", BigDecimal.ZERO)
                    }
                }
                // Any type other than frozen is added to trade.
                val key = if (item.getStringOrDefault("type") == "frozen") "frozen" else "trade"
                // E.g. a usdt trade entry of 10 and a usdt frozen entry of 2.5 become one usdt
                // record with trade 10 and frozen 2.5.
                entry.addProperty(key, entry.getBigDecimalOrDefault(key) + item.getBigDecimalOrDefault("balance"))
            }
            val list = JsonArray()
            merged.values.forEach { list.add(it) }
            // parseBalances gets the merged records and the names of their currency, trade and
            // frozen fields.
            parseBalances(list, isTotalBalance, "currency", "trade", "frozen")
        }
    }

    // The merged ticker holds no fee rate (its close is the last price), so no fee is shown, as for
    // the other exchanges without a fee call.
    override fun getTradingFee(market: String): Single<BigDecimal> = Single.just(BigDecimal.ZERO)

    /** Last price and the 24h change in percent. */
    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getMergedTicker(market).map {
            val tick = checked(it).getJsonObjectOrNull("tick")
            val open = tick?.getBigDecimalOrDefault("open") ?: BigDecimal.ZERO
            val close = tick?.getBigDecimalOrDefault("close") ?: BigDecimal.ZERO
            // Change is (close - open) / open at 8 decimals, times 100, e.g. open 100 and close
            // 105 give 5; a zero open, or no tick at all, gives 0 instead of dividing by zero.
            val change = if (open.signum() == 0) BigDecimal.ZERO
            else (close - open).divide(open, 8, java.math.RoundingMode.HALF_EVEN) * BigDecimal(100)
            Pair(close, change)
        }
    }

    override fun getMarkets(): Single<List<Market>> {
        // zipWith waits for both answers and fails if either request fails.
        return api.getSymbols().zipWith(api.getTickers()).map { (symbolsJson, tickersJson) ->
            symbols = checked(symbolsJson).getJsonArrayOrNull("data")
                ?.map { it.asJsonObject }
                ?.associateBy { it.getStringOrDefault("symbol") }
                ?: emptyMap()
            // symbols was replaced just before this, so parseOrder afterwards sees the latest
            // symbol list.
            checked(tickersJson).getJsonArrayOrNull("data")
                ?.mapNotNull { element ->
                    val ticket = Gson().fromJson(element, Ticket::class.java)
                    // A ticker whose symbol is not in the symbol list is dropped.
                    val info = symbols[ticket.symbol] ?: return@mapNotNull null
                    // A pair that did not trade in the last day has no open price to compare with.
                    if (ticket.open.signum() == 0) return@mapNotNull null
                    // The precisions are kept in the tokens' priority fields: price precision on
                    // tokenFrom, amount precision on tokenTo.
                    ticket.toMarket(0, info.getStringOrDefault("quote-currency")).apply {
                        tokenFrom?.priority = info.getLongOrDefault("price-precision").toInt()
                        tokenTo?.priority = info.getLongOrDefault("amount-precision").toInt()
                    }
                }
                ?: emptyList()
        }
    }

    /** At most ten bids, then at most ten asks, as the exchange sorts them. */
    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        // A failed status or a missing tick gives an error or an empty list, never partial levels.
        return api.getDepth(market, "step0").map { json ->
            val tick = checked(json).getJsonObjectOrNull("tick")
            val levels = { key: String, isBuy: Boolean ->
                tick?.getJsonArrayOrNull(key)?.take(10)?.map {
                    val level = it.asJsonArray
                    // Each level is an array read as price at index 0, then amount at index 1.
                    MarketPrice(market, level[0].asBigDecimal, level[1].asBigDecimal, isBuy)
                } ?: emptyList()
            }
            // Bids come first with isBuy true, then asks with isBuy false.
            levels("bids", true) + levels("asks", false)
        }
    }

    override fun getOrders(market: String, open: Boolean, page: Int): Single<List<Order>> {
        // Open orders need the account id; history does not, and asks only for the filled,
        // partial-canceled and canceled states.
        val orders = if (open) accountId().flatMap { api.getOpenOrders(it, market) }
        else api.getOrderHistory(market, "filled,partial-canceled,canceled")
        // Every item is parsed with the requested market, which parseOrder may turn into a display
        // pair.
        return orders.map { json ->
            checked(json).getJsonArrayOrNull("data")?.map { parseOrder(market, it.asJsonObject) } ?: emptyList()
        }
    }

    private fun parseOrder(market: String, item: JsonObject): Order {
        val amount = item.getBigDecimalOrDefault("amount")
        // The value of field-amount is the fallback when filled-amount is missing.
        val filled = item.getBigDecimalOrDefault("filled-amount", item.getBigDecimalOrDefault("field-amount"))
        val kind = item.getStringOrDefault("type")
        // Any state not listed below maps to FAILED.
        val status = when (item.getStringOrDefault("state")) {
            "created", "submitted", "partial-filled" -> Order.OrderStatus.OPENED
            "filled" -> Order.OrderStatus.FINISHED
            "canceled", "partial-canceled" -> Order.OrderStatus.CANCELLED
            else -> Order.OrderStatus.FAILED
        }
        // Null until getMarkets has loaded this symbol; then the pair reads QUOTE_BASE, e.g.
        // btcusdt with quote usdt and base btc becomes USDT_BTC, and otherwise the raw symbol
        // stays.
        val info = symbols[market]
        val pair = info?.let { "${it.getStringOrDefault("quote-currency").uppercase()}_${it.getStringOrDefault("base-currency").uppercase()}" }
        // created-at is divided by 1000, and remain is amount minus filled, e.g. 2 ordered with
        // 0.5 filled leaves 1.5.
        return Order(
            idOrder = item.getStringOrDefault("id"),
            market = pair ?: market,
            side = if (kind.startsWith("buy")) Order.OrderSide.BUY else Order.OrderSide.SELL,
            status = status,
            type = if (kind.endsWith("market")) Order.OrderType.MARKET else Order.OrderType.LIMIT,
            createdAt = item.getLongOrDefault("created-at") / 1000,
            price = item.getBigDecimalOrDefault("price"),
            amount = amount,
            remain = amount - filled,
            filled = filled
        )
    }

    /**
     * Paths are relative to the base URL; those under v1/account and v1/order are the ones
     * decorateRequest signs.
     */
    private interface HuobiApi {
        @GET("v1/common/symbols")
        fun getSymbols(): Single<JsonObject>

        @GET("market/tickers")
        fun getTickers(): Single<JsonObject>

        @GET("market/detail/merged")
        fun getMergedTicker(@Query("symbol") symbol: String): Single<JsonObject>

        @GET("market/depth")
        fun getDepth(@Query("symbol") symbol: String, @Query("type") type: String): Single<JsonObject>

        @GET("v1/account/accounts")
        fun getAccounts(): Single<JsonObject>

        @GET("v1/account/accounts/{account-id}/balance")
        fun getBalance(@Path("account-id") accountId: Long): Single<JsonObject>

        @POST("v1/order/orders/place")
        fun placeOrder(@Body body: RequestBody): Single<JsonObject>

        @POST("v1/order/orders/{order-id}/submitcancel")
        fun cancelOrder(@Path("order-id") orderId: String): Single<JsonObject>

        @GET("v1/order/openOrders")
        fun getOpenOrders(@Query("account-id") accountId: Long, @Query("symbol") symbol: String): Single<JsonObject>

        /**
         * Under v1/order, so the history call is signed even though it carries no account id.
         */
        @GET("v1/order/orders")
        fun getOrderHistory(@Query("symbol") symbol: String, @Query("states") states: String): Single<JsonObject>
    }
}
