/*
 * Connects the wallet to a lending exchange's REST API and turns its JSON replies into the app's
 * Market, Token, Order and OrderLending models. Every request goes through one api client, built
 * once with an interceptor, and decorateRequest adds the portfolio's api-key header. Cancel,
 * borrow and transfer read the server-adjusted clock once, join their parameters with "_", sign
 * that string with HMAC-SHA256 using the account secret, and send the hash along with the same
 * values. Private parse helpers map each reply, and lendMode is the one piece of mutable state,
 * choosing which balance field is reported as free.
 */
package app.deposit

import okhttp3.Request
import android.annotation.SuppressLint
import app.api.ApiClient
import app.config.Exchange
import exchange.TimeRequiredExchange
import app.extensions.HashAlgorithm
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrDefault
import app.extensions.hmacHex
import wallet.model.Portfolio
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderLending
import com.fenbefen.wallet.model.vinex.VinexResponses
import com.fenbefen.wallet.service.exchange.vinex.VinexLendingApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.zipWith
import java.math.BigDecimal

@SuppressLint("CheckResult")
object VinexLendingExchange : TimeRequiredExchange() {

    override val type = Exchange.VinexLending
    /**
     * getApiBaseUrl() supplies the base URL for every call made through the API client.
     */
    private val api = ApiClient.build(
            getApiBaseUrl(), createInterceptor()
    ).create(VinexLendingApi::class.java)

    /**
     * When true, parseLendingBalances reports loanAvailableBalance as the free amount. When false,
     * it reports the plain "free" field.
     */
    private var lendMode: Boolean = false

    /**
     * A getter, so each read calls currentServerTime() again. For that reason the signing methods
     * copy it into a local once.
     */
    private val tack get() = currentServerTime()

    fun getLendMode() = lendMode

    override fun fetchServerTime(): Single<Long> {
        return api.getServerTime().map(this::parseServerTime)
    }

    /**
     * zipWith waits for both requests. If either one fails, the whole Single fails.
     */
    override fun getMarkets(): Single<List<Market>> {
        return api.getMarkets().zipWith(
                api.getAllToken()
        ).map(this::buildMarkets)
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return Single.just(arrayListOf())
    }

    /**
     * If the reply has no "data" array, parseLendingBalances hits its !! and the Single fails. The
     * parsing after observeOn runs on the Android main thread.
     */
    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        return api.getBalance(tack)
                .map { getDataArray(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .map { parseLendingBalances(isTotalBalance, it) }
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        return api.getFee().map(this::parseTakerFee)
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getTicketInfo(market).map(this::parseTicketPrices)
    }

    override fun placeOrder(order: Order): Single<Order> {
        return Single.just(Order())
    }

    /**
     * The status filter is sent only when openedOnly is true. Results come 25 per page, and
     * recv_window uses the same 1000000 that the signed calls put into their hashes.
     */
    override fun getOrders(market: String, openedOnly: Boolean, page: Int): Single<List<Order>> {
        val params = HashMap<String, Any?>()
        if (openedOnly) params["status"] = Order.OrderStatus.OPENED.id
        params["symbol"] = market
        params["time_stamp"] = tack
        params["recv_window"] = 1000000
        params["page"] = page
        params["limit"] = 25
        return api.getMyOrders(params).map(this::parseMyOrders)
    }

    override fun cancelOrder(order: Order): Single<String> {
        val tack = this.tack // one reading of the clock, so the signed time is the sent time
        // For order id "42" on market "BTC_ETH" at tack 5000, the signed string is
        // "42_1000000_BTC_ETH_5000". idOrder.toInt() throws if the id is not an integer string.
        val hash = listOf(order.idOrder, 1000000, order.market, tack).joinToString("_")
                .hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)
        return api.cancelOrderV2(hash, order.market, order.idOrder.toInt(), tack, 1000000).map(this::parseCancelResult)
    }

    override fun getApiBaseUrl() = "https://api.vinex.network/api/"

