// Not a server of its own: the spot market state that the Kucoin, Okex and Bitfinex stand-ins
// (KucoinExchange.kt, OkexExchange.kt, BitfinexExchange.kt) each keep and answer from in their own
// shapes. Symbols with their steps and day's open and last price, accounts (API key, secret,
// passphrase, free and locked balance per currency) and orders. A limit order locks what it spends
// and rests in the book and the open orders until a cancel frees it; a market order fills at once
// at the best level of the other side and moves the balances.
package standin

import java.math.BigDecimal
import java.math.RoundingMode
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SpotBook {
    /** One pair under the exchange's own name, e.g. "BNB-USDT" or "tETHUSD". */
    class Symbol(val name: String, val base: String, val quote: String, val priceStep: String = "0.01",
                 val amountStep: String = "0.0001", var open: String = "0", var last: String = "0") {
        /** The day's change as a fraction of the open, e.g. 0.0125. */
        val change: BigDecimal
            get() = BigDecimal(open).let { if (it.signum() == 0) it else (BigDecimal(last) - it).divide(it, 6, RoundingMode.HALF_EVEN) }
    }

    class Account(val secret: String, val passphrase: String) {
        val free = mutableMapOf<String, BigDecimal>()
        val locked = mutableMapOf<String, BigDecimal>()
        /** The fee rate charged on this account's fills. */
        var feeRate = BigDecimal("0.001")
        fun add(currency: String, amount: BigDecimal) {
            free[currency] = (free[currency] ?: BigDecimal.ZERO) + amount
        }
    }

    /** An order of an account (apiKey set) or a level of other traders; status "open", "filled" or "cancelled". */
    class Order(val id: Long, val apiKey: String?, val symbol: String, val buy: Boolean, val limit: Boolean,
                val price: BigDecimal, val amount: BigDecimal, val time: Long) {
        var filled: BigDecimal = BigDecimal.ZERO
        var status = "open"
    }

    /** Why an order was refused. */
    enum class Refusal { SYMBOL, STEP, LIQUIDITY, BALANCE, UNKNOWN_ORDER }
    class Refused(val reason: Refusal) : Exception(reason.name)

    val symbols = linkedMapOf<String, Symbol>()
    val accounts = mutableMapOf<String, Account>()
    val orders = mutableListOf<Order>()
    private var nextId = 7000L

    fun addSymbol(symbol: Symbol) {
        symbols[symbol.name] = symbol
    }

    fun addAccount(apiKey: String, secret: String, passphrase: String = "") = Account(secret, passphrase).also { accounts[apiKey] = it }

    fun addLevel(symbol: String, buy: Boolean, price: String, amount: String) {
        orders += Order(nextId++, null, symbol, buy, true, BigDecimal(price), BigDecimal(amount), System.currentTimeMillis())
    }

    /** The open limit orders of one side grouped into price levels, best first: price, amount left, count. */
    fun levels(symbol: String, buy: Boolean): List<Triple<BigDecimal, BigDecimal, Int>> =
        orders.filter { it.symbol == symbol && it.buy == buy && it.status == "open" && it.limit }
            .groupBy { it.price.stripTrailingZeros() }
            .map { (price, list) -> Triple(price, list.fold(BigDecimal.ZERO) { a, o -> a + o.amount - o.filled }, list.size) }
            .sortedBy { if (buy) -it.first else it.first }

    /** The orders of [apiKey] on [symbol], open ones or the closed ones. */
    fun ordersOf(apiKey: String, symbol: String?, open: Boolean) =
        orders.filter { it.apiKey == apiKey && (symbol == null || it.symbol == symbol) && (it.status == "open") == open }

    fun place(apiKey: String, symbolName: String?, buy: Boolean, limit: Boolean, price: BigDecimal?, amount: BigDecimal): Order {
        val s = symbols[symbolName] ?: throw Refused(Refusal.SYMBOL)
        val account = accounts.getValue(apiKey)
        if (amount.signum() <= 0 || amount.remainder(BigDecimal(s.amountStep)).signum() != 0) throw Refused(Refusal.STEP)
        val at = if (limit) price?.takeIf { it.signum() > 0 && it.remainder(BigDecimal(s.priceStep)).signum() == 0 } ?: throw Refused(Refusal.STEP)
        else levels(s.name, !buy).firstOrNull()?.first ?: throw Refused(Refusal.LIQUIDITY)
        val (spend, cost) = if (buy) s.quote to at * amount else s.base to amount
        if ((account.free[spend] ?: BigDecimal.ZERO) < cost) throw Refused(Refusal.BALANCE)
        val order = Order(nextId++, apiKey, s.name, buy, limit, at, amount, System.currentTimeMillis())
        account.free[spend] = account.free.getValue(spend) - cost
        if (limit) account.locked[spend] = (account.locked[spend] ?: BigDecimal.ZERO) + cost
        else {
            order.filled = amount
            order.status = "filled"
            if (buy) account.add(s.base, amount) else account.add(s.quote, at * amount)
        }
        orders += order
        return order
    }

    fun cancel(apiKey: String, id: String?): Order {
        val order = orders.firstOrNull { it.apiKey == apiKey && it.id.toString() == id && it.status == "open" }
            ?: throw Refused(Refusal.UNKNOWN_ORDER)
        val s = symbols.getValue(order.symbol)
        val left = order.amount - order.filled
        val (currency, amount) = if (order.buy) s.quote to order.price * left else s.base to left
        val account = accounts.getValue(apiKey)
        account.locked[currency] = account.locked.getValue(currency) - amount
        account.add(currency, amount)
        order.status = "cancelled"
        return order
    }

    companion object {
        /** A header of [call] by name, in any case (the JDK server changes the case of header names). */
        fun header(call: StandInServer.Call, name: String): String? =
            call.headers.entries.firstOrNull { it.key.equals(name, true) }?.value

        fun hmac(algorithm: String, secret: String, data: String): ByteArray =
            Mac.getInstance(algorithm).apply { init(SecretKeySpec(secret.toByteArray(), algorithm)) }.doFinal(data.toByteArray())
    }
}
