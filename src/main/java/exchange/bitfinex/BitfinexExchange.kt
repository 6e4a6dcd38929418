/*
 * Connects the app's exchange interface to the Bitfinex REST API, covering markets, order book,
 * balances, orders, deposits and withdrawals. Every call builds a fresh Retrofit client through
 * createApi, and its interceptor chain adds signature headers when an account is available. JSON
 * array responses are read at fixed positions into app models. The singleton keeps shared state:
 * currencyLabels and withdrawMethods are filled by getMarkets in the background, and currentMarket
 * is set by getPortfolioTokens before getBalanceDetail reads it. Callback methods use subscribe
 * with a Result, while Single-returning methods route HTTP failures through extractError.
 */
package exchange.bitfinex

import app.api.ApiClient
import app.config.CoinType
import app.config.Exchange as ExchangeType
import app.deposit.DepositChain
import app.extensions.HashAlgorithm
import app.extensions.hmacHex
import app.extensions.selectIf
import app.logging.LogLevel
import app.logging.LoggingInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.bitfinex.BitfinexApi
import exchange.Exchange
import exchange.TimeRequiredExchange
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.zipWith
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okio.Buffer
import org.json.JSONArray
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import wallet.model.Portfolio
import java.math.BigDecimal
import java.math.RoundingMode

object BitfinexExchange : TimeRequiredExchange(), Exchange {
    /**
     * Returns the device clock in milliseconds instead of asking the API for its time.
     */
    override fun fetchServerTime(): Single<Long> {
        return Single.just(System.currentTimeMillis())
    }

    val baseUrl: String
        get() = "https://api-pub.bitfinex.com/"

    override fun getApiBaseUrl(): String = baseUrl

    override val type: ExchangeType get() {
        return ExchangeType.Bitfinex
    }

    /**
     * Maps an API currency code to its label. loadCurrencyLabels fills it once, and
     * getDepositAddress reads it when it retries.
     */
    private val currencyLabels = mutableMapOf<String, String>()
    /**
     * A new OkHttp client and Retrofit proxy are built on every call. Interceptors run in the
     * order they are added, so SignatureInterceptor signs the request before the host override and
     * the second logger see it.
     */
    private fun createApi(): BitfinexApi {
        val okHttpClient: OkHttpClient =
            OkHttpClient.Builder()
                .addInterceptor(ApiClient.loggingInterceptor())
                .addInterceptor(SignatureInterceptor())
                .addInterceptor(ApiClient.hostOverride())
                .addInterceptor(
                    LoggingInterceptor.Builder()
                        .level(false.selectIf(LogLevel.BASIC, LogLevel.NONE))
                        .requestTag("MD Request")
                        .responseTag("MD Response")
                        .build()
                ).build()
        val gson: Gson = GsonBuilder()
            .create()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(BitfinexApi::class.java)
    }

    override fun getChains(symbol: String, isDeposit: Boolean, completion: (List<DepositChain>) -> Unit) {
        // The symbol is upper-cased first, so "usdt" also gets the four Tether chains. Each
        // blockchainId is later sent unchanged as the deposit method.
        if (symbol.toUpperCase() == "USDT") {
            completion(
                listOf(
                    DepositChain(
                        CoinType.OMNI.name,
                        "tetheruso",
                        "Tether(USD) on Omni"
                    ),
                    DepositChain(
                        CoinType.ETH.name,
                        "tetheruse",
                        "Tether(USD) on Ethereum"
                    ),
                    DepositChain(
                        CoinType.EOS.name,
                        "tetheruss",
                        "Tether(USD) on EOS"
                    ),
                    DepositChain(
                        CoinType.TRX.name,
                        "tetherusx",
                        "Tether(USD) on Tron"
                    )
                )
            )
        } else {
            // Any other symbol gets one chain whose id, chain and name are all the symbol itself.
            completion(listOf(DepositChain(symbol, symbol, symbol)))
        }
    }

