/*
 * Connects the wallet to the Binance REST API through a BinanceApi client whose interceptor can
 * sign marked requests with the portfolio's keys. Each public operation wraps an api call in an
 * RxJava Single or a callback. It maps the JSON or typed response into the app's Token, Market,
 * Order and DepositChain models, and turns HTTP errors into messages taken from the body's "msg".
 * Signed calls send currentServerTime() as their timestamp, so server time is fetched and stored
 * through the TimeRequiredExchange base, and a balance request that fails on a timestamp error
 * resyncs and retries. Three caches live in this object: coin networks, the last market list, and
 * exchange info, which translates between Binance symbols and the app's "quote_base" market names.
 */
package exchange.binance

import app.config.Exchange as ExchangeType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.binance.BinanceApi
import com.fenbefen.wallet.service.exchange.binance.BinanceData.CancelOrderResponse
import com.fenbefen.wallet.service.exchange.binance.BinanceData.ExchangeInfo
import com.fenbefen.wallet.service.exchange.binance.BinanceData.NewOrderResponse
import com.fenbefen.wallet.service.exchange.binance.BinanceData.TickerStatistics
import app.deposit.DepositChain
import exchange.Exchange
import exchange.TimeRequiredExchange
import app.extensions.HashAlgorithm
import app.extensions.getBigDecimalOrNull
import app.extensions.getBooleanOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrNull
import app.extensions.hmacHex
import app.extensions.wrapHttpException
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.zipWith
import java.math.BigDecimal
import midas.base.http.getString
import midas.base.http.parseObject
import app.api.ApiClient
import okhttp3.Request
import app.midas.api.subscribeIoMain
import wallet.model.Portfolio

object BinanceExchange : TimeRequiredExchange(), Exchange {

    private val baseUrl = "https://api.binance.com/"
    /**
     * Built once, when the object is first used, from the base URL and the interceptor supplied by
     * the base class.
     */
    private var api: BinanceApi = ApiClient.build(getApiBaseUrl(), createInterceptor()).create(BinanceApi::class.java)

    /**
     * Keyed by coin symbol and filled in one pass by getChains from the full coin list; nothing
     * here clears it, so later calls answer from it.
     */
    private val coinNetworks = mutableMapOf<String, MutableList<DepositChain>>()

    override fun getApiBaseUrl(): String =
        baseUrl

    override val type: ExchangeType = ExchangeType.Binance

    /**
     * Holds the last list built by toMarkets; getMarketPrice reads it, so prices stay zero until
     * getMarkets has succeeded once.
     */
    private var marketSymbols: List<Market> = ArrayList()
    /**
     * Null until fetchExchangeInfo or setExchangeInfo stores a value; symbol lookups in
     * cancelOrder, parseOrders and handleNewOrderError depend on it.
     */
    private var exchangeInfo: ExchangeInfo? = null

