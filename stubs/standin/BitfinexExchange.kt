// Stand-in for the Bitfinex v2 REST API at the host the app names (api-pub.bitfinex.com), the paths
// the trade screen calls: the currency labels, symbols and withdraw methods (pub:map configs), the
// trading pairs' tickers (all, or one), a pair's book (P0: price, count, amount, bids positive and
// asks negative; the levels of other traders a test sets plus the account's own active limit
// orders), and the signed paths: the exchange wallets, the amount available for an order, submitting
// an order (EXCHANGE LIMIT holds its funds and stays ACTIVE, or PARTIALLY FILLED once a test fills a
// part, in the book and the open orders; EXCHANGE MARKET fills at the best level), cancelling one,
// and the open orders and order history, each order in Bitfinex's array shape. Signed paths need the
// bfx-apikey of an account a test made, a bfx-nonce and bfx-signature, the hex HMAC-SHA384 under its
// secret of "/api" + path + nonce + body; errors are Bitfinex's ["error", code, text]. State is kept
// in a SpotBook.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.SpotBook.Refusal
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.math.RoundingMode

class BitfinexExchange : StandInServer.Handler {
    override val hosts = setOf("api-pub.bitfinex.com")

    /** Symbols are named as Bitfinex names them, e.g. "tETHUSD" with base "ETH" and quote "USD". */
    val book = SpotBook()
    /** Currency codes and their labels, e.g. "UST" to "Tether USDt". */
    val labels = linkedMapOf("BTC" to "Bitcoin", "ETH" to "Ethereum", "UST" to "Tether USDt")
    /** Codes whose symbol differs, e.g. "UST" to "USDT". */
    val syms = linkedMapOf("UST" to "USDT")
    /** Withdraw methods and the codes they carry. */
    val methods = linkedMapOf("BITCOIN" to listOf("BTC"), "ETHEREUM" to listOf("ETH"), "TETHERUSE" to listOf("UST"))

    override fun answer(call: Call): Answer {
        val path = call.path
        return when {
            path == "/v2/conf/pub:map:currency:label" -> config(labels.map { (k, v) -> pair(k, v) })
            path == "/v2/conf/pub:map:currency:sym" -> config(syms.map { (k, v) -> pair(k, v) })
            path == "/v2/conf/pub:map:tx:method" ->
                config(methods.map { (k, v) -> JsonArray().apply { add(k); add(JsonArray().apply { v.forEach(::add) }) } })
            path == "/v2/tickers" -> {
                val wanted = call.params["symbols"].orEmpty().split(',')
                json(200, JsonArray().apply {
                    book.symbols.values.filter { "ALL" in wanted || it.name in wanted }.forEach { s ->
                        add(ticker(s))
                    }
                })
            }
            path.startsWith("/v2/ticker/") -> book.symbols[path.substringAfterLast('/')]?.let { json(200, ticker(it).apply { remove(0) }) }
                ?: error(10020, "symbol: invalid")
            path.startsWith("/v2/book/") -> book.symbols[path.split('/')[3]]?.let { s ->
                json(200, JsonArray().apply {
                    for (buy in listOf(true, false)) book.levels(s.name, buy).take(25).forEach { (p, a, n) ->
                        add(JsonArray().apply { add(number(p)); add(n); add(number(if (buy) a else a.negate())) })
                    }
                })
            } ?: error(10020, "symbol: invalid")
            path.startsWith("/v2/auth/") -> signed(call)
            else -> notFound(call)
        }
    }

    /** A decimal as a plain JSON number (300, not 3E+2). */
    private fun number(d: BigDecimal) = BigDecimal(d.stripTrailingZeros().toPlainString())

    private fun pair(a: String, b: String) = JsonArray().apply { add(a); add(b) }

    private fun config(items: List<JsonArray>) = json(200, JsonArray().apply { add(JsonArray().apply { items.forEach(::add) }) })

    /** SYMBOL, BID, BID_SIZE, ASK, ASK_SIZE, DAILY_CHANGE, DAILY_CHANGE_RELATIVE, LAST_PRICE, VOLUME, HIGH, LOW, prices at the symbol's tick. */
    private fun ticker(s: SpotBook.Symbol): JsonArray {
        fun tick(d: BigDecimal) = d.setScale(BigDecimal(s.priceStep).scale(), RoundingMode.HALF_EVEN)
        val last = BigDecimal(s.last)
        val bid = book.levels(s.name, true).firstOrNull()
        val ask = book.levels(s.name, false).firstOrNull()
        return JsonArray().apply {
            add(s.name)
            add(tick(bid?.first ?: last)); add(bid?.second ?: BigDecimal.ZERO)
            add(tick(ask?.first ?: last)); add(ask?.second ?: BigDecimal.ZERO)
            add(last - BigDecimal(s.open)); add(s.change); add(last); add(BigDecimal.ZERO)
            add(tick(last)); add(tick(last))
        }
    }