    override fun getDepositAddress(
        symbol: String,
        chain: DepositChain,
        callback: (DepositAddress) -> Unit
    ) {
        val method = when (chain.blockchainId) {
            "tetheruse", "tetheruso", "tetheruss", "tetherusx" -> chain.blockchainId
            else -> chain.chain
        }
        val params = HashMap<String, Any>()
        params["wallet"] = "exchange"
        params["method"] = method
        subscribe(createApi().getAddressDeposit(params)) { result ->
                result.onSuccess {
                    // The address is the fifth element of the fifth element of the response.
                    callback(DepositAddress(it.asJsonArray[4].asJsonArray[4].asString))
                }.onFailure {
                    // Retry with the currency's label as the deposit method
                    var k = currencyLabels.keys.find { it == symbol }
                    if (k == null) {
                        // When no label is known, the caller gets an empty DepositAddress instead
                        // of an error, as it also does after a failed retry.
                        callback(DepositAddress())
                    } else {
                        val method = currencyLabels[k]!!
                        params["method"] = method
                        subscribe(createApi().getAddressDeposit(params)) { retry ->
                                retry.onSuccess {
                                    callback(DepositAddress(it.asJsonArray[4].asJsonArray[4].asString))
                                }.onFailure {
                                    callback(DepositAddress())
                                }
                            }
                    }
                }
            }
    }

    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        getAccount()
        // The balance request is made only when the returned Single is subscribed.
        return Single.create { emitter ->
            fetchBalances(isTotalBalance, emitter)
        }
    }

    override fun cancelOrder(order: Order): Single<String> {
        val params = HashMap<String, Any>()
        // toLong throws at once, before any request is made, if idOrder is not numeric.
        params["id"] = order.idOrder.toLong()
        return createApi().cancelOrder(params)
            .map { extractCancelledOrderId(it) }
            .onErrorResumeNext(extractError())
    }

    override fun transfer(
        token: Token,
        amount: String,
        address: String,
        gas: String?,
        quantity: String?
    ): Single<String> {
        val params = HashMap<String, Any>()
        params["wallet"] = "exchange"
        // The token's chain field is used as the withdrawal method.
        params["method"] = token.chain
        params["amount"] = amount
        params["address"] = address
        // Any successful response becomes the fixed string "success", and the response content is
        // ignored.
        return createApi().withdraw(params)
            .map { toWithdrawSuccess(it) }
            .onErrorResumeNext(extractError())
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        // The fee is always zero and no request is made.
        return Single.just(BigDecimal.ZERO)
    }

    override fun placeOrder(order: Order): Single<Order> {
        val params = HashMap<String, Any>()
        // Only LIMIT maps to a limit order, and every other order type is sent as a market order.
        params["type"] = if (order.type == Order.OrderType.LIMIT) "EXCHANGE LIMIT" else "EXCHANGE MARKET"
        params["symbol"] = order.pairSymbol
        params["price"] = order.price.toPlainString()
        // The sign of the amount gives the side: selling 0.5 sends "-0.5", and buying sends "0.5".
        params["amount"] = if (order.isBuy()) order.amount.toPlainString() else "-${order.amount.toPlainString()}"
        return createApi().createOrder(params)
            .map { setOrderIdFromResponse(order, it) }
            .onErrorResumeNext(extractError())
    }

    /**
     * The id of the cancelled order is read from element 6 of the response.
     */
    private fun extractCancelledOrderId(it: JsonArray): String = it[6].asString

    private fun setOrderIdFromResponse(order: Order, it: JsonArray): Order {
        // Reads the new id from response[4][0][0] and writes it into the same Order instance it
        // was given, which is then returned.
        order.idOrder = it[4].asJsonArray[0].asJsonArray[0].asString
        return order
    }

    // Turns an HTTP error body into an error carrying the API's message
    private fun <T> extractError(): Function<Throwable, Single<T>> {
        return Function {
            // Errors that are not HTTP errors pass through unchanged.
            val e = it as? HttpException ?: return@Function Single.error(it)
            // The error body is parsed as a JSON array, and its element 2 becomes the message of
            // the new exception.
            val message: String? = JSONArray(e.response()?.errorBody()?.string()).optString(2)
            if (message == null) Single.error(e)
            else Single.error(Exception(message))
        }
    }


    override fun getMarkets(): Single<List<Market>> {
        // Both loads run in the background and are not awaited, so the labels and withdraw methods
        // may arrive after the markets.
        loadCurrencyLabels()
        refreshWithdrawMethods()
        // The tickers for every market are zipped with the currency name table, so both requests
        // must succeed for any markets to be returned.
        return createApi().getTicket("ALL")
            .zipWith(createApi().getSymbols())
            .map { parseMarkets(it) }
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        // Element 6 of the ticker is the last price and element 5 is the change.
        return createApi().getMarketInfo(market)
            .map { parseLastPriceAndChange(it) }
    }

    override fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        return createApi().getFeeWithdraw(token.symbol)
            .map { parseWithdrawFee(it) }
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return Single.create { emitter ->
            subscribe(createApi().getOrderBook(market)) { result ->
                    result.onSuccess {
                        getOrderBookParsed(market, it, emitter)
                    }.onFailure {
                        emitter.onError(it)
                    }
                }
        }
    }

    override fun getOrders(
        market: String,
        isOpenOrder: Boolean,
        page: Int
    ): Single<List<Order>> {
        // For "tBTCUSD", tk2 is "btc" from characters 1 to 4 and tk1 is "usd" from characters 4 to
        // 7. Names shorter than 7 characters throw an index exception.
        val tk2 = market.substring(1, 4).toLowerCase()
        val tk1 = market.substring(4, 7).toLowerCase()
        return (if (isOpenOrder) {
            createApi().getOpenOrder(market)
        } else {
            createApi().getHistoryOrder(market)
        }).map { parseOrders(tk1, tk2, it) }
    }

    /**
     * Entries are [price, count, amount]. A positive amount is listed as a seller and flagged
     * true, and a negative one as a buyer with its absolute value.
     */
    private fun getOrderBookParsed(
        market: String,
        it: JsonArray,
        emt: SingleEmitter<List<MarketPrice>>
    ) {
        val sellers = ArrayList<MarketPrice>()
        val buyers = ArrayList<MarketPrice>()

        val res = ArrayList<MarketPrice>()
        it.forEach { a ->
            val e = a.asJsonArray
            if (e[2].asBigDecimal > BigDecimal.ZERO) {
                // Amounts are cut to 2 decimals without rounding up, so 0.12345 becomes 0.12.
                sellers.add(MarketPrice(market, e[0].asBigDecimal, e[2].asBigDecimal.setScale(2, RoundingMode.DOWN), true))
            } else {
                buyers.add(MarketPrice(market, e[0].asBigDecimal, e[2].asBigDecimal.abs().setScale(2, RoundingMode.DOWN), false))
            }
        }
        // At most the first 10 sellers come first, then at most 10 buyers, each kept in response
        // order.
        res.addAll(sellers.take(10))
        res.addAll(buyers.take(10))
        emt.onSuccess(res)
    }

    private fun parseOrders(
        tk1: String,
        tk2: String,
        array: JsonArray
    ): ArrayList<Order> {
        // Fields are read by position: 0 id, 4 time in milliseconds, 6 remaining amount, 7 amount,
        // 8 type, 13 status, 16 price.
        val bitOrders = ArrayList<Order>(array.size())
        for (item in array) {
            val jsonArray = item.asJsonArray
            val id = jsonArray[0].asString
            val price = jsonArray[16].asBigDecimal
            val amount = jsonArray[7].asBigDecimal
            val amountRemain = jsonArray[6].asBigDecimal
            val type = if (jsonArray[8].asString == "EXCHANGE LIMIT") Order.OrderType.LIMIT else Order.OrderType.MARKET
            // Integer division turns milliseconds into seconds, so 1234567 becomes 1234.
            val timestamp = jsonArray[4].asLong / 1000
            // The side comes from the sign of the amount, and the amount keeps that sign. An
            // amount of -2 gives SELL with amount -2.
            val side = if (jsonArray[7].asBigDecimal > BigDecimal.ZERO) Order.OrderSide.BUY else Order.OrderSide.SELL
            // ACTIVE and EXECUTED both count as open, and so does a partly filled order
            // ("PARTIALLY FILLED @ ..."). Any other status except CANCELED is FINISHED.
            val state = when (jsonArray[13].asString) {
                "ACTIVE", "EXECUTED" -> Order.OrderStatus.OPENED
                "CANCELED" -> Order.OrderStatus.CANCELLED
                else -> if (jsonArray[13].asString.startsWith("PARTIALLY FILLED")) Order.OrderStatus.OPENED else Order.OrderStatus.FINISHED
            }
            // The symbol puts the quote first, so "tBTCUSD" becomes "usd_btc".
            val marketSymbol = "${tk1}_${tk2}"
            bitOrders.add(Order(id, price, amount, amountRemain, timestamp, side, state, marketSymbol, type))
        }
        return bitOrders
    }

    private fun fetchBalances(isTotalBalance: Boolean, emit: SingleEmitter<List<Token>>) =
        subscribe(createApi().getBalances()
            .doFinally(::clearPortfolio)) { result ->
                result.onSuccess {
                    val list = JsonArray()

                    for (t in it) {
                        // Each entry holds the currency at index 1 and the balance at index 2.
                        var amount = t.asJsonArray[2].asBigDecimal
                        val tk = t.asJsonArray[1].asString

                        val b_ = JsonObject()
                        b_.addProperty("currency", tk)

                        // Negative balances are made positive, so -3 is reported as 3. Zero stays
                        // zero.
                        if (amount <= BigDecimal.ZERO) {
                            amount = amount.negate()
                        }

                        b_.addProperty("balance", amount)
                        list.add(b_)
                    }

                    // Only "currency" and "balance" are set on each object here, and no "locked"
                    // property is added.
                    emit.onSuccess(parseBalances(list, isTotalBalance, "currency", "balance", "locked"))
                }.onFailure {
                    emit.onError(it)
                }
            }

    fun getBalanceDetail(
        portfolio: Portfolio,
        isBuy: Boolean
    ): Single<JsonArray> {
        val params = HashMap<String, Any>()
        // currentMarket must be set first, which getPortfolioTokens does. Otherwise the !! throws
        // a NullPointerException.
        params["symbol"] = currentMarket!!.marketSymbol
        params["dir"] = if (isBuy) 1 else -1
        // A buy sends direction 1 with rate 1, and a sell sends direction -1 with the market's
        // last price.
        params["rate"] = if (isBuy) 1 else currentMarket!!.lastPrice
        params["type"] = "EXCHANGE"
        return createApi().getBalanceAvailable(params)
            .doFinally(::clearAvailablePortfolio)
            .map(::identityJson)
            .onErrorResumeNext(extractError())
    }

    fun getPortfolioTokens(portfolio: Portfolio, market: Market): Single<List<Token>> {
        // This market becomes the shared currentMarket that both getBalanceDetail calls below
        // read.
        currentMarket = market
        // The tokens take the names the market list gave them (UST is USDT), as the trade screen
        // matches them by those names.
        val tk2 = market.tokenTo!!.symbol.toLowerCase()
        val tk1 = market.tokenFrom!!.symbol.toLowerCase()
        // The buy result is paired with tokenFrom and the sell result with tokenTo. Both requests
        // must succeed.
        return getBalanceDetail(portfolio, true)
            .zipWith(getBalanceDetail(portfolio, false))
            .map {
                buildTokenPair(tk1, tk2, it.first, it.second)
            }
    }

    private fun clearPortfolio() {

    }

    private fun clearAvailablePortfolio() {

    }

    private fun identityJson(it: JsonArray): JsonArray = it

    private fun toWithdrawSuccess(it: JsonArray): String {
        return "success"
    }

    private fun buildTokenPair(
        tk1: String,
        tk2: String,
        tBuys: JsonArray,
        tSells: JsonArray
    ): List<Token> {
        // Only the first element of each response is used as the available amount.
        val buy = tBuys[0].asBigDecimal
        val sell = tSells[0].asBigDecimal
        return listOf(
            getToken(tk1, buy),
            getToken(tk2, sell)
        )
    }

    /**
     * A movement with a negative value at index 13 gives the fee as its absolute value, and a
     * later negative entry replaces an earlier one. The minimum is always zero.
     */
    private fun parseWithdrawFee(it: JsonArray): Pair<BigDecimal, BigDecimal> {
        var result_ = Pair(BigDecimal.ZERO, BigDecimal.ZERO)
        for (n in it) {
            if (n.asJsonArray[13].asBigDecimal < BigDecimal.ZERO) {
                result_ = Pair(n.asJsonArray[13].asBigDecimal.abs(), BigDecimal.ZERO)
            }
        }
        return result_
    }

    private fun parseLastPriceAndChange(it: JsonArray): Pair<BigDecimal, BigDecimal> {
        return Pair(it[6].asBigDecimal, it[5].asBigDecimal)
    }

    private fun parseMarkets(pair: Pair<JsonArray, JsonArray>): List<Market> {
        val res = ArrayList<Market>()
        // The name table is the first element of the second response, made of [code, name] pairs.
        val symbol = pair.second[0].asJsonArray
        pair.first.forEach {
            val e = it.asJsonArray
            // Only tickers with exactly 11 fields and no ':' in their symbol are kept. Other
            // entries are skipped.
            if (e.size() == 11 && !e[0].asString.contains(":")) {
                val m = Market()
                m.marketSymbol = e[0].asString
                // The daily change is scaled to percent, so 0.0123 becomes 1.23.
                m.dailyChange = e[6].asBigDecimal * BigDecimal(100)
                m.lastPrice = e[7].asBigDecimal
                val tk2 = m.marketSymbol.substring(1, 4)
                val tk1 = m.marketSymbol.substring(4, 7)
                // The code is looked up in the name table and kept as it is when the table has no
                // entry for it.
                val nameTk1 = symbol.find { tk1 == it.asJsonArray[0].asString }
                    ?.asJsonArray?.get(1)?.asString
                    ?: tk1
                val nameTk2 = symbol.find { tk2 == it.asJsonArray[0].asString }
                    ?.asJsonArray?.get(1)?.asString
                    ?: tk2
                // The priority is the largest decimal scale among four ticker fields. Scales of 2,
                // 3, 1 and 4 give 4.
                val priority = maxOf(
                    e[1].asBigDecimal.scale(),
                    e[3].asBigDecimal.scale(),
                    e[9].asBigDecimal.scale(),
                    e[10].asBigDecimal.scale()
                )
                // For "tBTCUSD", tokenFrom is built from "USD" and tokenTo from "BTC", each
                // upper-cased after the name lookup.
                m.tokenFrom = Token(0, nameTk1.toUpperCase(), nameTk1.toUpperCase()).apply { this.priority = priority }
                m.tokenTo = Token(0, nameTk2.toUpperCase(), nameTk2.toUpperCase()).apply { this.priority = priority }
                res.add(m)
            }
        }
        return res
    }


    fun getToken(symbol: String, balance: BigDecimal): Token {

        // A known token is reused. Otherwise a new one with 18 decimals is made, and in both cases
        // its symbol and code are replaced by the symbol passed in.
        val token = Token.findBySymbolAndChain(symbol)
            ?: Token().apply {
                this.symbol = symbol
                code = symbol
                decimals = 18
            }

        // The balance is made positive before convertToWei turns it into the stored balance
        // string.
        val tokenBalance = balance.abs()
        val balanceData = token.convertToWei(tokenBalance)
        token.apply {
            this.symbol = symbol
            this.code = symbol
            this.balance = balanceData.toPlainString()
        }


        return token
    }

    /**
     * Set only by getPortfolioTokens and read by getBalanceDetail.
     */
    private var currentMarket: Market? = null
    private var withdrawMethods: JsonArray? = null
    fun refreshWithdrawMethods() {
        // The old array is emptied in place before the new one is fetched, so readers see an empty
        // list until the response arrives.
        withdrawMethods?.let { while (it.size() > 0) it.remove(0) }
        subscribe(createApi().getMethodWithdraw()) { result ->
                result.onSuccess {
                    // Only the first element of the response is kept.
                    setWithdrawMethods(it[0].asJsonArray)
                }
            }
    }

    fun setWithdrawMethods(methods: JsonArray) {
        this.withdrawMethods = methods
    }

    fun loadCurrencyLabels() {
        // The labels are requested only while the map is empty, so a failed load is tried again on
        // the next call.
        if (this.currencyLabels.isEmpty()) {
            subscribe(createApi().getCurrencyLabel()) { result ->
                result.onSuccess {
                    val methods = it[0].asJsonArray
                    methods.forEach {
                        val jse = it.asJsonArray
                        val key = jse[0].asString
                        val value = jse[1].asString
                        this.currencyLabels[key] = value
                    }
                }
            }
        }
    }


    // Signs requests with the current portfolio's API credentials when one is set
    private class SignatureInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val signedRequest = chain.request().newBuilder()
            // Headers are added only when getAccount() returns an account. Otherwise the request
            // goes out unsigned.
            getAccount()?.apply {
                // The nonce is the server time times 1000, and it goes into both the header and
                // the signed string.
                val nonce = (currentServerTime() * 1000).toString()
                val requestBody = chain.request().body();
                val requestBodyStr = when(requestBody) {
                    null -> ""
                    else -> {
                        // The body is copied into a buffer so the exact bytes being sent are
                        // signed.
                        val buffered = Buffer();
                        requestBody.writeTo(buffered);
                        buffered
                            .readUtf8()
                    }
                }
                // The signature covers "/api", the path, the nonce and the body. For example, path
                // "/v2/x", nonce "5000" and body "{}" give "/api/v2/x5000{}". That string is
                // signed with HMAC-SHA384 using the secret key and sent as hex.
                val signatureBody =
                    "/api${chain.request().url().encodedPath()}$nonce$requestBodyStr"
                signedRequest
                    .header("bfx-nonce", nonce)
                    .header("bfx-apikey", apiKey)
                    .header("bfx-signature", signatureBody.hmacHex(HashAlgorithm.SHA384, secretKey))
            }
            return chain.proceed(signedRequest.build())
        }
    }

    /**
     * Returns the live map itself, so changes made by callers change the shared labels.
     */
    fun getCurrencyLabels(): MutableMap<String, String> {
        return this.currencyLabels
    }
}
