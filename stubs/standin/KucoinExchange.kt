// Stand-in for the KuCoin spot REST API (api.kucoin.com), the paths the trade screen calls: the
// symbols with their increments, all tickers, one market's 24 h stats and its order book (the levels
// of other traders a test sets plus the account's own open limit orders), and the signed account
// paths: the trade accounts (available and holds), the fills with their fee rate, placing an order
// (a limit order holds its funds and rests in the book and the active orders; a market order fills
// at the best level), cancelling one and the active and done orders. Signed paths need the
// KC-API-KEY and KC-API-PASSPHRASE of an account a test made and KC-API-SIGN, the Base64
// HMAC-SHA256 under its secret of KC-API-TIMESTAMP, method, path, body and query; answers are
// KuCoin's {"code", "msg"/"data"}, "200000" for success. State is kept in a SpotBook.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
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

class KucoinExchange : StandInServer.Handler {
    override val hosts = setOf("api.kucoin.com")

    val book = SpotBook()

    override fun answer(call: Call): Answer {
        val symbol = book.symbols[call.params["symbol"]]
        return when (call.path) {
            "/api/v1/symbols" -> ok(JsonArray().apply {
                book.symbols.values.forEach { s ->
                    add(JsonObject().apply {
                        addProperty("symbol", s.name); addProperty("name", s.name); addProperty("baseCurrency", s.base)
                        addProperty("quoteCurrency", s.quote); addProperty("baseIncrement", s.amountStep)
                        // Every symbol is marked as enabled for trading here. KuCoin reports
                        // enableTrading as false for symbols it has suspended.
                        addProperty("priceIncrement", s.priceStep); addProperty("enableTrading", true)
                    })
                }
            })
            "/api/v1/market/allTickers" -> ok(JsonObject().apply {
                addProperty("time", System.currentTimeMillis())
                add("ticker", JsonArray().apply { book.symbols.values.forEach { add(stats(it)) } })
            })
            "/api/v1/market/stats" -> symbol?.let { ok(stats(it)) } ?: error(200, "900001", "symbol not exists")
            "/api/v1/market/orderbook/level2_20" -> symbol?.let { s ->
                fun side(buy: Boolean) = JsonArray().apply {
                    book.levels(s.name, buy).take(20).forEach { (p, a) -> add(JsonArray().apply { add(p.toPlainString()); add(a.toPlainString()) }) }
                }
                ok(JsonObject().apply {
                    addProperty("time", System.currentTimeMillis()); addProperty("sequence", book.orders.size.toString())
                    add("bids", side(true)); add("asks", side(false))
                })
            } ?: error(200, "900001", "symbol not exists")
            else -> signed(call)
        }
    }

    private fun stats(s: SpotBook.Symbol) = JsonObject().apply {
        addProperty("symbol", s.name); addProperty("last", s.last)
        addProperty("buy", (book.levels(s.name, true).firstOrNull()?.first ?: BigDecimal(s.last)).toPlainString())
        addProperty("sell", (book.levels(s.name, false).firstOrNull()?.first ?: BigDecimal(s.last)).toPlainString())
        addProperty("changePrice", (BigDecimal(s.last) - BigDecimal(s.open)).toPlainString())
        addProperty("changeRate", s.change.stripTrailingZeros().toPlainString())
        // High and low are both the last price here, and vol and volValue are always "0". KuCoin's
        // stats give the 24-hour high, low and traded volume instead.
        addProperty("high", s.last); addProperty("low", s.last); addProperty("vol", "0"); addProperty("volValue", "0")
    }

