// Stand-in for the OKX v5 REST API (www.okex.com), the spot paths the trade screen calls: the
// instruments with their tick and lot sizes, the tickers (last price and the day's open), one
// instrument's ticker and order book (the levels of other traders a test sets plus the account's own
// live limit orders), and the signed paths: the trading account's balance (available and frozen),
// placing an order (a limit order freezes its funds and stays live in the book and the pending
// orders; a market order fills at the best level), cancelling one, and the pending orders and order
// history. Signed paths need the OK-ACCESS-KEY and OK-ACCESS-PASSPHRASE of an account a test made
// and OK-ACCESS-SIGN, the Base64 HMAC-SHA256 under its secret of OK-ACCESS-TIMESTAMP, method, path
// with its query, and body. Answers are OKX's {"code", "msg", "data": [...]}, code "0" for success;
// a refused order or cancel has code "1" and its sCode and sMsg in data. State is kept in a SpotBook.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.SpotBook.Refusal
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.net.URLDecoder
import java.util.Base64

class OkexExchange : StandInServer.Handler {
    override val hosts = setOf("www.okex.com")

    val book = SpotBook()

    override fun answer(call: Call): Answer {
        val symbol = book.symbols[call.params["instId"]]
        return when (call.path) {
            "/api/v5/public/instruments" -> ok(book.symbols.values.map { s ->
                JsonObject().apply {
                    addProperty("instType", "SPOT"); addProperty("instId", s.name); addProperty("baseCcy", s.base)
                    addProperty("quoteCcy", s.quote); addProperty("tickSz", s.priceStep); addProperty("lotSz", s.amountStep)
                    addProperty("minSz", s.amountStep); addProperty("state", "live")
                }
            })
            "/api/v5/market/tickers" -> ok(book.symbols.values.map(::ticker))
            "/api/v5/market/ticker" -> symbol?.let { ok(listOf(ticker(it))) } ?: error(200, "51001", "Instrument ID does not exist")
            "/api/v5/market/books" -> symbol?.let { s ->
                val depth = call.params["sz"]?.toIntOrNull() ?: 1
                fun side(buy: Boolean) = JsonArray().apply {
                    book.levels(s.name, buy).take(depth).forEach { (p, a, n) ->
                        add(JsonArray().apply { add(p.toPlainString()); add(a.toPlainString()); add("0"); add(n.toString()) })
                    }
                }
                ok(listOf(JsonObject().apply { add("asks", side(false)); add("bids", side(true)); addProperty("ts", System.currentTimeMillis().toString()) }))
            } ?: error(200, "51001", "Instrument ID does not exist")
            else -> signed(call)
        }
    }

    private fun ticker(s: SpotBook.Symbol) = JsonObject().apply {
        addProperty("instType", "SPOT"); addProperty("instId", s.name); addProperty("last", s.last); addProperty("open24h", s.open)
        addProperty("bidPx", (book.levels(s.name, true).firstOrNull()?.first ?: BigDecimal(s.last)).toPlainString())
        addProperty("askPx", (book.levels(s.name, false).firstOrNull()?.first ?: BigDecimal(s.last)).toPlainString())
        addProperty("ts", System.currentTimeMillis().toString())
    }

