/*
 * Adapts an exchange's REST API to the app's Exchange contract. Each public method calls the `api`
 * service, then maps the raw JSON or typed response into app models such as Token, Order, Market,
 * MarketPrice and DepositAddress, and turns server failures into exceptions carrying the server's
 * `msg`. `decorateRequest` signs outgoing requests with the portfolio's secret key and adds key,
 * passphrase and timestamp headers. The trading-symbol list is kept in a mutable field after it is
 * fetched. `toOpenOrders` labels orders from that cached list, so `getOrders` relies on
 * `getMarkets` (through `loadSymbols`) having filled it first.
 */
package app.exchange.kucoin

import okhttp3.Request
import okhttp3.RequestBody
import android.util.Base64
import app.api.ApiClient
import hex.decodeHex
import app.config.CoinType as Blockchain
import app.config.Exchange as ExchangeType
import app.deposit.DepositChain
import exchange.AbstractExchange
import exchange.Exchange
import exchange.queryString
import exchange.getRequestBody
import app.extensions.HashAlgorithm
import app.extensions.decimalPlaces
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getStringOrDefault
import app.extensions.hmacHex
import app.extensions.wrapHttpException
import app.api.toRequestBody as toJsonBody
import wallet.model.Portfolio
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.service.exchange.kucoi.KucoinApi
import com.fenbefen.wallet.service.exchange.kucoi.response.AllTickersResponse
import com.fenbefen.wallet.service.exchange.kucoi.response.KucoinResponse
import com.fenbefen.wallet.service.exchange.kucoi.response.OrderResponse
import com.fenbefen.wallet.service.exchange.kucoi.response.SymbolResponse
import com.fenbefen.wallet.service.exchange.kucoi.response.TradeResponse
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.math.BigDecimal
import midas.base.http.getString
import midas.base.http.toJsonObject
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the `api` instance and the `symbols` cache are shared by every caller.
 */
object KucoinExchange : AbstractExchange(), Exchange {
    override fun getApiBaseUrl(): String {
        return "https://api.kucoin.com/"
    }

    override val type: ExchangeType = ExchangeType.Kucoin

    /**
     * Created once when the object initialises, using the base URL above and the interceptor from
     * `createInterceptor`.
     */
    private val api: KucoinApi = ApiClient.create(getApiBaseUrl(), createInterceptor()).create(KucoinApi::class.java)

    override fun getChains(symbol: String, isDeposit: Boolean, callback: (List<DepositChain>) -> Unit) {
        // The upper-cased symbol is used only for matching. USDT gets three chains whose ids are
        // Blockchain enum names. Any other symbol gets one chain built from the symbol as passed:
        // "btc" yields DepositChain("btc", "", "btc").
        callback.invoke(
            when (symbol.uppercase()) {
                "USDT" -> {
                    listOf(
                        DepositChain(Blockchain.OMNI.name, Blockchain.OMNI.name, Blockchain.OMNI.name),
                        DepositChain(Blockchain.ETH.name, "ERC20", Blockchain.ETH.name),
                        DepositChain(Blockchain.TRX.name, "TRC20", Blockchain.TRX.name)
                    )
                }

                else -> {
                    listOf(DepositChain(symbol, "", symbol))
                }
            }
        )
    }

    override fun getDepositAddress(
        symbol: String,
        chain: DepositChain,
        callback: (depositAddress: DepositAddress) -> Unit
    ) {
        // `DepositAddressCallback` replaces a failed or null result with an empty DepositAddress,
        // so the caller always receives a value.
        subscribe(
            api.getDepositAddress(symbol, chain.blockchainId).map { toDepositAddress(it) },
            DepositAddressCallback(callback)
        )
    }

    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        val builder = request.newBuilder()