    private fun signed(call: Call): Answer {
        val (apiKey, sign, time, passphrase) = listOf("KC-API-KEY", "KC-API-SIGN", "KC-API-TIMESTAMP", "KC-API-PASSPHRASE")
            .map { SpotBook.header(call, it) ?: return error(401, "400001", "Please check the header of your request for KC-API-KEY, KC-API-SIGN, KC-API-TIMESTAMP, KC-API-PASSPHRASE") }
        val account = book.accounts[apiKey] ?: return error(401, "400003", "KC-API-KEY not exists")
        if (passphrase != account.passphrase) return error(401, "400004", "Invalid KC-API-PASSPHRASE")
        val query = if (call.query.isEmpty()) "" else "?" + URLDecoder.decode(call.query, "UTF-8")
        val expected = Base64.getEncoder().encodeToString(SpotBook.hmac("HmacSHA256", account.secret, time + call.method + call.path + call.body + query))
        if (expected != sign) return error(401, "400005", "Invalid KC-API-SIGN")
        val p = call.params
        return when {
            call.path == "/api/v1/accounts" -> ok(JsonArray().apply {
                (account.free.keys + account.locked.keys).forEach { c ->
                    val free = account.free[c] ?: BigDecimal.ZERO
                    val holds = account.locked[c] ?: BigDecimal.ZERO
                    add(JsonObject().apply {
                        addProperty("id", "$apiKey-$c"); addProperty("currency", c); addProperty("type", "trade")
                        addProperty("balance", (free + holds).toPlainString()); addProperty("available", free.toPlainString())
                        addProperty("holds", holds.toPlainString())
                    })
                }
            })
            call.path == "/api/v1/fills" -> page(book.ordersOf(apiKey, p["symbol"], false)
                .filter { it.status == "filled" && (p["type"] == null || p["type"] == type(it)) }.map { o ->
                    JsonObject().apply {
                        addProperty("symbol", o.symbol); addProperty("orderId", o.id.toString()); addProperty("side", side(o))
                        addProperty("price", o.price.toPlainString()); addProperty("size", o.filled.toPlainString())
                        addProperty("funds", (o.price * o.filled).toPlainString()); addProperty("feeRate", account.feeRate.toPlainString())
                        addProperty("fee", (o.price * o.filled * account.feeRate).toPlainString()); addProperty("createdAt", o.time)
                    }
                })
            call.path == "/api/v1/orders" && call.method == "POST" -> {
                val body = JsonParser.parseString(call.body).asJsonObject
                val side = body.get("side")?.asString
                if (side != "buy" && side != "sell") return error(200, "400100", "side is invalid")
                val size = body.get("size")?.asString?.toBigDecimalOrNull() ?: return error(200, "400100", "size is invalid")
                try {
                    val order = book.place(apiKey, body.get("symbol")?.asString, side == "buy", body.get("type")?.asString != "market",
                        body.get("price")?.asString?.toBigDecimalOrNull(), size)
                    ok(JsonObject().apply { addProperty("orderId", order.id.toString()) })
                } catch (e: SpotBook.Refused) {
                    when (e.reason) {
                        Refusal.SYMBOL -> error(200, "900001", "symbol not exists")
                        Refusal.STEP -> error(200, "400100", "Order size or price increment invalid.")
                        Refusal.LIQUIDITY -> error(200, "200004", "No liquidity for the market order.")
                        else -> error(200, "200004", "Balance insufficient!")
                    }
                }
            }
            call.path.startsWith("/api/v1/orders/") && call.method == "DELETE" -> try {
                val order = book.cancel(apiKey, call.path.substringAfterLast('/'))
                ok(JsonObject().apply { add("cancelledOrderIds", JsonArray().apply { add(order.id.toString()) }) })
            } catch (e: SpotBook.Refused) {
                error(200, "400100", "order_not_exist_or_not_allow_to_cancel")
            }
            call.path == "/api/v1/orders" -> page(book.ordersOf(apiKey, p["symbol"], p["status"] != "done").map { o ->
                JsonObject().apply {
                    addProperty("id", o.id.toString()); addProperty("symbol", o.symbol); addProperty("opType", "DEAL")
                    addProperty("type", type(o)); addProperty("side", side(o)); addProperty("price", o.price.toPlainString())
                    addProperty("size", o.amount.toPlainString()); addProperty("dealSize", o.filled.toPlainString())
                    addProperty("dealFunds", (o.price * o.filled).toPlainString()); addProperty("isActive", o.status == "open")
                    addProperty("cancelExist", o.status == "cancelled"); addProperty("createdAt", o.time)
                }
            })
            else -> notFound(call)
        }
    }

    private fun type(o: SpotBook.Order) = if (o.limit) "limit" else "market"

    private fun side(o: SpotBook.Order) = if (o.buy) "buy" else "sell"

    /**
     * This always answers with page 1, a page size of 50 and every item in that one page, and it
     * ignores currentPage and pageSize. KuCoin splits these lists into pages by those parameters.
     */
    private fun page(items: List<JsonObject>) = ok(JsonObject().apply {
        addProperty("currentPage", 1); addProperty("pageSize", 50); addProperty("totalNum", items.size); addProperty("totalPage", 1)
        add("items", JsonArray().apply { items.forEach { add(it) } })
    })

    private fun ok(data: JsonElement) = json(200, JsonObject().apply { addProperty("code", "200000"); add("data", data) })

    private fun error(status: Int, code: String, msg: String) =
        json(status, JsonObject().apply { addProperty("code", code); addProperty("msg", msg) })
}
