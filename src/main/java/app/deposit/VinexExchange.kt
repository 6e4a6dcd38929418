/*
 * Connects the wallet's exchange interface to one exchange's REST API for deposit chains and
 * addresses, balances, markets, order books, orders and withdrawals. Each method calls the
 * retrofit-style `api` client, which is built once with this object's base URL and interceptor.
 * Each method then reshapes the JSON or model reply into app models, returned as an RxJava
 * `Single` or through a callback. Private calls sign an underscore-joined payload with HMAC-SHA256
 * using the account secret and the inherited `currentServerTime()`. The receive window 1000000
 * must appear identically in both the signed string and the request arguments.
 */
package app.deposit

import okhttp3.Request
import android.annotation.SuppressLint
import app.api.ApiClient
import app.config.Exchange
import exchange.ExchangeService
import exchange.TimeRequiredExchange
import app.extensions.HashAlgorithm
import app.extensions.getBigDecimalOrDefault
import app.extensions.getIntOrDefault
import app.extensions.getJsonArrayOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getLongOrDefault
import app.extensions.getStringOrNull
import app.extensions.hmacHex
import com.fenbefen.wallet.MidasApplication
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.DepositAddress
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderStatus
import com.fenbefen.wallet.service.exchange.vinex.VinexApi
import io.reactivex.Single
import java.math.BigDecimal
import io.reactivex.android.schedulers.AndroidSchedulers
import wallet.model.Portfolio

@SuppressLint("CheckResult")
object VinexExchange : TimeRequiredExchange(), exchange.Exchange {

    override val type = Exchange.Vinex
    override fun getApiBaseUrl() = "https://api.vinex.network/api/"
    /**
     * Created when the object is first initialized, so the base URL and interceptor are fixed for
     * the process lifetime.
     */
    private val api = ApiClient
            .instance
            .newClient(getApiBaseUrl(), createInterceptor()).create(VinexApi::class.java)

    /**
     * Reads the "time" field of the server clock reply; an absent field falls back to the
     * extension's default long.
     */
    override fun fetchServerTime(): Single<Long> = api.getServerTime().map {
        it.getLongOrDefault("time")
    }

    /**
     * The callback runs only on success; a failed request never invokes it.
     */
    override fun getChains(symbol: String, asDeposit: Boolean, callback: (List<DepositChain>) -> Unit) {
        subscribe(api.getListTokenBlockchain(symbol)) { result ->
            result.onSuccess { tokenBlockchainResponse ->
                tokenBlockchainResponse.chains.forEach { it.chain = it.blockchainId }
                // Deposit callers get only chains whose address is loaded; other callers get only
                // chains whose address was requested.
                if (asDeposit) {
                    callback.invoke(tokenBlockchainResponse.chains.filter { it.isAddressLoaded })
                } else {
                    callback.invoke(tokenBlockchainResponse.chains.filter { it.isAddressRequested })
                }
            }
        }
    }

    override fun getDepositAddress(symbol: String, chain: DepositChain, callback: (DepositAddress) -> Unit) {
        subscribeWithCallback(api.getDepositAddress(symbol, chain.blockchainId)) { r, _ ->
            val data = r?.getJsonObjectOrNull("data")
            if (data != null) {
                val address = data.getStringOrNull("address")
                // A missing metadata object or messageId yields an empty memo rather than null.
                val memo = data.getJsonObjectOrNull("metadata")?.getStringOrNull("messageId") ?: ""
                callback.invoke(DepositAddress(address, memo))
            } else {
                // A missing "data" object, or a null reply, still answers the callback, with a
                // default-constructed address.
                callback.invoke(DepositAddress())
            }
        }
    }