        // create signature
        val time = System.currentTimeMillis().toString()
        // The prehash string is timestamp, method, encoded path, body and query string joined with
        // no separator. The same `time` string is sent in the timestamp header.
        val sig = listOf(
            time,
            request.method(),
            request.url().encodedPath(),
            request.getRequestBody(),
            request.queryString
        ).joinToString("")
        // `hmacHex` gives a hex digest. `decodeHex` turns it back into the raw 32-byte HMAC-SHA256
        // value, so Base64 encodes bytes rather than hex text. NO_WRAP keeps the header value on
        // one line.
        val signBase64 = Base64.encodeToString(
            decodeHex(sig.hmacHex(HashAlgorithm.SHA256, portfolio.secretKey)),
            Base64.NO_WRAP
        )
        builder.addHeader("KC-API-KEY", portfolio.apiKey)
        builder.addHeader("KC-API-SIGN", signBase64)
        builder.addHeader("KC-API-PASSPHRASE", portfolio.passphrase)
        builder.addHeader("KC-API-TIMESTAMP", time)
        return builder
    }

    /**
     * Emits the fixed string "Success" when the response reports success; otherwise
     * `throwIfFailed` throws and the Single errors.
     */
    override fun cancelOrder(order: Order): Single<String> {
        return api.cancelOrder(order.idOrder).map { throwIfFailed(it) }
    }

    override fun placeOrder(order: Order): Single<Order> {
        val o = JSONObject()
        o.put("symbol", order.market)
        o.put("clientOid", System.currentTimeMillis())
        o.put("side", if (order.side == Order.OrderSide.BUY) "buy" else "sell")
        o.put("size", order.amount)

        // Only LIMIT orders send a price. Every other order type is sent as a market order with
        // size only.
        if (order.type == Order.OrderType.LIMIT) {
            o.put("price", order.price)
            o.put("type", "limit")
        } else {
            o.put("type", "market")
        }
        val body: RequestBody = o.toString().toJsonBody()
        // `applyOrderId` writes the returned id into the same Order instance it is given and
        // returns it.
        return api.createOrder(body).map { orderObj -> applyOrderId(order, orderObj) }
    }

    override fun transfer(
        token: Token,
        amount: String,
        address: String,
        description: String?,
        blockchain: String?,
    ): Single<String> {
        val o = JSONObject()
        o.put("currency", token.symbol)
        o.put("address", address)
        o.put("amount", amount)
        // A memo is added only when the description is neither null nor empty.
        if (!description.isNullOrEmpty()) {
            o.put("memo", description)
        }

        val body: RequestBody = o.toString().toJsonBody()
        // A failed withdrawal still completes normally, with the server's `msg` as the emitted
        // value instead of "success".
        return api.createWithdraw(body).map { parseWithdrawResult(it) }
    }

    override fun getAvailableBalance(token: Token): Single<BigDecimal> {
        // The available amount comes from the withdraw-fee endpoint's `availableAmount` field.
        return api.getFeeWithdraw(token.symbol).map { toAvailableAmount(it) }
    }

    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        // Fetches every account and pulls out the `data` array. The main-into-trade merge then
        // runs on the Android main thread. HTTP errors are rewritten by `toBalanceError`.
        return api.getAccountList()
            .map { getDataArray(it) }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .map { mergeBalances(isTotalBalance, it) }
            .onErrorResumeNext { toBalanceError(it) }
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        // The fee is always queried with the fixed arguments "TRADE" and "limit" for the given
        // market.
        return api.getFee("TRADE", "limit", market)
            .map { extractFeeRate(it) }
    }

    override fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getFeeWithdraw(token.symbol).map { toWithdrawFees(it) }
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        // `toTickerPair` returns null when `data` is missing; the `!!` then throws
        // NullPointerException, which fails the Single.
        return api.getMarketInfo(market).map { toTickerPair(it)!! }
    }

    override fun getMarkets(): Single<List<Market>> {
        // Waits for both the tickers and the symbol list before `applySymbolPriorities` filters
        // and orders the markets.
        return io.reactivex.rxkotlin.Singles.zip(fetchAllTickers(), loadSymbols())
            .map { applySymbolPriorities(it) }
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        // `Single.create` wraps the callback-based `subscribe` so the order book can be returned
        // as a Single.
        return Single.create<List<MarketPrice>> { emitter ->
            subscribeOrderBook(market, emitter)
        }
    }

    override fun getOrders(market: String, isOpenOrder: Boolean, page: Int): Single<List<Order>> {
        // `isOpenOrder` selects the status "active" or "done".
        return api.getOrders(market, if (isOpenOrder) "active" else "done")
            .map { toOpenOrders(market, it) }
    }

    private fun throwIfFailed(it: KucoinResponse<*>): String {
        if (!it.isSuccess) {
            // Falls back to a localized retry message when the server sends no `msg`.
            throw Exception(it.msg ?: MidasApplication.get().getString(R.string.msg_error_try_again))
        }
        return "Success"
    }

    /**
     * The code is read as an int, and anything other than 200000 throws with the server's `msg`.
     * On success, `data` must be present or the `!!` throws.
     */
    private fun applyOrderId(order: Order, orderObj: JsonObject): Order {
        val code = getIntOrDefault(orderObj, "code")
        if (code != 200000) {
            throw Exception(getStringOrDefault(orderObj, "msg"))
        }
        order.idOrder = getStringOrDefault(getJsonObjectOrNull(orderObj, "data")!!, "orderId")
        return order
    }

    private fun parseWithdrawResult(it: JsonObject): String {
        // Here the code is compared as a string, so only the text "200000" counts as success.
        return if (getStringOrDefault(it, "code") == "200000") "success" else getStringOrDefault(it, "msg")
    }

    /**
     * Returns null when the response has no `data` object.
     */
    private fun toDepositAddress(it: JsonObject): DepositAddress? {
        val data = getJsonObjectOrNull(it, "data")
        return data?.let {
            DepositAddress(
                getStringOrDefault(data, "address"),
                getStringOrDefault(data, "memo"),
            )
        }
    }

    private fun toAvailableAmount(it: JsonObject): BigDecimal {
        val data = getJsonObjectOrNull(it, "data")!!
        return getBigDecimalOrDefault(data, "availableAmount")
    }

    private fun getDataArray(it: JsonObject): JsonArray {
        return getJsonArrayOrNull(it, "data")
    }

    // Adds a positive main-account balance to the holds of the matching trade-account entry
    private fun mergeBalances(isTotalBalance: Boolean, it: JsonArray): List<Token> {
        // Main-account entries are collected once and then searched for each trade entry.
        val mains = it
            .map { elem -> elem.asJsonObject }
            .filter { elem -> getStringOrDefault(elem, "type") == "main" }

        val result = JsonArray()
        it
            .map { elem -> elem.asJsonObject }
            .filter { elem -> getStringOrDefault(elem, "type") == "trade" }
            .forEach { elem ->
                val currency = getStringOrDefault(elem, "currency")
                // Takes the first main entry for the same currency with a positive balance.
                // Example: trade BTC holds 0.5 plus main BTC balance 2 gives holds 2.5.
                val itemM = mains.find {
                    getStringOrDefault(it, "currency") == currency && getBigDecimalOrDefault(it, "balance") > BigDecimal.ZERO
                }

                if (itemM != null) {
                    val bl = getBigDecimalOrDefault(itemM, "balance")
                    val hd = getBigDecimalOrDefault(elem, "holds")
                    elem.addProperty("holds", hd.add(bl))
                }
                // Every trade entry is kept, merged or not. Main entries with no trade entry, and
                // any other account type, are dropped.
                result.add(elem)
            }

        return parseBalances(result, isTotalBalance, "currency", "available", "holds")
    }

    private fun toBalanceError(it: Throwable): Single<List<Token>> {
        // Parses the wrapped exception's message as JSON and takes `msg`. If any step yields null
        // or `msg` is empty, the original throwable is emitted unchanged.
        val e = it.wrapHttpException().message?.toJsonObject()?.getString("msg")?.ifEmpty { null }?.let {
            Exception(it)
        }
        return Single.error(e ?: it)
    }

    private fun extractFeeRate(it: TradeResponse): BigDecimal {
        if (it.code != "200000") {
            throw Exception(it.msg)
        } else {
            // Returns the first item's `feeRate`, or zero when `data` or `items` is missing or
            // `items` is empty.
            return it.data?.items?.firstOrNull()?.feeRate ?: BigDecimal.ZERO
        }
    }

    private fun toWithdrawFees(it: JsonObject): Pair<BigDecimal, BigDecimal> {
        val minFee = getJsonObjectOrNull(it, "data")!!.let {
            getBigDecimalOrDefault(it, "withdrawMinFee")
        }
        val minSize = getJsonObjectOrNull(it, "data")!!.let {
            getBigDecimalOrDefault(it, "withdrawMinSize")
        }
        // The pair order is (withdrawMinFee, withdrawMinSize), both read from the same `data`
        // object.
        return Pair(minFee, minSize)
    }

    private fun toTickerPair(it: JsonObject): Pair<BigDecimal, BigDecimal>? {
        return getJsonObjectOrNull(it, "data")?.run {
            Pair(
                getBigDecimalOrDefault(this, "last"),
                getBigDecimalOrDefault(this, "changePrice")
            )
        }
    }

    /**
     * For each distinct `quoteCurrency`, in symbol-list order, appends the markets whose
     * `tokenFrom` symbol equals it. Markets matching no quote currency are left out. In each kept
     * market `tokenFrom` is the quote and `tokenTo` the base.
     */
    private fun applySymbolPriorities(pair: Pair<List<Market>, List<SymbolResponse>>): List<Market> {
        val tmp = mutableListOf<Market>()
        pair.second.groupBy { it.quoteCurrency }.forEach {
            tmp.addAll(pair.first.filter { itemMarket ->
                itemMarket.tokenFrom!!.symbol == it.key
            })
        }

        tmp.forEach { markets ->
            pair.second.forEach { itemSymbol ->
                if (markets.tokenFrom!!.symbol == itemSymbol.quoteCurrency && markets.tokenTo!!.symbol == itemSymbol.baseCurrency) {
                    // Every symbol with the same quote/base pair sets the base token's priority
                    // from `baseIncrement`'s decimal places and the quote token's from
                    // `priceIncrement`'s.
                    markets.tokenTo?.priority = itemSymbol.baseIncrement!!.decimalPlaces
                    markets.tokenFrom?.priority = itemSymbol.priceIncrement!!.decimalPlaces
                }
            }
        }
        return tmp
    }

    /**
     * Keeps at most the first 10 bids, then the first 10 asks. Each entry is read as [price, size]
     * strings, and bids are flagged true, asks false. With no `data` object an empty list is still
     * emitted as success.
     */
    private fun subscribeOrderBook(market: String, emitter: SingleEmitter<List<MarketPrice>>) {
        subscribe(api.getOrderBook(market)) { res ->
            if (res.isSuccess) {
                val result = res.getOrThrow()
                val order = mutableListOf<MarketPrice>()
                getJsonObjectOrNull(result, "data")?.let {
                    getJsonArrayOrNull(it, "bids")
                        ?.map { JSONArray(it.toString()) }
                        ?.take(10)?.forEach {
                        order.add(MarketPrice(market, it.getString(0).toBigDecimal(), it.getString(1).toBigDecimal(), true))
                    }
                    getJsonArrayOrNull(it, "asks")
                        ?.map { JSONArray(it.toString()) }
                        ?.take(10)?.forEach {
                        order.add(MarketPrice(market, it.getString(0).toBigDecimal(), it.getString(1).toBigDecimal(), false))
                    }
                }
                emitter.onSuccess(order)
            }
            // A failed result reaches the emitter as an error instead of a list.
            res.exceptionOrNull()?.let {
                emitter.onError(it)
            }
        }
    }

    private fun toOpenOrders(market: String, it: OrderResponse): List<Order> {
        // Orders without an id are skipped. The market label is quote_base from the cached symbol
        // matching `market`; with no match, both halves render as "null".
        return it.data?.items?.mapNotNull { item -> item.id?.let { item.toOrder(it) }
            ?.apply {
                val symbol = symbols.firstOrNull { market == it.symbol }
                this.market = "${symbol?.quoteCurrency}_${symbol?.baseCurrency}"
            }
        } ?: emptyList()
    }

    /**
     * An empty fetch result is stored too, but `isNotEmpty` then fails and the next call fetches
     * again.
     */
    private var symbols: List<SymbolResponse> = emptyList()

    private fun loadSymbols(): Single<List<SymbolResponse>> {
        return if (symbols.isNotEmpty()) {
            Single.just(symbols)
        } else {
            api.getSymbols()
                .map { extractSymbols(it) }
                .doAfterSuccess { cacheSymbols(it) }
        }
    }

    private fun extractSymbols(it: KucoinResponse<List<SymbolResponse>>): List<SymbolResponse> {
        return it.data ?: emptyList()
    }

    private fun cacheSymbols(list: List<SymbolResponse>) {
        symbols = list
    }

    private fun fetchAllTickers(): Single<List<Market>> {
        return api.getAllTickers().map { toMarkets(it) }
    }

    private fun toMarkets(it: KucoinResponse<AllTickersResponse>): List<Market> {
        val markets = mutableListOf<Market>()
        val tickers = it.data
        // Each ticker's index becomes the id passed to `toMarket`, and null conversions are
        // skipped. A missing `data` or ticker list throws NullPointerException.
        tickers?.ticker!!.forEachIndexed { index, item ->
            item.toMarket(index.toLong())?.let { it1 ->
                markets.add(it1)
            }
        }
        return markets
    }

    /**
     * Adapts the `Result` callback used by `subscribe` to the plain DepositAddress callback of
     * `getDepositAddress`.
     */
    private class DepositAddressCallback(
        val callback: ((depositAddress: DepositAddress) -> Unit)
    ) : ((Result<DepositAddress?>) -> Unit) {

        override fun invoke(result: Result<DepositAddress?>) {
            callback.invoke(result.getOrNull() ?: DepositAddress())
        }
    }

}
