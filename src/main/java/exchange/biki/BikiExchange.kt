/*
 * Adapts one exchange's REST API to the AbstractExchange contract: it signs requests, places and
 * cancels orders, and reads balances, markets, order books and order history. decorateRequest
 * rewrites GET and form POST requests so they carry api_key, time and an MD5 sign. The symbol
 * cache in symbols is filled the first time loadSymbols runs and is then shared. toMarkets,
 * cancelOrder and fetchOrders all read that cache, so the cancel and history paths depend on
 * markets having been loaded first. Each response arrives wrapped in BaseResponse and is mapped to
 * app models, with failures surfacing as thrown exceptions.
 */
package exchange.biki

import com.google.gson.JsonElement
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.biki.BikiApi
import com.soywiz.klock.DateTime
import app.config.Exchange
import exchange.AbstractExchange
import app.extensions.md5Hex
import app.extensions.optJsonArray
import app.extensions.toBigDecimalOrZero
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.zipWith
import wallet.model.Portfolio
import app.api.ApiClient
import okhttp3.FormBody
import okhttp3.Request
import util.DateTimeUtil
import java.math.BigDecimal
import java.util.Calendar

object BikiExchange : AbstractExchange() {

    private val exchangeType = Exchange.Biki

    /**
     * The client is built while the object initialises, using the base URL below and the
     * interceptor from createInterceptor.
     */
    private val api = ApiClient.create(getApiBaseUrl(), createInterceptor()).create(BikiApi::class.java)

    /**
     * Depth argument passed to the order book endpoint on every getMarketPrices call.
     */
    private const val deepLevel = "step0"

    /**
     * Holds the exchange's symbol descriptors. It is appended to once and never cleared, so it
     * lives as long as the process.
     */
    private val symbols = mutableListOf<Ticker>()

    override fun getApiBaseUrl() = "https://openapi.biki.com"

    override val type get() = exchangeType

    /**
     * The sign is the MD5 of every key immediately followed by its value, in ascending key order,
     * with the secret key appended at the end. For example, api_key=K, symbol=x and time=T give
     * md5("api_keyKsymbolxtimeT" + secret).
     */
    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        val builder = request.newBuilder()

        // The same timestamp has to go both into the signed string and into the sent parameters,
        // or the server's recomputed signature will not match.
        val timestamp = DateTime.nowUnixLong().toString()
        val params = StringBuilder()
        val values = mutableMapOf<String, String>()
        values["api_key"] = portfolio.apiKey
        values["time"] = timestamp

        //TODO Only two cases for biki
        if (request.method() == "GET") {
            val url = request.url()
            url.queryParameterNames().forEach { key ->
                val value = url.queryParameter(key)
                // Query parameters with empty or missing values are left out of the signature but
                // still stay in the URL.
                if (value?.isNotEmpty() == true) {
                    values[key] = value
                }
            }

            //sort by alphanumeric
            values.toSortedMap().forEach {
                params.append(it.key).append(it.value)
            }

            val hash = params.append(portfolio.secretKey).toString().md5Hex()

            // The original query parameters are kept, and the three auth parameters are appended
            // after them.
            builder.url(url.newBuilder()
                    .addQueryParameter("api_key", portfolio.apiKey)
                    .addQueryParameter("time", timestamp)
                    .addQueryParameter("sign", hash)
                    .build())
        } else if (request.method() == "POST" && request.body() is FormBody) {
            val body = request.body() as FormBody
            val formBuilder = FormBody.Builder()

            // FormBody cannot be modified, so each field is copied into a new builder and also
            // recorded for signing.
            for (it in 0 until body.size()) {
                values[body.name(it)] = body.value(it)
                formBuilder.add(body.name(it), body.value(it))
            }

            //sort by alphanumeric
            values.toSortedMap().forEach {
                params.append(it.key).append(it.value)
            }

            val hash = params.append(portfolio.secretKey).toString().md5Hex()

            builder.post(formBuilder
                    .addEncoded("api_key", portfolio.apiKey)
                    .addEncoded("time", timestamp)
                    .addEncoded("sign", hash)
                    .build())
        }