    // Signed requests carry the API key header and an HMAC-SHA256 signature of the query string
    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        // SIGNED is only a marker: it is removed from every request so it never reaches the
        // server, and its presence decides whether the key and signature are added.
        val signed = request.header("SIGNED") != null
        val b = request.newBuilder()
        b.removeHeader("SIGNED")
        if (signed) {
            b.addHeader("X-MBX-APIKEY", portfolio.apiKey)
            val content = request.url().query()
            // The signature is the HMAC of the query string as it stands, appended as one more
            // parameter; a signed request with an empty query gets the key header but no
            // signature.
            if (content != null && content.isNotEmpty()) {
                val hash = content.hmacHex(HashAlgorithm.SHA256, portfolio.secretKey)
                b.url(request.url().newBuilder().addQueryParameter("signature", hash).build())
            }
        }
        return b
    }

    /**
     * The parsed serverTime is stored through setServerTime before subscribers receive it, so
     * currentServerTime() reflects it from then on.
     */
    override fun fetchServerTime(): Single<Long> =
        api.getServerTime()
                .map { it.parseServerTime() }
                .doOnSuccess { setServerTime(it) }

    private fun JsonObject.parseServerTime() = getLongOrDefault("serverTime")

    override fun getChains(symbol: String, isDeposit: Boolean, callback: (List<DepositChain>) -> Unit) {
        // Once any coin is cached no request is made, even for a symbol absent from the cache;
        // such a symbol yields an empty list.
        if (coinNetworks.isNotEmpty()) {
            val networks = coinNetworks[symbol]?.filter {
                // For deposits a chain is kept when depositEnable was true (stored in
                // isAddressLoaded); for withdrawals when withdrawEnable was true (stored in
                // isAddressRequested).
                if (isDeposit) it.isAddressLoaded else it.isAddressRequested
            }
            callback.invoke(networks ?: emptyList())
            return
        }
        subscribe(api.getListBlockChain(10000, currentServerTime())) { result ->
            if (result.exceptionOrNull() != null) {
                callback.invoke(emptyList())
            }
            if (result.isSuccess) {
                val array = result.getOrNull() as JsonArray
                array.forEach { jsonCoin ->
                    val coinSymbol = jsonCoin.asJsonObject.getStringOrNull("coin")
                    // Each coin starts with a fresh list, replacing any earlier entry under the
                    // same symbol.
                    coinNetworks[coinSymbol] = mutableListOf()
                    val networks: JsonArray? = jsonCoin.asJsonObject.getJsonArrayOrNull("networkList")
                    networks?.forEach { jsonNetwork ->
                        jsonNetwork.asJsonObject.apply {
                            val name = getStringOrNull("network")
                            val desc = getStringOrNull("name")
                            // The network code serves as both id and name of the chain, with the
                            // readable name as its description.
                            val chain = DepositChain(name, name, desc)
                            chain.isAddressLoaded = getBooleanOrDefault("depositEnable")
                            chain.isAddressRequested = getBooleanOrDefault("withdrawEnable")
                            coinNetworks[coinSymbol]?.add(chain)
                        }
                    }
                }
                // Networks are cached now, so this call answers from the cache
                getChains(symbol, isDeposit, callback)
            }
        }
    }

    override fun getDepositAddress(symbol: String, chain: DepositChain, callback: (DepositAddress) -> Unit) {
        // chain.blockchainId is sent as the network; a failed request becomes an empty
        // DepositAddress() through getOrDefault, so the callback fires either way.
        val single = api.getDepositAddress(symbol, chain.blockchainId, 10000, currentServerTime())
                .map { DepositAddress(it.getStringOrNull("address"), it.getStringOrNull("tag")) }
        subscribe(single) { result -> callback.invoke(result.getOrDefault(DepositAddress())) }
    }

    override fun cancelOrder(order: Order): Single<String> {
        // The app names markets "quote_base", so the Binance symbol is found by rebuilding that
        // form from each exchangeInfo entry: baseAsset BTC with quoteAsset USDT gives "USDT_BTC",
        // matching symbol BTCUSDT.
        val market = exchangeInfo?.symbols?.firstOrNull { symbol ->
            "${symbol.quoteAsset}_${symbol.baseAsset}" == order.market
        }?.symbol

        return api.cancelOrder(market!!, order.idOrder.toLong(), currentServerTime())
                .map { response -> response.parseCancelResponse() }
    }

    override fun placeOrder(order: Order): Single<Order> {
        val params = HashMap<String, Any>()
        // order.market is sent unchanged as the symbol here, unlike cancelOrder, which translates
        // it through exchangeInfo.
        params["symbol"] = order.market
        params["side"] = order.side.name
        params["type"] = order.type.name
        params["quantity"] = order.amount
        params["timestamp"] = currentServerTime()

        // Only LIMIT orders carry a price (as a plain string, no exponent) and good-till-cancelled
        // time in force; MARKET orders send just the quantity.
        if (order.type == Order.OrderType.LIMIT) {
            params["price"] = order.price.toPlainString()
            params["timeInForce"] = "GTC"
        }

        // On success the same Order instance is returned with idOrder set from the response.
        return api.newOrder(params)
                .map { response -> order.applyOrderId(response) }
                .onErrorResumeNext { e -> e.handleNewOrderError(order) }
    }

    override fun transfer(token: Token, amount: String, address: String, addressTag: String?, extra: String?): Single<String> {
        val params = HashMap<String, Any>()
        params["coin"] = token.symbol
        params["address"] = address
        params["network"] = token.chain
        params["amount"] = amount
        params["timestamp"] = currentServerTime()
        params["recvWindow"] = 10000L
        // A null or blank tag is left out of the request entirely.
        if (addressTag != null && addressTag.isNotBlank()) {
            params["addressTag"] = addressTag
        }
        return api.createWithdrawal(params)
                .map { it.toWithdrawResult() }
                .onErrorResumeNext { throwable -> handleWithdrawError(throwable) }
    }

    /**
     * The body is not read; any successful response yields "success".
     */
    private fun JsonObject.toWithdrawResult() = "success"

    private fun handleWithdrawError(throwable: Throwable): Single<String> {
        // When the HTTP error body parses to an object with a non-empty "msg", the error is
        // replaced by one carrying that text; otherwise the original throwable passes through.
        val message = throwable.wrapHttpException().message?.run {
            parseObject()?.getString("msg")?.takeIf { it.isNotEmpty() }?.run { Exception(this) }
        }
        return Single.error(message ?: throwable)
    }

    /**
     * Balances are taken from the "balances" array and handed to parseBalances with the field
     * names asset, free and locked, on the main thread after observeOn.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> =
            api.getAccount(10000, currentServerTime())
                    .map { it.getBalancesJson() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { parseBalances(it, isTotalBalance, "asset", "free", "locked") }
                    .onErrorResumeNext { throwable -> handleBalanceError(isTotalBalance, throwable) }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        // A fixed zero is returned for every market, with no request made.
        return Single.just(BigDecimal.ZERO)
    }

    override fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        // Unlike getChains, this fetches the whole coin list on every call, then picks the token's
        // coin and network.
        return api.getListBlockChain(10000, currentServerTime())
                .map { array -> findNetworkFee(token, array) }
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getMarketInfo(market).map { it.parseTicker() }
    }

    override fun getMarkets(): Single<List<Market>> {
        return api.getMarketInfo()
                .zipWith(fetchExchangeInfo())
                .map { it.toMarkets() }
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> =
            api.getOrderBook(market, 10).map { it.parseOrderBook(market) }

    override fun getMarketPrice(market: String): Single<BigDecimal> {
        // Reads the cached market list, taking the last match; unknown markets give zero.
        return Single.just(marketSymbols.lastOrNull { it.marketSymbol == market }?.lastPrice
                ?: BigDecimal.ZERO)
    }

    override fun getOrders(market: String, isActive: Boolean, limit: Int): Single<List<Order>> {
        // Fetches every order for the market and maps each into an Order.
        return api.getAllOrders(market, currentServerTime()).map { it.parseOrders(market) }
    }

    private fun JsonObject.getBalancesJson(): JsonArray? {
        return getJsonArrayOrNull("balances")
    }

    // A timestamp error triggers a server time sync and a retry of the balance request
    private fun handleBalanceError(isTotalBalance: Boolean, throwable: Throwable): Single<List<Token>> {
        val message = throwable.wrapHttpException().message?.run {
            parseObject()?.getString("msg")?.takeIf { it.isNotEmpty() }?.let {
                // A "Timestamp" message makes this method return the retry chain itself:
                // fetchServerTime stores fresh time, then getTokens runs again and signs with it.
                // Any other message becomes an Exception with the msg text.
                if (it.contains("Timestamp")) {
                    return fetchServerTime()
                            .flatMap { time -> balanceAfterSync(isTotalBalance, time) }
                            .subscribeIoMain()
                }
                Exception(it)
            }
        }
        return Single.error(message ?: throwable)
    }

    private fun balanceAfterSync(isTotalBalance: Boolean, time: Long): Single<List<Token>> {
        // The synced time reaches the new request through currentServerTime(), which getTokens
        // reads.
        return getTokens(isTotalBalance)
    }

    private fun findNetworkFee(token: Token, array: JsonArray): Pair<BigDecimal, BigDecimal> {
        // Takes the first coin entry whose symbol matches the token, then its network matching
        // token.chain, and returns withdrawFee and withdrawMin, each null if that field is absent.
        return array.first {
            it.asJsonObject.getStringOrNull("coin") == token.symbol
        }.asJsonObject.run {
            val list = getJsonArrayOrNull("networkList")
            val networkInfo = list?.firstOrNull { json ->
                json.asJsonObject.getStringOrNull("network") == token.chain
            }!!.asJsonObject

            val fee = networkInfo.getBigDecimalOrNull("withdrawFee")
            val min = networkInfo.getBigDecimalOrNull("withdrawMin")
            Pair(fee, min)
        }
    }

    /**
     * Yields the last price and the percent change as BigDecimals, in that order.
     */
    private fun JsonObject.parseTicker() =
            Pair(getBigDecimalOrNull("lastPrice"), getBigDecimalOrNull("priceChangePercent"))

    private fun Pair<List<TickerStatistics>, ExchangeInfo>.toMarkets(): List<Market> {
        val markets = mutableListOf<Market>()
        // A working copy lets each matched info entry be removed, so every ticker pairs with at
        // most one entry and later searches get shorter; tickers without an entry are dropped.
        val symbols = second.symbols.toMutableList()
        first.forEach { stats ->
            symbols.firstOrNull { it.symbol == stats.symbol }?.let { info ->
                symbols.remove(info)
                markets.add(stats.toMarket(info))
            }
        }
        // Cached for getMarketPrice.
        marketSymbols = markets
        return markets
    }

    private fun JsonObject.parseOrderBook(market: String): List<MarketPrice> {
        return mutableListOf<MarketPrice>().apply {
            // Each level is a [price, amount] array; bids are added first with the flag true, then
            // asks with false. Entries that are not arrays are skipped.
            getJsonArrayOrNull("bids")
                    ?.filterIsInstance<JsonArray>()
                    ?.forEach { array ->
                        val price = array[0].asBigDecimal
                        val amount = array[1].asBigDecimal
                        add(MarketPrice(market, price, amount, true))
                    }
            getJsonArrayOrNull("asks")
                    ?.filterIsInstance<JsonArray>()
                    ?.forEach { array ->
                        val price = array[0].asBigDecimal
                        val amount = array[1].asBigDecimal
                        add(MarketPrice(market, price, amount, false))
                    }
        }
    }

    private fun JsonArray.parseOrders(market: String): List<Order> {
        return mutableListOf<Order>().apply {
            this@parseOrders.forEach { json ->
                val intent = json.asJsonObject
                val id = intent.getStringOrNull("orderId")
                val amount = intent.getBigDecimalOrNull("origQty")
                val amountExc = intent.getBigDecimalOrNull("executedQty")
                // Remaining quantity is original minus executed, e.g. 2 − 0.5 gives 1.5.
                val amountRemain = intent.getBigDecimalOrNull("origQty").subtract(intent.getBigDecimalOrNull("executedQty"))
                val type = if (intent.getStringOrNull("side") == "SELL") Order.OrderSide.SELL else Order.OrderSide.BUY
                // Binance reports milliseconds; integer division yields seconds, e.g.
                // 1700000000123 becomes 1700000000.
                val time = intent.getLongOrDefault("time") / 1000
                val price = intent.getBigDecimalOrNull("price")
                // NEW and PARTIALLY_FILLED both count as open and CANCELED as cancelled; FILLED
                // and any other status count as finished.
                val status = when (intent.getStringOrNull("status")) {
                    "CANCELED" -> Order.OrderStatus.CANCELLED
                    "NEW" -> Order.OrderStatus.OPENED
                    "PARTIALLY_FILLED" -> Order.OrderStatus.OPENED
                    "FILLED" -> Order.OrderStatus.FINISHED
                    else -> Order.OrderStatus.FINISHED
                }
                val orderType = if (intent.getStringOrNull("type") == "MARKET") Order.OrderType.MARKET else Order.OrderType.LIMIT
                val order = Order(
                        idOrder = id,
                        side = type,
                        status = status,
                        type = orderType,
                        createdAt = time,
                        price = price,
                        amount = amount,
                        remain = amountRemain,
                        filled = amountExc
                )
                // The order's market is rebuilt in "quote_base" form from the exchangeInfo entry
                // whose symbol matches the requested market.
                val symbol = exchangeInfo?.symbols?.firstOrNull { it.symbol == market }
                order.market = "${symbol?.quoteAsset}_${symbol?.baseAsset}"
                add(order)
            }
        }
    }

    private fun Order.applyOrderId(response: NewOrderResponse) = apply { idOrder = response.orderId.toString() }

    private fun CancelOrderResponse.parseCancelResponse(): String {
        // Any status other than CANCELED throws a localized try-again message, which errors the
        // Single.
        if (status == "CANCELED") {
            return "Success"
        } else {
            throw Exception(MidasApplication.get().getString(R.string.msg_error_try_again))
        }
    }

    private fun Throwable.handleNewOrderError(order: Order): Single<Order> {
        // The message comes from the wrapped HTTP exception, or the localized try-again text when
        // it has none.
        val message = wrapHttpException().message
                ?: MidasApplication.get().getString(R.string.msg_error_try_again)

        if (message.contains("MIN_NOTIONAL")) {
            // For MIN_NOTIONAL rejections, the symbol's MIN_NOTIONAL filter supplies the limit:
            // minNotional "10.00000000" becomes "Total amount must be greater than 10.0". Without
            // the cached filter the raw message is kept.
            val error = exchangeInfo?.symbols?.firstOrNull { it.symbol == order.market }
                    ?.filters?.firstOrNull { it.filterType == "MIN_NOTIONAL" }
                    ?.minNotional?.toDoubleOrNull()?.let { "Total amount must be greater than $it" }
                    ?: message

            return Single.error(Throwable(error))
        } else if (message.contains("msg")) {
            val error = message.parseObject()

            return Single.error(Throwable(error.getString("msg")))
        }
        return Single.error(Throwable(message))
    }

    /**
     * Returns the cached exchange info, null if none has been loaded or set.
     */
    fun getExchangeInfo2(): ExchangeInfo? {
        return this.exchangeInfo
    }

    /**
     * Also called by fetchExchangeInfo, so info set from outside is reused just as fetched info
     * is.
     */
    fun setExchangeInfo(exchangeInfo: ExchangeInfo?) {
        this.exchangeInfo = exchangeInfo
    }

    private fun fetchExchangeInfo(): Single<ExchangeInfo> {
        // Once info is cached it is returned without a request; otherwise it is fetched and cached
        // on success, so getMarkets hits that endpoint only until the first success.
        return exchangeInfo?.let { Single.just(it) }
                ?: api.getExchange().doOnSuccess { setExchangeInfo(it) }
    }
}
