/*
 * Adapts a decentralized exchange to the AbstractExchange contract by wrapping callback-based API
 * calls in RxJava Singles. Orders are signed and queried with the private key and address of the
 * BNB wallet, and balances come from BlockchainService. Market data joins 24-hour tickers, read
 * through the wallet's channel in getTickers, with the API's market list, which supplies the
 * precision of each pair. getMarkets and getLastPriceAndChange both build on getTickers. dispose
 * runs the base cleanup first and then cancels the API client's running coroutines.
 */
package service.exchange.binancedex

import app.bnb.api.BinanceDexApi
import app.config.CoinType
import app.config.Exchange
import app.extensions.rxSingle
import app.extensions.decimalPlaces
import app.extensions.toBigDecimalOrZero
import app.wallet.NetworkWallet
import app.wallet.TokenWalletApi
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.soywiz.klock.DateTime
import io.reactivex.Single
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.getDecimal
import midas.base.http.getString
import midas.base.http.parseArray
import midas.base.http.parseElement
import midas.chain.bnb.BNBChannel
import midas.chain.bnb.BnbOrderSide
import exchange.AbstractExchange
import wallet.blockchain.BlockchainService
import java.math.BigDecimal

/**
 * As a singleton, one wallet helper and one API client are shared by every caller.
 */
object BinanceDexExchange : AbstractExchange() {
    override val type: Exchange = Exchange.BinanceDex

    override fun getApiBaseUrl(): String = "https://dex.binance.org/"

    /**
     * Resolved once, when the object is first initialized; later wallet changes are not picked up.
     */
    val walletHelper: TokenWalletApi = NetworkWallet.walletFor(CoinType.BNB.name)
    private val api = BinanceDexApi()

    // Drops the suffix after '-' from an asset name.
    private fun toSymbol(symbol: String): String {
        // Only the text before the first dash is kept, so "A-B-C" gives "A" and "-X" gives an
        // empty string.
        return when {
            symbol.contains("-") -> symbol.split("-")[0]
            else -> symbol
        }
    }