        // Requests that are neither GET nor form POST come back as an unchanged copy with no auth
        // parameters.
        return builder
    }

    override fun cancelOrder(order: Order): Single<String> {
        // Looks up the exchange symbol whose countCoin_baseCoin key equals the order's market. If
        // the cache has no match, the !! on the next call throws.
        val symbol = symbols.firstOrNull {
            val key = "${it.countCoin}_${it.baseCoin}"
            key == order.market
        }
        //TODO get exchange id(symbol) from our exchange market
        return api.cancelOrder(order.idOrder, symbol!!.symbol).map { checkCancelResponse(it) }
    }

    /**
     * Sends the order type as 1 for LIMIT and 2 otherwise. toPlainString keeps amounts out of
     * exponent notation, for example 1E-8 becomes 0.00000001.
     */
    override fun placeOrder(order: Order): Single<Order> {
        return api.createOrder(
                order.side.name,
                if (order.type == Order.OrderType.LIMIT) 1 else 2,
                order.amount.toPlainString(),
                order.price.toPlainString(),
                order.market
        ).map { applyCreateResponse(order, it) }
    }

    /**
     * The result is moved to the Android main thread before the balance JSON is parsed.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> = api.account()
            .observeOn(AndroidSchedulers.mainThread())
            .map { parseAccountBalance(isTotalBalance, it) }


    /**
     * A fixed 0.15% fee is returned without any network call, whatever market is asked for.
     */
    override fun getTradingFee(market: String): Single<BigDecimal> = Single.just(BigDecimal("0.0015"))

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> =
            api.getMarketInfo(market)
                    .map { parseMarketInfo(it) }

    override fun getMarkets(): Single<List<Market>> {
        return fetchMarkets()
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> =
            api.getOrderBook(market, deepLevel)
                    .flatMap { buildOrderBook(market, it) }

    /**
     * History is requested only from three months before now. The OPENED filter is applied on the
     * client, so a page can hold fewer than the page size.
     */
    override fun getOrders(market: String, isOpenedOnly: Boolean, page: Int): Single<List<Order>> {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MONTH, -3)
        return Single.create<List<Order>> { e -> fetchOrders(market, page, calendar, e) }
                .map { orders -> if (isOpenedOnly) orders.filter { it.status == Order.OrderStatus.OPENED } else orders }
    }

    /**
     * fetch markets, merge and parse data
     */
    private fun fetchMarkets(): Single<List<Market>> = loadSymbols()
            .zipWith(api.allTicker())
            .map { toMarkets(it) }

    /**
     * Convert Pair of Ticker list and BaseResponse<AllTicker> to Market List
     */
    private fun toMarkets(response: Pair<List<Ticker>, BaseResponse<AllTicker>>): List<Market>? {
        // Throws when the ticker data is absent. Tickers with no matching symbol are
        // dropped, and matched tickers are filled with that symbol's coins and precisions.
        val tickers = response.second.data?.ticker ?: throw Exception(response.second.msg.capitalize())
        val result = mutableListOf<Market>()
        tickers.forEach { ticker ->
            symbols.firstOrNull { it.symbol == ticker.symbol }?.let {
                // Mutates the shared ticker objects so they carry the coin names and precisions
                // from the matching symbol entry.
                ticker.countCoin = it.countCoin
                ticker.amountPrecision = it.amountPrecision
                ticker.baseCoin = it.baseCoin
                ticker.pricePrecision = it.pricePrecision
                val market = Market(
                        marketSymbol = ticker.symbol,
                        tokenFrom = Token(symbol = ticker.countCoin, priority = ticker.amountPrecision),
                        tokenTo = Token(symbol = ticker.baseCoin, priority = ticker.pricePrecision),
                        lastPrice=ticker.last,
                        dailyChange= ticker.change.toBigDecimalOrZero()*BigDecimal(100))
                result.add(market)
            }
        }
        return result
    }

    private fun buildOrderBook(market: String, response: BaseResponse<OrderBook>): Single<MutableList<MarketPrice>> {
        val result = mutableListOf<MarketPrice>()
        // only the first ten bids and the first ten asks are taken
        val bids = response.data?.tick?.bids ?: emptyList()
        // In each level, index 0 is the price and index 1 the quantity. The break runs after the
        // tenth row (i == 9) has been added.
        for ((i, list) in bids.withIndex()) {
            result.add(MarketPrice(
                    market = market,
                    price = list[0],
                    quantity = list[1],
                    isBuy = true))
            if (i == 9) break
        }

        val asks = response.data?.tick?.asks ?: emptyList()
        for ((i, list) in asks.withIndex()) {
            result.add(MarketPrice(
                    market = market,
                    price = list[0],
                    quantity = list[1],
                    isBuy = false))
            if (i == 9) break
        }
        return Single.just(result)
    }

    /**
     * Requests page-sized batches of 25 orders created since the calendar's time, formatted as
     * yyyy-MM-dd HH:mm:ss.
     */
    private fun fetchOrders(marketSymbol: String,
                            page: Int,
                            calendar: Calendar,
                            e: SingleEmitter<List<Order>>) = subscribeWithCallback(api.allOrder(
            marketSymbol,
            25,
            page,
            DateTimeUtil.format(calendar.time, "yyyy-MM-dd HH:mm:ss")
    )) { response, throwable ->
        if (throwable != null) {
            e.onError(throwable)
        } else if (response?.data?.orderList.isNullOrEmpty()) {
            e.onSuccess(emptyList())
        } else {
            e.onSuccess(response!!.data!!.orderList!!.map { item ->
                Order().apply {
                    val symbol = symbols.find { marketSymbol == it.symbol }
                    // The app-side market key is rebuilt from the cache. If no symbol matches,
                    // both halves become "null".
                    market = "${symbol?.countCoin}_${symbol?.baseCoin}"
                    idOrder = item.id.toString()
                    price = item.price.toBigDecimalOrZero()
                    // Limit orders report their ordered volume, while other types report the
                    // volume already dealt.
                    amount = if (item.type == 1) item.volume.toBigDecimalOrZero() else item.dealVolume.toBigDecimalOrZero()
                    remain = item.remainVolume.toBigDecimalOrZero()
                    // The server gives milliseconds, and this converts them to seconds.
                    createdAt = item.createdAt / 1000
                    side = if (item.side == "BUY") Order.OrderSide.BUY else Order.OrderSide.SELL
                    status = when (item.status) {
                        // Status codes 0, 1 and 3 count as open and 2 as finished. Any other code
                        // maps to cancelled.
                        0, 1, 3 -> Order.OrderStatus.OPENED
                        2 -> Order.OrderStatus.FINISHED
                        else -> Order.OrderStatus.CANCELLED
                    }
                    type = if (item.type == 1) Order.OrderType.LIMIT else Order.OrderType.MARKET
                }
            })
        }
    }


    private fun fetchSymbols(e: SingleEmitter<List<Ticker>>) {
        // Once the cache is filled, later calls succeed at once with the same list instance and
        // make no request.
        if (symbols.isNotEmpty()) {
            e.onSuccess(symbols)
        } else {
            subscribeWithCallback(api.symbols()) { response, throwable ->
                response?.data?.let { symbols ->
                    BikiExchange.symbols.addAll(symbols)
                    // If data is present the cache is filled and the list emitted. Otherwise the
                    // callback error, or a generic Throwable when there is none, is passed on.
                    e.onSuccess(symbols)
                } ?: e.onError(throwable ?: Throwable("Failed to get symbols"))
            }
        }
    }

    /**
     * Single.create defers the cache check until subscription, so it is evaluated fresh on each
     * fetchMarkets call.
     */
    private fun loadSymbols(): Single<List<Ticker>> = Single.create { fetchSymbols(it) }

    /**
     * Parse data from JsonElement to List<Token>
     */
    private fun parseAccountBalance(isTotalBalance: Boolean, response: BaseResponse<JsonElement>): List<Token> {
        // Requires data to be a JSON object containing coin_list. Otherwise it throws with the
        // server message capitalised, or with an empty message.
        val list = response.data?.takeIf { it.isJsonObject }?.run { asJsonObject.optJsonArray("coin_list") }
                ?: throw Exception((response.msg.takeIf { it.isNotEmpty() } ?: "").capitalize())
        // Each coin entry is read through the coin, normal and locked field names. How they
        // combine into a balance depends on parseBalances and isTotalBalance.
        return parseBalances(list, isTotalBalance, "coin", "normal", "locked")
    }

    /**
     * [Pair] of last price and changes
     */
    private fun parseMarketInfo(response: BaseResponse<Ticker>): Pair<BigDecimal, BigDecimal> {
        val ticker = response.data
        val lastPrice = ticker?.last ?: BigDecimal.ZERO
        // rose is parsed as-is, with no scaling by 100 here unlike dailyChange in toMarkets. A
        // missing ticker or rose gives zero.
        val dayChanges = ticker?.rose?.let { BigDecimal(it) } ?: BigDecimal.ZERO
        return Pair(lastPrice, dayChanges)
    }

    private fun checkCancelResponse(response: BaseResponse<Any>): String {
        // Any code other than "0" is treated as failure and turned into a localised retry message.
        if (response.code != "0") {
            throw Exception(MidasApplication.get().getString(R.string.msg_error_try_again))
        }
        return "Success"
    }

    private fun applyCreateResponse(order: Order, response: BaseResponse<CreateOrder>): Order {
        // A non-"0" code throws the server's capitalised msg. On success the same Order instance
        // is returned, with the server id copied in.
        if (response.code != "0") {
            throw Exception(response.msg.capitalize())
        }
        order.idOrder = response.data?.orderId.toString()
        return order
    }
}