    /**
     * Adds the portfolio's API key as the "api-key" header on a copy of the request builder.
     */
    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        return request.newBuilder()
                .header("api-key", portfolio.apiKey)
    }

    fun checkWithdrawEnabled(blockChainId: String, symbol: String, callback: (Boolean) -> Unit) {
        subscribe(api.getTokenInfo(symbol)) { result ->
            result.onSuccess { response ->
                val d = response
                        .getAsJsonObject("data")
                val chains = d.getAsJsonArray("blockchains")
                // `findLast` means that if several entries share the blockchain id, the last one
                // decides.
                val chain = chains.findLast {
                    it.asJsonObject.getStringOrNull("blockchainId") == blockChainId
                }?.asJsonObject
                if (chain != null) {
                    val type = chain.getIntOrDefault("withdrawType")
                    // Only a withdrawType of exactly 2 counts as enabled; any other value,
                    // including the extension's default, gives false.
                    callback.invoke(type == 2)
                } else {
                    callback.invoke(false)
                }
            }
            // A failed request reports false, so the callback is answered on both success and
            // failure.
            if (result.exceptionOrNull() != null) {
                callback.invoke(false)
            }
        }
    }

    override fun cancelOrder(order: Order): Single<String> {
        // Signed payload: market, receive window, server time and order id
        val time = currentServerTime()
        // Example: market "m", time 5 and order id "7" give the payload "m_1000000_5_7".
        val id = "${order.market}_1000000_${time}_${order.idOrder}"
        val signature = id.hmacHex(HashAlgorithm.SHA256,
                getAccount()?.secretKey ?: return Single.error(Throwable("Not found api key")))
        return Single.create { emit ->
            subscribe(api.cancelOrder(signature, order.market, order.idOrder, time, 1000000)) {
                it.onSuccess {
                    emit.onSuccess("success")
                }.onFailure {
                    emit.onError(Exception(MidasApplication.get().getString(R.string.msg_error_try_again)))
                }
            }
        }
    }

    override fun placeOrder(order: Order): Single<Order> {
        val time = currentServerTime()
        // Field order is amount, market, type, price, window, time, side. Example: amount 2,
        // market "m", LIMIT, price 3, time 5, BUY gives "2_m_LIMIT_3_1000000_5_BUY".
        val id = "${order.amount.toPlainString()}_${order.market}_${order.type.name}_${order.price.toPlainString()}" +
                "_1000000_${time}_${order.side.name}"
        // The amount and price strings are the same `toPlainString()` values sent in the request,
        // so the signature matches the parameters.
        val signature = id.hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)

        return api.placeOrder(signature, order.side.name, order.market, order.price.toPlainString(), order.amount.toPlainString(),
                time, 1000000, order.type.name).map {
            // A non-empty uid is written into the passed order, which is then returned. An empty
            // uid turns the reply's message into an error.
            it.data.uid.takeIf { uid -> uid.isNotEmpty() }?.let { uid -> order.idOrder = uid }
                    ?: throw Exception(it.message)
            order
        }
    }

    override fun transfer(token: Token, amount: String, address: String, memo: String?, twoFa: String?): Single<String> {
        val map = HashMap<String, Any?>()
        map["symbol"] = token.symbol
        map["blockchain_id"] = token.chain
        map["amount"] = amount
        map["address"] = address
        val time = currentServerTime()
        map["time_stamp"] = time
        map["recv_window"] = 1000000
        // The memo is added to both the request map and the signed payload only when it is
        // non-empty. This keeps the signature consistent with what is sent.
        val id = if (!memo.isNullOrEmpty()) {
            map["memo"] = memo
            "${address}_${amount}_${token.chain}_${memo}_1000000_${token.symbol}_${time}"
        } else {
            "${address}_${amount}_${token.chain}_1000000_${token.symbol}_${time}"
        }
        val signature = id.hmacHex(HashAlgorithm.SHA256, getAccount()!!.secretKey)
        return api.createWithDraw(signature, map).map {
            // Status 200 maps to "success"; otherwise the reply's "data" string is passed on.
            if (it.getIntOrDefault("status") == 200) {
                "success"
            } else it.getStringOrNull("data")
        }
    }

    override fun getTokens(isTotalBalance: Boolean): Single<List<Token>> {
        return api.getBalance(currentServerTime()).map {
            it.getJsonArrayOrNull("data")
        }.observeOn(AndroidSchedulers.mainThread()).map {
            parseBalances(it, isTotalBalance, "asset", "free", "locked")
        }
    }

    override fun getTradingFee(market: String): Single<BigDecimal> {
        return api.getFee().map {
            // A missing "data" object gives a zero taker fee. The `market` argument is not sent.
            it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("takerFee")
                    ?: BigDecimal.ZERO
        }
    }

    override fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getTokenInfo(token.symbol).map {
            val data = it.getAsJsonObject("data")
            val chains = data.getAsJsonArray("blockchains")
            val chain = chains.findLast {
                it.asJsonObject.getStringOrNull("blockchainId") == token.chain
            }?.asJsonObject
            // The fee comes from the matching chain entry, or zero when no chain matches. The
            // minimum is read from the token-level data.
            Pair(chain?.getBigDecimalOrDefault("withdrawFee") ?: BigDecimal.ZERO,
                    data.getBigDecimalOrDefault("minimumWithdraw"))
        }
    }

    override fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return api.getMarketInfo(market).map {
            // A missing "data" object makes both the price and the change zero.
            Pair(
                    it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("lastPrice")
                            ?: BigDecimal.ZERO,
                    it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("change24h")
                            ?: BigDecimal.ZERO)
        }
    }

    override fun getMarkets(): Single<List<Market>> {
        return api.getMarkets().map {
            it.data.map { j ->
                Market(j).also { m ->
                    m.tokenFrom?.priority = j.getIntOrDefault("decPrice", 8)
                    m.tokenTo?.priority = j.getIntOrDefault("decAmount", 6)
                    // Scales the daily change by 100, e.g. 0.025 becomes 2.5.
                    m.dailyChange = m.dailyChange.multiply(BigDecimal(100))
                }
            }
        }
    }

    override fun getMarketPrice(market: String): Single<BigDecimal> {
        return api.getMarketPrice(market).map {
            it.getJsonObjectOrNull("data")?.getBigDecimalOrDefault("marketMarkPrice")
                    ?: BigDecimal.ZERO
        }
    }

    override fun getMarketPrices(market: String): Single<List<MarketPrice>> {
        return api.getOrderBook(market).flatMap {
            val data = it.asJsonObject["data"].asJsonObject
            val list = mutableListOf<MarketPrice>()
            // At most 10 entries per side; bids come first
            arrayOf("bids", "asks").forEachIndexed { i, key ->
                data[key]?.asJsonArray?.let {
                    for (j in 0 until it.size()) {
                        // Each side is cut at 10 entries, so 15 bids and 3 asks yield 13 prices;
                        // the last argument is true for bids.
                        if (j < 10) {
                            val obj = it[j].asJsonObject
                            list.add(MarketPrice(market, obj["price"].asBigDecimal,
                                    obj["quantity"].asBigDecimal, i == 0))
                        } else break
                    }
                }
            }
            Single.just(list)
        }
    }

    override fun getOrders(market: String, inProcess: Boolean, page: Int): Single<List<Order>> {
        val status = if (inProcess) OrderStatus.OPENED.value else OrderStatus.HISTORY.value
        return api.getMyOrders(status, market, currentServerTime(),
                1000000, page, 25).map {
            it.getJsonArrayOrNull("data")?.map { element ->
                val j = element.asJsonObject
                Order(j.getStringOrNull("uid"),
                        j.getBigDecimalOrDefault("price"),
                        j.getBigDecimalOrDefault("amount"),
                        j.getBigDecimalOrDefault("remain"),
                        j.getLongOrDefault("createdAt"),
                        if (j.getIntOrDefault("actionType") == 0)
                            Order.OrderSide.SELL
                        else
                            Order.OrderSide.BUY,
                        Order.OrderStatus.fromId(j.getIntOrDefault("status")),
                        j.getStringOrNull("pairSymbol"),
                        if (j.getStringOrNull("orderType") == "LIMIT"
                        ) Order.OrderType.LIMIT
                        else Order.OrderType.MARKET)
            }
        }
    }
}