    private val apiOf: BNBChannel
        get() {
            // Cast on every access; it throws ClassCastException if the wallet's channel is not a
            // BNBChannel.
            return walletHelper.channel as BNBChannel
        }

    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        // isTotalBalance is ignored, and only BNB-type balances are observed.
        return BlockchainService.observeBalances(arrayOf(CoinType.BNB.name))
    }

    /**
     * Succeeds with the hash of the cancel transaction; an error from the callback is passed to
     * onError.
     */
    override fun cancelOrder(order: Order): Single<String> {
        return Single.create<String> { emitter ->
            api.cancelOrder(
                walletHelper.privateKey, order.market, order.idOrder
            ) { result, throwable ->
                if (result != null) emitter.onSuccess(result.result.txHash)
                if (throwable != null) emitter.onError(throwable)
            }
        }
    }

    /**
     * Price and amount are sent as longs scaled by 10^8, so 0.0123 becomes 1230000, and digits
     * past the eighth decimal are cut off by toLong: 0.123456789 becomes 12345678. The same Order
     * instance is emitted, with idOrder set to the transaction hash.
     */
    override fun placeOrder(order: Order): Single<Order> {
        return Single.create<Order> { emitter ->
            api.sendOrder(
                walletHelper.privateKey,
                order.market,
                if (order.isBuy()) BnbOrderSide.BUY else BnbOrderSide.SELL,
                order.price.scaleByPowerOfTen(8).toLong(),
                order.amount.scaleByPowerOfTen(8).toLong()
            ) { result, throwable ->
                result?.let {
                    order.idOrder = it.result.txHash
                    emitter.onSuccess(order)
                }
                if (throwable != null) emitter.onError(throwable)
            }
        }
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        // Only the first ticker is used. With no tickers both values are zero.
        return getTickers(market).map { it.firstOrNull()?.run { lastPrice to dailyChange } ?: (BigDecimal.ZERO to BigDecimal.ZERO) }
    }

    /**
     * Tickers are fetched first; the market list then decides which tickers are kept and in what
     * order. Tickers with no matching market are dropped, and markets with no matching ticker are
     * skipped.
     */
    override fun getMarkets(): Single<List<Market>> {
        return getTickers().flatMap {
            val tickers = it.toMutableList()
            Single.create<List<Market>> { emitter ->
                api.getMarket { response, throwable ->
                    if (throwable != null) emitter.onError(throwable)
                    if (response != null) {
                        val list: MutableList<Market> = mutableListOf()
                        response.parseArray().forEach {
                            val jsonObject = it.jsonObject
                            // Symbols are joined as base_quote, so base "X" and quote "Y" give
                            // "X_Y"; a missing field becomes the text "null" in the template.
                            val marketSymbol = "${jsonObject["base_asset_symbol"]?.jsonPrimitive?.content}_${jsonObject["quote_asset_symbol"]?.jsonPrimitive?.content}"
                            val iterator = tickers.iterator()
                            while (iterator.hasNext()) {
                                val ticker = iterator.next()
                                if (ticker.marketSymbol == marketSymbol) {
                                    // A missing lot_size leaves tokenTo priority at 0, which
                                    // replaces the 8 set in getTickers.
                                    ticker.tokenTo?.priority = jsonObject["lot_size"]?.jsonPrimitive?.double?.toBigDecimal()?.decimalPlaces ?: 0
                                    // The quote token's priority comes from tick_size, the base
                                    // token's from lot_size, and each falls back to 0 when the
                                    // field is missing.
                                    ticker.tokenFrom?.priority = jsonObject["tick_size"]?.jsonPrimitive?.double?.toBigDecimal()?.decimalPlaces ?: 0

                                    list.add(ticker)
                                    // Removing the matched ticker from the working copy keeps it
                                    // from being added twice and shortens later searches.
                                    iterator.remove()
                                    break
                                }
                            }
                        }
                        emitter.onSuccess(list)
                    }
                }
            }
        }
    }

    /**
     * Asks for ten levels of depth; bids are added first, flagged true, then asks, flagged false.
     */
    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return Single.create<List<MarketPrice>> { emitter ->
            api.getOrderBook(market, 10) { response, throwable ->
                if (throwable != null) emitter.onError(throwable)
                if (response != null) {
                    val json = response.parseElement()
                    if (json != null) {
                        val jsonObject = json.jsonObject
                        val list: MutableList<MarketPrice> = mutableListOf()

                        jsonObject["bids"]?.let { bids ->
                            list.addAll(
                                bids.jsonArray.map {
                                    val t = it.jsonArray
                                    // Each level is a [price, amount] pair, read as doubles and
                                    // turned into BigDecimal through their string form, so
                                    // precision is limited to that of a double.
                                    val price = t[0].jsonPrimitive.double.toString()
                                    val amount = t[1].jsonPrimitive.double.toString()
                                    MarketPrice(market, price.toBigDecimal(), amount.toBigDecimal(), true)
                                }
                            )
                        }

                        jsonObject["asks"]?.let { asks ->
                            list.addAll(
                                asks.jsonArray.map {
                                    val t = it.jsonArray
                                    val price = t[0].jsonPrimitive.double.toString()
                                    val amount = t[1].jsonPrimitive.double.toString()
                                    MarketPrice(market, price.toBigDecimal(), amount.toBigDecimal(), false)
                                })
                        }

                        // When the body does not parse to an element, nothing is emitted.
                        emitter.onSuccess(list)
                    }
                }
            }
        }
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        // The fee is always zero for every market.
        return Single.just(BigDecimal.ZERO)
    }

    /**
     * limit is not used. One handler serves both the open-order and closed-order queries, which
     * are chosen by isOpenOrder.
     */
    override fun getOrders(market: String, isOpenOrder: Boolean, limit: Int): Single<List<Order>> {
        return Single.create<List<Order>> { emitter ->
            val orders: MutableList<Order> = mutableListOf()
            val handler: (String?, Throwable?) -> Unit = { result, throwable ->
                if (throwable != null)
                    emitter.onError(throwable)
                if (result != null) {
                    // A response without an "order" array still succeeds, with an empty list.
                    result.parseElement().jsonObject["order"]?.jsonArray?.forEach {
                        val key = it.jsonObject["orderId"]?.jsonPrimitive?.content ?: ""
                        val price =
                            it.jsonObject["price"]?.jsonPrimitive?.content?.toBigDecimalOrZero() ?: BigDecimal.ZERO
                        val totalQuantity =
                            it.jsonObject["quantity"]?.jsonPrimitive?.content?.toBigDecimalOrZero() ?: BigDecimal.ZERO
                        val cumulativeQuantity = it.jsonObject["cumulateQuantity"]?.jsonPrimitive?.content?.toBigDecimalOrZero()
                            ?: BigDecimal.ZERO
                        // The remaining quantity is what is still unfilled: a quantity of 10 with
                        // 4 already filled leaves 6.
                        val quantity = totalQuantity - cumulativeQuantity
                        // The creation time is converted to Unix seconds; when the field is
                        // missing, the !! throws inside the callback.
                        val timestamp =
                            DateTime.parse(it.jsonObject["orderCreateTime"]?.jsonPrimitive?.content!!).local.unixMillisLong / 1000

                        // Side 1 means buy; any other value, including a missing one, is treated
                        // as sell.
                        val side = if (it.jsonObject["side"]?.jsonPrimitive?.int == 1)
                            Order.OrderSide.BUY else Order.OrderSide.SELL
                        // IocNoFill is counted as opened, and any unknown or missing status is
                        // mapped to cancelled.
                        val status = when (it.jsonObject["status"]?.jsonPrimitive?.content) {
                            "Ack", "PartialFill", "IocNoFill" -> Order.OrderStatus.OPENED
                            "FullyFill" -> Order.OrderStatus.FINISHED
                            else -> Order.OrderStatus.CANCELLED
                        }
                        val marketOrder = it.jsonObject["symbol"]?.jsonPrimitive?.content ?: ""
                        orders.add(Order(key, price, totalQuantity, quantity, timestamp, side, status, marketOrder))
                    }
                    emitter.onSuccess(orders)
                }
            }

            if (isOpenOrder) {
                api.getOrder(walletHelper.address, market, handler)
            } else {
                api.getClosed(walletHelper.address, market, handler)
            }
        }
    }

    override fun dispose() {
        super.dispose()
        // Cancels only the API client's coroutines; scopes created in getTickers are not touched.
        api.coroutineContext.cancelChildren()
    }

    /**
     * A null market requests tickers for every market. Each call starts a new MainScope.
     */
    private fun getTickers(market: String? = null): Single<List<Market>> =
        MainScope().rxSingle {
            apiOf.getTicker24hr(market).parseArray().map { it.jsonObject }.map {
                Market().apply {
                    marketSymbol = it.getString("symbol")
                    val quoteSymbol = toSymbol(it.getString("quoteAssetName"))
                    // The quote asset becomes tokenFrom and the base asset tokenTo, both with id
                    // 0.
                    tokenFrom = Token(0, quoteSymbol, quoteSymbol)
                    val baseSymbol = toSymbol(it.getString("baseAssetName"))
                    tokenTo = Token(0, baseSymbol, baseSymbol)
                    lastPrice = it.getDecimal("lastPrice")
                    dailyChange = it.getDecimal("priceChangePercent")
                    // The default of 8 is replaced from lot_size when the ticker passes through
                    // getMarkets.
                    tokenTo?.priority = 8
                }
            }
        }
}