    private fun signed(call: Call): Answer {
        val apiKey = SpotBook.header(call, "bfx-apikey") ?: return error(10100, "apikey: invalid")
        val nonce = SpotBook.header(call, "bfx-nonce") ?: return error(10114, "nonce: small")
        val sign = SpotBook.header(call, "bfx-signature") ?: return error(10100, "apikey: digest invalid")
        val account = book.accounts[apiKey] ?: return error(10100, "apikey: invalid")
        val expected = SpotBook.hmac("HmacSHA384", account.secret, "/api${call.path}$nonce${call.body}").joinToString("") { "%02x".format(it) }
        if (expected != sign) return error(10100, "apikey: digest invalid")
        val body = if (call.body.isBlank()) JsonObject() else JsonParser.parseString(call.body).asJsonObject
        val path = call.path
        return when {
            path == "/v2/auth/r/wallets" -> json(200, JsonArray().apply {
                (account.free.keys + account.locked.keys).forEach { c ->
                    val free = account.free[c] ?: BigDecimal.ZERO
                    add(JsonArray().apply { add("exchange"); add(c); add(free + (account.locked[c] ?: BigDecimal.ZERO)); add(0); add(free) })
                }
            })
            path == "/v2/auth/calc/order/avail" -> {
                val s = book.symbols[body.get("symbol")?.asString] ?: return error(10020, "symbol: invalid")
                val rate = body.get("rate")?.asBigDecimal?.takeIf { it.signum() > 0 } ?: return error(10020, "rate: invalid")
                val avail = if ((body.get("dir")?.asInt ?: 1) > 0) (account.free[s.quote] ?: BigDecimal.ZERO).divide(rate, 8, RoundingMode.DOWN)
                else (account.free[s.base] ?: BigDecimal.ZERO).negate()
                json(200, JsonArray().apply { add(number(avail)) })
            }
            path == "/v2/auth/w/order/submit" -> {
                val amount = body.get("amount")?.asString?.toBigDecimalOrNull() ?: return error(10020, "amount: invalid")
                val type = body.get("type")?.asString
                if (type != "EXCHANGE LIMIT" && type != "EXCHANGE MARKET") return error(10020, "type: invalid")
                try {
                    val order = book.place(apiKey, body.get("symbol")?.asString, amount.signum() > 0, type == "EXCHANGE LIMIT",
                        body.get("price")?.asString?.toBigDecimalOrNull(), amount.abs())
                    notification("on-req", JsonArray().apply { add(orderArray(order)) }, "Submitting 1 orders.")
                } catch (e: SpotBook.Refused) {
                    when (e.reason) {
                        Refusal.SYMBOL -> error(10020, "symbol: invalid")
                        Refusal.STEP -> error(10001, "Invalid order: amount or price is not a multiple of the step")
                        Refusal.LIQUIDITY -> error(10001, "Invalid order: no liquidity for the market order")
                        else -> error(10001, "Invalid order: not enough exchange balance for ${amount.abs().toPlainString()} ${body.get("symbol")?.asString}")
                    }
                }
            }
            path == "/v2/auth/w/order/cancel" -> try {
                val order = book.cancel(apiKey, body.get("id")?.asString)
                notification("oc-req", orderArray(order), "Submitted for cancellation; waiting for confirmation (ID: ${order.id}).")
            } catch (e: SpotBook.Refused) {
                error(10001, "Order not found.")
            }
            path.startsWith("/v2/auth/r/orders/") -> {
                val parts = path.split('/')
                json(200, JsonArray().apply { book.ordersOf(apiKey, parts[5], parts.size < 7).forEach { add(orderArray(it)) } })
            }
            else -> notFound(call)
        }
    }

    /** ID, GID, CID, SYMBOL, MTS_CREATE, MTS_UPDATE, AMOUNT (left, signed), AMOUNT_ORIG, TYPE, TYPE_PREV, MTS_TIF, _, FLAGS, STATUS, _, _, PRICE, PRICE_AVG. */
    private fun orderArray(o: SpotBook.Order) = JsonArray().apply {
        val sign = if (o.buy) BigDecimal.ONE else BigDecimal.ONE.negate()
        add(o.id); add(JsonNull.INSTANCE); add(o.time); add(o.symbol); add(o.time); add(o.time)
        add((o.amount - o.filled) * sign); add(o.amount * sign)
        add(if (o.limit) "EXCHANGE LIMIT" else "EXCHANGE MARKET"); add(JsonNull.INSTANCE); add(JsonNull.INSTANCE); add(JsonNull.INSTANCE); add(0)
        add(when (o.status) { "open" -> if (o.filled.signum() > 0) "PARTIALLY FILLED @ ${o.price.toPlainString()}(${o.filled.toPlainString()})" else "ACTIVE"; "filled" -> "EXECUTED @ ${o.price.toPlainString()}(${o.filled.toPlainString()})"; else -> "CANCELED" })
        add(JsonNull.INSTANCE); add(JsonNull.INSTANCE); add(o.price); add(if (o.filled.signum() > 0) o.price else BigDecimal.ZERO)
    }

    /** MTS, TYPE, MESSAGE_ID, _, DATA, CODE, STATUS, TEXT. */
    private fun notification(type: String, data: JsonElement, text: String) = json(200, JsonArray().apply {
        add(System.currentTimeMillis()); add(type); add(JsonNull.INSTANCE); add(JsonNull.INSTANCE); add(data)
        add(JsonNull.INSTANCE); add("SUCCESS"); add(text)
    })

    private fun error(code: Int, text: String) = json(500, JsonArray().apply { add("error"); add(code); add(text) })
}
