package app.ralteria

import android.annotation.SuppressLint
import android.util.Base64
import app.api.ApiClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.ralteria.RalteriaApi
import com.soywiz.klock.DateTime
import exchange.AbstractExchange
import app.extensions.getBigDecimal
import app.extensions.getJsonArrayOrNull
import app.extensions.getStringOrDefault
import app.extensions.toThrowable
import app.extensions.wrapHttpException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import midas.base.http.getString
import midas.base.http.parseObject
import wallet.model.Portfolio
import app.api.toRequestBody
import org.json.JSONObject
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Overrides only if getMarkets has already filled this; cancelOrder, parseOrders and mapOrderError
 * read it, and a lateinit read before that throws UninitializedPropertyAccessException.
 */
@SuppressLint("CheckResult")
abstract class RalteriaExchange : AbstractExchange() {

    /**
     * Both getTradingFee and getOrders format their window bounds with this pattern, so timestamps
     * carry milliseconds and a literal Z suffix.
     */
    private val dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    // The 'Z' says UTC, so the window is written in UTC, whatever the device's time zone.
    private val utcFormat = SimpleDateFormat(dateFormat, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Built once per instance from getApiBaseUrl and createInterceptor. Every balance, market,
     * order and trade request below goes through this proxy, except that the token call passes
     * getAuthUrl explicitly.
     */
    private val api = ApiClient.getClient(getApiBaseUrl(), createInterceptor()).create(RalteriaApi::class.java)
    /**
     * Stays empty until fetchToken succeeds. getOrders, cancelOrder and placeOrder send whatever
     * is stored, so they rely on getTokens or getTradingFee having run first.
     */
    private var tokenAuth = ""
    /**
     * Sent with the Basic header from getAuthHeader, which is the OAuth 2.0 client credentials
     * exchange of API key and secret for a bearer token.
     */
    private val grantType = "client_credentials"
    private lateinit var markets: List<Market>

    /**
     * Runs the token request and then the balance request with the token it returns. A failure in
     * either step is rewritten by mapBalanceError. A missing portfolio fails the Single before any
     * request is made.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        val portfolio = getAccount() ?: return Single.error("Portfolio not found".toThrowable())
        return fetchToken(portfolio)
            .flatMap { fetchBalance(isTotalBalance, it) }
            .onErrorResumeNext { error -> mapBalanceError(error) }
    }

    // Fee ratio of the latest trade within the last three months
    override fun getTradingFee(market: String): Single<BigDecimal> {
        // The window ends now and starts three calendar months earlier. Calendar clamps a day that
        // the earlier month lacks, so a month's 31st moves back to that month's last day.
        val cal = Calendar.getInstance()
        val endDate = utcFormat.format(cal.time)
        cal.add(Calendar.MONTH, -3)
        val startDate = utcFormat.format(cal.time)
        // Unlike getTokens, a missing portfolio here throws NullPointerException at call time
        // instead of returning an error Single.
        val portfolio = getAccount()!!
        // The token request also refreshes tokenAuth, which getOrders, cancelOrder and placeOrder
        // send later.
        return fetchToken(portfolio)
            .flatMap { fetchTradeHistory(startDate, endDate, market, it) }
    }

    /**
     * Only the first element of data is read. A missing or empty array yields the pair (0, 0)
     * instead of an error.
     */
    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> =
        api.getMarketInfo(market).map { response ->
            val data = response.getJsonArrayOrNull("data")
            var last = BigDecimal.ZERO
            var percent = BigDecimal.ZERO
            if ((data?.size() ?: 0) > 0) {
                last = data!![0].asJsonObject.getBigDecimal("last")
                percent = data[0].asJsonObject.getBigDecimal("change")
            }
            Pair(last, percent)
        }

    /**
     * Both requests run together and the result is built only when both succeed. Each exchange is
     * paired with the first ticket whose marketId equals its exchangeId. That ticket is then
     * removed, so no ticket serves two exchanges.
     */
    override fun getMarkets(): Single<List<Market>> =
        Single.zip(api.getMarkets(), api.getTickets()) { exchangeData: DataResponse<Exchange>, ticketData: DataResponse<Ticket> ->
            val result: MutableList<Market> = mutableListOf<Market>()
            var index = 0L
            val tickets = ticketData.data.toMutableList()
            for (exchange in exchangeData.data) {
                val market =
                    tickets.find { tickets2 -> tickets2.marketId == exchange.exchangeId }
                if (market != null) {
                    tickets.remove(market)
                    val currentMarket = exchange.toMarket(index, market)
                    result.add(currentMarket)
                }
                // The index advances even for exchanges without a ticket, so indexes can skip.
                // With exchanges A, B and C, where only B is unmatched, A gets 0 and C gets 2.
                index++
            }
            // This side effect is what cancelOrder, parseOrders and mapOrderError search later.
            // Only paired markets are stored.
            markets = result
            result

        }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> =
        api.getOrderBook(market).map { result ->
            val orderList: MutableList<MarketPrice> = mutableListOf<MarketPrice>()
            // Bids are sorted highest price first. Kotlin compareValues ranks null below any
            // value, so bids without a price sort last and then show as zero. Sides other than buy
            // or sell, compared case-insensitively, are dropped.
            result.data.filter { it.side.uppercase() == Order.OrderSide.BUY.name }
                .sortedWith { order1: OrderBook, order2: OrderBook ->
                    compareValues(order2.price, order1.price)
                }.take(10).forEach {
                    val price = it.price ?: BigDecimal.ZERO
                    val quantity = it.quantity ?: BigDecimal.ZERO
                    orderList.add(
                        MarketPrice(
                            it.side,
                            price,
                            quantity,
                            true
                        )
                    )
                }
            // Asks are sorted lowest price first, so here null prices sort to the front. The
            // returned list holds up to ten bids followed by up to ten asks, and the boolean marks
            // which half an entry belongs to.
            result.data.filter { it.side.uppercase() == Order.OrderSide.SELL.name }
                .sortedWith { order1: OrderBook, order2: OrderBook ->
                    compareValues(
                        order1.price,
                        order2.price
                    )
                }.take(10).forEach {
                    val price = it.price ?: BigDecimal.ZERO
                    val quantity = it.quantity ?: BigDecimal.ZERO
                    orderList.add(
                        MarketPrice(
                            it.side,
                            price,
                            quantity,
                            false
                        )
                    )
                }

            orderList

        }

    override fun getOrders(
        _market: String,
        isOpenOrder: Boolean,
        index: Int
    ): Single<List<Order>> {
        val cal = Calendar.getInstance()
        val endDate = utcFormat.format(cal.time)
        cal.add(Calendar.MONTH, -3)
        val startDate = utcFormat.format(cal.time)
        // Open orders are fetched without a market or date filter. History is limited to 200
        // orders of the given market within the three-month window.
        return if (isOpenOrder) {
            // tokenAuth is read as stored, without a refresh, so an expired or never-fetched token
            // goes out unchanged.
            api.getOrder(tokenAuth).map { response ->
                parseOrders(response)
            }
        } else {
            api.getOrderHistory(tokenAuth, startDate, endDate, 200, _market).map { response ->
                parseOrders(response)
            }
        }
    }

    override fun cancelOrder(
        order: Order
    ): Single<String> {
        // Markets are matched by the FROM_TO symbol text that parseOrders writes into
        // Order.market. The request then sends the market's marketSymbol instead. No match makes
        // the !! throw before any request is made.
        val currentMarket = markets.find { item -> "${item.tokenFrom?.symbol}_${item.tokenTo?.symbol}" == order.market }
        val marketId = currentMarket?.marketSymbol!!
        // checkCancelResponse either returns "Success" or throws for a JsonObject body, so the !!
        // does not fire here.
        return api.cancelOrder(tokenAuth, OrderCancel(marketId, order.idOrder)).map { response ->
            checkCancelResponse(response)!!
        }
    }

    override fun placeOrder(order: Order): Single<Order> {
        val request = JSONObject()
        // Unlike cancelOrder, order.market is sent as the market id without a lookup.
        request.put("market_id", order.market)
        request.put("side", order.side.name.lowercase())
        // Limit orders stay open until cancelled (gtc) and send price and quantity. Market orders
        // use ioc, filling at once or not at all.
        if (order.type == Order.OrderType.LIMIT) {
            request.put("type", "limit")
            request.put("time_in_force", "gtc")
            // toPlainString keeps numbers out of exponent form, so 1E-8 is sent as 0.00000001.
            request.put("limit_price", order.price.toPlainString())
            request.put("quantity", order.amount.toPlainString())
        } else {
            request.put("type", "market")
            request.put("time_in_force", "ioc")
            // A market buy states the amount to spend as cost. A market sell states the amount to
            // sell as quantity.
            if (order.isBuy()) {
                request.put("cost", order.amount.toPlainString())
            } else {
                request.put("quantity", order.amount.toPlainString())
            }
        }
        val body = request.toString().toRequestBody()
        // On success the id from the response is written into the caller's Order. Errors are
        // rewritten by mapOrderError.
        return api.createOrder(tokenAuth, body).map { response ->
            applyOrderId(
                order,
                response
            )
        }.onErrorResumeNext { error -> mapOrderError(order, error) }

    }

    /**
     * The token is stored before it is emitted, so a successful call updates state shared by later
     * requests.
     */
    private fun fetchToken(portfolio: Portfolio): Single<String> =
        api.getToken(getAuthUrl(), getAuthHeader(portfolio), grantType).map { response ->
            storeToken(
                response
            )
        }

    private fun fetchBalance(isTotalBalance: Boolean, auth: String) =
        api.getBalance(auth).observeOn(AndroidSchedulers.mainThread())
            .map { response ->
                val balances = response.getAsJsonArray("data")?.map {
                    it.asJsonObject
                }?.map {
                    // Funds on hold are total minus available, for example 10 − 7.5 = 2.5. The
                    // value is added to each object so that parseBalances can read it under the
                    // name "holds".
                    val holds = it.getBigDecimal("total").subtract(it.getBigDecimal("available"))
                    it.addProperty("holds", holds)
                    it
                }?.let { jsonList ->
                    val array = JsonArray()
                    jsonList.forEach { jsonObject -> array.add(jsonObject) }
                    parseBalances(array, isTotalBalance, "currency_id", "available", "holds")
                }
                // A response without a data array yields an empty list.
                balances ?: arrayListOf()
            }

    /**
     * Asks for the single most recent trade in the window. Any failure, including an empty result,
     * becomes a zero fee through zeroOnError.
     */
    private fun fetchTradeHistory(
        startDate: String,
        endDate: String,
        market: String,
        auth: String
    ) =
        api.getTradeHistory(auth, startDate, endDate, 1, market)
            .map { response -> parseFeeRatio(response) }
            .onErrorResumeNext { error ->
                zeroOnError(
                    error
                )
            }

    // Basic credentials built from the portfolio's API key and secret
    fun getAuthHeader(portfolio: Portfolio?): String {
        // String concatenation turns a null portfolio or key into the text "null". NO_WRAP keeps
        // the Base64 on one line, as a header value requires.
        val combine = portfolio?.apiKey + ":" + portfolio?.secretKey
        val encodeToString = Base64.encodeToString(combine.toByteArray(), Base64.NO_WRAP)
        return "Basic $encodeToString"
    }

    /**
     * A fixed token endpoint, separate from getApiBaseUrl.
     */
    fun getAuthUrl(): String {
        return "https://accounts.ralteria.com/token"
    }

    /**
     * A response without access_token leaves the previous value in place and returns it, so the
     * caller gets the old token or an empty string.
     */
    private fun storeToken(response: JsonObject): String {
        if (response.has("access_token")) {
            tokenAuth = "Bearer " + response.getStringOrDefault("access_token", "")
        }
        return tokenAuth
    }

    /**
     * The error is discarded and a fee of zero is emitted instead.
     */
    private fun zeroOnError(error: Throwable) = Single.just(BigDecimal.ZERO)

    // Prefers the "error" field of a JSON error body; falls back to the original error
    private fun mapBalanceError(error: Throwable): Single<List<Token>> {
        // When the normalized message is JSON with a non-empty "error" field, that text becomes a
        // new Exception. A null message or a missing field falls back to the original, unwrapped
        // error. A parse exception falls back to the normalized one.
        val normalized = error.wrapHttpException()
        return Single.error<List<Token>>(
            try {
                normalized.message?.let { errorData ->
                    val errorMessage = parseObject(errorData)?.getString("error")
                    errorMessage?.takeIf { it.isNotEmpty() }?.let { Exception(it) }
                } ?: error
            } catch (ignore: Exception) {
                normalized
            })
    }


    /**
     * Without a message, a localized "try again" text is used.
     */
    private fun mapOrderError(order: Order, error: Throwable) =
        Single.error<Order>(
            with(error.wrapHttpException().message
                ?: MidasApplication.get().getString(R.string.msg_error_try_again)) {
                var message = this
                // A message mentioning cost is replaced only when the market's balanceBase exceeds
                // amount × price. For example, amount 2 at price 3 gives 6, and a balanceBase of
                // 10 triggers the minimum-total message. A message holding "errorCode" is parsed
                // as JSON, and that field replaces it.
                if (message.contains("cost")) {
                    val currentMarket = markets.find { item -> item.marketSymbol == order.market }
                    val amount = currentMarket?.tokenFrom?.balanceBase!!
                    val market = order.amount.multiply(order.price)
                    if (amount > market) {
                        message = "Total amount must be greater than " + currentMarket?.tokenFrom?.balanceBase
                    }
                } else if (message.contains("errorCode")) {
                    message = parseObject(message).getString("errorCode")
                }

                Throwable(message)
            })

    private fun parseOrders(response: DataResponse<JsonObject>): MutableList<Order> {
        val result: MutableList<Order> = mutableListOf()
        for (item in response.data) {
            val market = markets.find { it.marketSymbol == item.getStringOrDefault("market_id") }
            // The amount is quantity when present, otherwise filled_quantity.
            val amount = if(item.has("quantity")) item.getBigDecimal("quantity") else item.getBigDecimal("filled_quantity")
            val idOrder = item.getStringOrDefault("id")
            val price = if(item.getStringOrDefault("type") == "limit")
                item.getBigDecimal("limit_price")
            else
                item.getBigDecimal("filled_cost").divide(amount, RoundingMode.HALF_EVEN)
            val totalAmount = if(item.getStringOrDefault("type") == "limit") item.getBigDecimal("quantity") else amount
            // For a limit order with quantity 5 and 2 filled, 3 remain. For a market order whose
            // amount came from filled_quantity, the remainder is 0.
            val remainAmount =
                if(item.getStringOrDefault("type") == "limit") item.getBigDecimal("quantity").subtract(item.getBigDecimal("filled_quantity"))
                else amount.subtract(item.getBigDecimal("filled_quantity"))
            val side =
                if (item.getStringOrDefault("side") == "buy")
                    Order.OrderSide.BUY
                else
                    Order.OrderSide.SELL
            // The parsed instant becomes whole Unix seconds, and milliseconds are dropped by
            // integer division.
            val time = DateTime.parse(item.getStringOrDefault("time")).local.unixMillisLong / 1000
            // "filled" maps to FINISHED. "open", "part_filled" and "ordering" all map to OPENED.
            // Any other status, including an empty one, counts as CANCELLED.
            val status = when (item.getStringOrDefault("status")) {
                "filled" -> {
                    Order.OrderStatus.FINISHED
                }
                "open" -> {
                    Order.OrderStatus.OPENED
                }
                "part_filled" -> {
                    Order.OrderStatus.OPENED
                }
                "ordering" -> {
                    Order.OrderStatus.OPENED
                }

                else -> {
                    Order.OrderStatus.CANCELLED
                }
            }
            // An order whose market_id matches no stored market gets the text "null_null".
            val marketString =
                "${market?.tokenFrom?.symbol}_${market?.tokenTo?.symbol}"
            val type =
                if (item.getStringOrDefault("type") == "limit")
                    Order.OrderType.LIMIT
                else
                    Order.OrderType.MARKET

            result.add(
                Order(
                    idOrder,
                    price,
                    totalAmount,
                    remainAmount,
                    time,
                    side,
                    status,
                    marketString,
                    type
                )
            )
        }
        return result
    }

    private fun checkCancelResponse(response: JsonObject): String? {
        var result: String? = null
        // Any body that contains a data key counts as cancelled. Otherwise the localized "try
        // again" error is thrown into the Single.
        if (response.isJsonObject) {
            if (response.has("data")) {
                result = "Success"
            } else {
                throw Exception(
                    MidasApplication.get().getString(R.string.msg_error_try_again)
                )
            }
        }
        return result
    }

    private fun applyOrderId(
        order: Order,
        response: JsonObject
    ): Order {
        // No copy is made. The caller's Order object itself gets the new id and is returned.
        val result = order
        val data = response.getAsJsonObject("data")
        result.idOrder = data.getStringOrDefault("id")

        return result
    }

    private fun parseFeeRatio(json: JsonObject): BigDecimal {
        var result = BigDecimal.ZERO
        json.has("data").let {
            // Only the first trade is read. An empty array throws here, and fetchTradeHistory
            // turns that into zero.
            val data = json.getAsJsonArray("data")
            val obj = data!![0].asJsonObject!!
            // The fee ratio is fee_amount ÷ cost at 34 significant digits (DECIMAL128). For
            // example, a fee of 0.1 on a cost of 100 gives 0.001. A missing fee_amount counts as
            // zero.
            result =
                obj.getBigDecimal("fee_amount", BigDecimal.ZERO)
                    .divide(
                        data!![0].asJsonObject.getBigDecimal("cost"),
                        MathContext.DECIMAL128
                    )
        }
        return result ?: BigDecimal.ZERO
    }
}