    /**
     * Splits each market symbol on "_": "ETH_BTC" gives tokenFrom ETH and tokenTo BTC. If a symbol
     * has no "_", the index throws. If a part is missing from the token list, the !! throws. When
     * several tokens share a symbol, findLast picks the last one.
     */
    private fun buildMarkets(it: Pair<VinexResponses.Markets, JsonObject>): List<Market> {
        val markets = it.first.data
        val tokens = it.second.getAsJsonArray("tokens")
        return markets.map {
            val market = Market(it)
            // The market's lastPrice holds its last interest rate, defaulting to zero.
            market.lastPrice = it.getBigDecimalOrDefault("lastInterest", BigDecimal.ZERO)
            val tFrom = tokens.findLast { token ->
                market.marketSymbol.split("_")[0] == token.asJsonObject.getStringOrDefault("symbol")
            }
            val tTo = tokens.findLast { token ->
                market.marketSymbol.split("_")[1] == token.asJsonObject.getStringOrDefault("symbol")
            }
            market.tokenFrom = Token(tFrom!!.asJsonObject.getIntOrDefault("id"), tFrom.asJsonObject.getStringOrDefault("symbol"), tFrom.asJsonObject.getStringOrDefault("name"))
            market.tokenTo = Token(tTo!!.asJsonObject.getIntOrDefault("id"), tTo.asJsonObject.getStringOrDefault("symbol"), tTo.asJsonObject.getStringOrDefault("name"))

            // Decimal places come from the market entry and default to 8 for interest and 6 for
            // amount.
            market.tokenFrom?.priority = it.getIntOrDefault("decInterest", 8)
            market.tokenTo?.priority = it.getIntOrDefault("decAmount", 6)
            // Scales the daily change by 100, so 0.025 becomes 2.5.
            market.dailyChange = market.dailyChange.multiply(BigDecimal(100))
            market
        }
    }

    private fun parseServerTime(it: JsonObject) = it.getLongOrDefault("time")

    /**
     * Status 200 becomes "success". Any other status fails with the server's "data" text.
     */
    private fun parseCancelResult(it: JsonObject) = if (it.getIntOrDefault("status") == 200) "success" else throw Exception(it.getStringOrDefault("data"))

    /**
     * Throws if the reply had no data array. Only the free field follows lendMode; the loan field
     * is always loanAvailableBalance.
     */
    private fun parseLendingBalances(isTotalBalance: Boolean, it: JsonArray?): List<Token> {
        return parseBalances(it!!, isTotalBalance, "asset", if (getLendMode()) "loanAvailableBalance" else "free", "loanAvailableBalance")
    }

    private fun getDataArray(it: JsonObject) = it.getJsonArrayOrNull("data")

    /**
     * Maps interest to price, term to remain, and createdAt to the time. Type 10 becomes BUY and
     * every other type becomes SELL. If there is no data array, the result is null.
     */
    private fun parseMyOrders(it: JsonObject) = getDataArray(it)?.map { lt ->
        val obj = lt.asJsonObject

        val id = obj.getIntOrDefault("id").toString()
        val price = obj.getBigDecimalOrDefault("interest")
        val amount = obj.getBigDecimalOrDefault("amount")
        val remain = obj.getBigDecimalOrDefault("term")
        val tt = obj.getLongOrDefault("createdAt")
        val side = if (obj.getIntOrDefault("type") == 10) Order.OrderSide.BUY else Order.OrderSide.SELL
        val ot = Order.OrderStatus.fromId(obj.getIntOrDefault("status"))
        val market = obj.getStringOrDefault("symbol")
        Order(id, price, amount, remain, tt, side, ot, market)
    }

    /**
     * Each value falls back to zero when "data" or its field is absent.
     */
    private fun parseTicketPrices(it: JsonObject): Pair<BigDecimal, BigDecimal> {
        val lastPrice = it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("lastInterest")
                ?: BigDecimal.ZERO
        val dailyPrice = it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("change24h")
                ?: BigDecimal.ZERO
        return Pair(lastPrice, dailyPrice)
    }

    private fun parseTakerFee(it: JsonObject): BigDecimal {
        return it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("takerFee") ?: BigDecimal.ZERO
    }

