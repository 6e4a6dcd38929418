package exchange

import okhttp3.Request
import okhttp3.Interceptor
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMain
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import com.fenbefen.wallet.model.vinex.Order
import app.extensions.copyFromRealmOrSelf
import app.extensions.getStringOrDefault
import io.reactivex.Single
import wallet.model.Portfolio
import java.math.BigDecimal
import java.util.Locale

abstract class AbstractExchange : ExchangeService {
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private var account: Portfolio? = null

    fun submitOrder(order: Order) {
        submitOrders(listOf(order))
    }

    fun submitOrders(orderList: List<Order>) {
        // Without an account set, orders are silently not logged.
        account?.let { portfolio ->
            val exchange = portfolio.type
            val orders = orderList.map {
                exchange.createLogData(
                    portfolio.apiKey,
                    it.side.name,
                    it.amount.toPlainString(),
                    it.amount.subtract(it.remain).toPlainString(),
                    it.market,
                    it.price.toPlainString(),
                    it.status.name.lowercase(Locale.getDefault()),
                    it.createdAt
                )
            }
            // The whole batch is sent in one logging call.
            MidasApi.logExchange(orders)
        }
    }

    fun setAccount(account: Portfolio?) {
        this.account = account
    }

    override fun decorateRequest(request: Request, portfolio: Portfolio): Request.Builder {
        return super.decorateRequest(request, portfolio)
    }

    /**
     * Results reach completion wrapped as Result; the subscription lives until dispose.
     */
    fun <T> subscribe(w: Single<T>, completion: (Result<T>) -> Unit) {
        disposables.add(w.subscribeIoMain()
            .subscribe { o, e ->
                completeWith(completion, o, e)
            })
    }

    /**
     * Unlike subscribe, the callback gets the raw value and error pair, either of which may be
     * null.
     */
    protected fun <T> subscribeWithCallback(w: Single<T>, callback: (T?, Throwable?) -> Unit) {
        disposables.add(w
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe { o, e ->
                invokeCallback(callback, o, e)
            })
    }

    open fun transfer(
        token: Token,
        amount: String,
        address: String,
        memo: String?,
        fee: String?
    ): Single<String> {
        // Default returns an empty id; exchanges that support transfers override it.
        return Single.just("")
    }

    abstract fun cancelOrder(order: Order): Single<String>

    abstract fun placeOrder(order: Order): Single<Order>

    open fun getAvailableBalance(token: Token): Single<BigDecimal> {
        return Single.just(BigDecimal.ZERO)
    }

    open fun dispose() {
        // Clears every subscription started through subscribe or subscribeWithCallback.
        disposables.clear()
    }

    abstract fun getTokens(isTotalBalance: Boolean): Single<List<Token>>

    abstract fun getApiBaseUrl(): String
    abstract fun getTradingFee(market: String): Single<BigDecimal>

    open fun getWithdrawFeeAndMinimum(token: Token): Single<Pair<BigDecimal, BigDecimal>> {
        return Single.just(Pair(BigDecimal.ZERO, BigDecimal.ZERO))
    }

    open fun getLastPriceAndChange(market: String): Single<Pair<BigDecimal, BigDecimal>> {
        return Single.just(Pair(BigDecimal.ZERO, BigDecimal.ZERO))
    }

    abstract fun getMarkets(): Single<List<Market>>

    open fun getMarketPrice(market: String): Single<BigDecimal>{
        return Single.just(BigDecimal.ZERO)
    }

    abstract fun getMarketPrices(market: String): Single<List<MarketPrice>>

    abstract fun getOrders(market: String, open: Boolean, page: Int): Single<List<Order>>

    companion object {
        // Completion runs once per non-null argument; if both are null it never runs.
        private fun <T> completeWith(completion: (Result<T>) -> Unit, o: T?, e: Throwable?) {
            o?.let { completion.invoke(Result.success(it)) }
            e?.let { completion.invoke(Result.failure(it)) }
        }

        private fun <T> invokeCallback(callback: (T?, Throwable?) -> Unit, o: T?, e: Throwable?) {
            callback.invoke(o, e)
        }
    }

    fun getAccount(): Portfolio? {
        return account
    }

    open fun parseBalances(
        balances: JsonArray,
        isTotalBalance: Boolean,
        keyAsset: String,
        keyBalance: String,
        keyLock: String
    ): List<Token> {
        // Array elements that are not JSON objects are skipped.
        return balances.mapNotNull { it as? JsonObject }
            .map { b ->
                val code = b.getStringOrDefault(keyAsset).uppercase(Locale.getDefault())
                // Unknown codes get a fresh token whose symbol and code are the upper-cased asset,
                // with 18 decimals.
                val t = Token.findByCode(code)
                    ?.copyFromRealmOrSelf()
                    ?: Token().apply {
                        symbol = code
                        this.code = code
                        decimals = 18
                    }
                // Chain is blanked on every token, copied or new.
                t.chain = ""
                var balance = t.convertToWei(b.getStringOrDefault(keyBalance))
                // When isTotalBalance is true, the keyLock amount is added to the balance.
                if (isTotalBalance) {
                    balance += t.convertToWei(b.getStringOrDefault(keyLock))
                }
                t.balance = balance.toPlainString()
                t
            }
            .filter {
                // Tokens whose balance is zero or below are dropped.
                it.balanceBase > BigDecimal.ZERO
            }
    }

    override fun createInterceptor(): Interceptor {
        return super.createInterceptor()
    }
}