    private fun signed(call: Call): Answer {
        val apiKey = SpotBook.header(call, "OK-ACCESS-KEY") ?: return error(401, "50103", "Request header OK-ACCESS-KEY cannot be empty.")
        val sign = SpotBook.header(call, "OK-ACCESS-SIGN") ?: return error(401, "50113", "Invalid Sign.")
        val time = SpotBook.header(call, "OK-ACCESS-TIMESTAMP") ?: return error(401, "50107", "Request header OK-ACCESS-TIMESTAMP cannot be empty.")
        val account = book.accounts[apiKey] ?: return error(401, "50111", "Invalid OK-ACCESS-KEY.")
        if (SpotBook.header(call, "OK-ACCESS-PASSPHRASE") != account.passphrase) return error(401, "50105", "Request header OK-ACCESS-PASSPHRASE incorrect.")
        val query = if (call.query.isEmpty()) "" else "?" + URLDecoder.decode(call.query, "UTF-8")
        val expected = Base64.getEncoder().encodeToString(SpotBook.hmac("HmacSHA256", account.secret, time + call.method + call.path + query + call.body))
        if (expected != sign) return error(401, "50113", "Invalid Sign.")
        return when (call.path) {
            "/api/v5/account/balance" -> ok(listOf(JsonObject().apply {
                addProperty("uTime", System.currentTimeMillis().toString())
                add("details", JsonArray().apply {
                    (account.free.keys + account.locked.keys).forEach { c ->
                        val free = account.free[c] ?: BigDecimal.ZERO
                        val frozen = account.locked[c] ?: BigDecimal.ZERO
                        add(JsonObject().apply {
                            addProperty("ccy", c); addProperty("availBal", free.toPlainString()); addProperty("frozenBal", frozen.toPlainString())
                            addProperty("cashBal", (free + frozen).toPlainString()); addProperty("eq", (free + frozen).toPlainString())
                        })
                    }
                })
            }))
            "/api/v5/trade/order" -> {
                val body = JsonParser.parseString(call.body).asJsonObject
                fun field(name: String) = body.get(name)?.asString
                val side = field("side")
                if (side != "buy" && side != "sell") return refused("51000", "Parameter side error")
                val size = field("sz")?.toBigDecimalOrNull() ?: return refused("51000", "Parameter sz error")
                try {
                    val order = book.place(apiKey, field("instId"), side == "buy", field("ordType") != "market", field("px")?.toBigDecimalOrNull(), size)
                    ok(listOf(result(order.id.toString())))
                } catch (e: SpotBook.Refused) {
                    when (e.reason) {
                        Refusal.SYMBOL -> refused("51001", "Instrument ID does not exist")
                        Refusal.STEP -> refused("51121", "Order quantity or price must be a multiple of the lot or tick size.")
                        Refusal.LIQUIDITY -> refused("51006", "Order price is not within the price limit.")
                        else -> refused("51008", "Order placement failed due to insufficient balance")
                    }
                }
            }
            "/api/v5/trade/cancel-order" -> {
                val body = JsonParser.parseString(call.body).asJsonObject
                val id = body.get("ordId")?.asString
                if (book.ordersOf(apiKey, body.get("instId")?.asString, true).none { it.id.toString() == id })
                    return refused("51400", "Cancellation failed as the order does not exist.")
                ok(listOf(result(book.cancel(apiKey, id).id.toString())))
            }
            "/api/v5/trade/orders-pending", "/api/v5/trade/orders-history" ->
                ok(book.ordersOf(apiKey, call.params["instId"], call.path.endsWith("pending")).map { o ->
                    JsonObject().apply {
                        addProperty("instType", "SPOT"); addProperty("instId", o.symbol); addProperty("ordId", o.id.toString())
                        addProperty("px", if (o.limit) o.price.toPlainString() else ""); addProperty("sz", o.amount.toPlainString())
                        addProperty("fillSz", o.filled.toPlainString()); addProperty("fillPx", if (o.filled.signum() > 0) o.price.toPlainString() else "")
                        addProperty("ordType", if (o.limit) "limit" else "market"); addProperty("side", if (o.buy) "buy" else "sell")
                        addProperty("state", mapOf("open" to "live", "filled" to "filled").getOrDefault(o.status, "canceled"))
                        addProperty("cTime", o.time.toString()); addProperty("uTime", o.time.toString())
                    }
                })
            else -> notFound(call)
        }
    }

    private fun result(id: String, code: String = "0", msg: String = "") = JsonObject().apply {
        addProperty("ordId", id); addProperty("clOrdId", ""); addProperty("sCode", code); addProperty("sMsg", msg)
    }

    private fun ok(data: List<JsonObject>) = json(200, JsonObject().apply {
        addProperty("code", "0"); addProperty("msg", ""); add("data", JsonArray().apply { data.forEach { add(it) } })
    })

    /** A refused order or cancel: OKX answers code "1" with the reason in the item. */
    private fun refused(code: String, msg: String) = json(200, JsonObject().apply {
        addProperty("code", "1"); addProperty("msg", "Operation failed.")
        add("data", JsonArray().apply { add(result("", code, msg)) })
    })

    private fun error(status: Int, code: String, msg: String) = json(status, JsonObject().apply {
        addProperty("code", code); addProperty("msg", msg); add("data", JsonArray())
    })
}