    /**
     * Unlike parseCancelResult, a failure here carries the server's "message" field, not "data". A
     * 200 reply without a "data" object throws at the !!.
     */
    private fun parseLoanOrder(it: JsonObject): OrderLending {
        if (it.getIntOrDefault("status") != 200) {
            throw  Exception(it.getStringOrDefault("message"))
        } else {
            val rs = it.getJsonObjectOrNull("data")!!
            val type = rs.getIntOrDefault("type")
            val amount = rs.getBigDecimalOrDefault("amount")
            val interest = rs.getBigDecimalOrDefault("interest")
            val term = rs.getIntOrDefault("term")
            return OrderLending(type = type, amount = amount, interest = interest, term = term)
        }
    }

    fun getOrderBook(symbol: String): Single<JsonObject> {
        return api.getOrderBook(symbol, tack)
    }

    fun borrow(type: Int,
               symbol: String,
               amount: Double,
               interest: Double,
               term: Int): Single<OrderLending> {
        val tack = this.tack // one reading of the clock, so the signed time is the sent time
        // The request is signed with an HMAC-SHA256 over the "_"-joined parameters
        val hashData = listOf(amount, interest, 1000000, symbol, term, tack, type).joinToString("_").hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)
        return api.borrow(hashData, type, symbol, amount, interest, term, 1000000, tack).map(this::parseLoanOrder)
    }

    fun transferBalance(symbol: String, type: Int, amount: Double): Single<String> {
        val tack = this.tack // one reading of the clock, so the signed time is the sent time
        // For amount 2.0, symbol "ETH", tack 5000 and type 1, it signs "2.0_1000000_ETH_5000_1".
        // The reply's "data" string is returned as the result.
        val hashData = listOf(amount, 1000000, symbol, tack, type).joinToString("_").hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)
        return api.transferBalance(hashData, type, symbol, amount, tack, 1000000).map(this::parseTransferResult)
    }

    /**
     * For symbol "ETH_BTC", the loan is ETH and the collateral is BTC. Three requests are zipped,
     * so all must succeed. The result is (collateralRate of the matching market, or 0 if none
     * matches; collateral markPriceBtc; loan markPriceBtc).
     */
    fun getCollateralInfo(symbol: String): Single<Triple<Int, BigDecimal, BigDecimal>> {
        val collateral = symbol.split("_")[1]
        val loan = symbol.split("_")[0]
        return api.getMarkets().zipWith(api.getTokenInfo(collateral))
                .zipWith(api.getTokenInfo(loan)).map {
                    val doubleOption = it.first.first.data.filter {
                        symbol == it.asJsonObject.getStringOrDefault("symbol")
                    }.firstOrNull()?.getIntOrDefault("collateralRate") ?: 0
                    val collateralPrice = it.first.second.getAsJsonObject("data").getBigDecimalOrDefault("markPriceBtc")
                    val loanPrice = it.second.getAsJsonObject("data").getBigDecimalOrDefault("markPriceBtc")
                    Triple<Int, BigDecimal, BigDecimal>(doubleOption, collateralPrice, loanPrice)
                }
    }

    private fun parseTransferResult(it: JsonObject) = it.getStringOrDefault("data")

    /**
     * Returns (free, loanAvailableBalance) in that order, taken from the first entry whose asset
     * matches. Both are zero when no entry matches.
     */
    private fun parseBalanceBySymbol(symbol: String, it: JsonObject): Pair<BigDecimal, BigDecimal> {
        val filter = it.getAsJsonArray("data").filter {
            it.asJsonObject.getStringOrDefault("asset") == symbol
        }
        val balanceInLoan = filter.firstOrNull()?.asJsonObject?.getBigDecimalOrDefault("loanAvailableBalance")
                ?: BigDecimal.ZERO
        val balanceAvailable = filter.firstOrNull()?.asJsonObject?.getBigDecimalOrDefault("free")
                ?: BigDecimal.ZERO
        return Pair(balanceAvailable, balanceInLoan)
    }

    fun getBalanceBySymbol(symbol: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getBalanceBySymbol(symbol, tack).map {
            parseBalanceBySymbol(symbol, it)
        }
    }

    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        // Adds the portfolio's API key as the "api-key" header on the copied request builder.
        return request.newBuilder().header("api-key", portfolio.apiKey)

    }
}
