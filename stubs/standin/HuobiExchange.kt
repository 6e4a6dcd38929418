// Stand-in for the Huobi spot REST API (api.huobi.pro): the symbols with their precisions, the 24 h
// tickers, one market's merged ticker and order book (the levels of other traders a test sets plus
// the account's own open limit orders), and the signed account paths: the spot account, its trade
// and frozen balances, placing an order (a limit order freezes its funds and rests in the book and
// the open orders; a market order fills at the best level), cancelling one (its funds are freed),
// the open orders and the order history. Signed paths need the AccessKeyId of an account a test
// made and a Signature, the Base64 HmacSHA256 of method, host, path and the sorted query under the
// account's secret (signature version 2); otherwise they answer Huobi's error shape
// {"status": "error", "err-code", "err-msg"}.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HuobiExchange : StandInServer.Handler {
    override val hosts = setOf("api.huobi.pro")

    /** One pair, e.g. base "btc" and quote "usdt", with its decimals and its day's open and close. */
    class Symbol(val base: String, val quote: String, val pricePrecision: Int = 2, val amountPrecision: Int = 4,
                 var open: String = "0", var close: String = "0") {
        val name get() = base + quote
    }

    /** One account: its secret, spot account id and trade (free) and frozen balance per currency. */
    class Account(val secret: String, val id: Long) {
        val trade = mutableMapOf<String, BigDecimal>()
        val frozen = mutableMapOf<String, BigDecimal>()
        fun add(currency: String, amount: BigDecimal) {
            trade[currency] = (trade[currency] ?: BigDecimal.ZERO) + amount
        }
    }

    /** An order of an account (apiKey set) or a level of other traders; side "buy"/"sell", kind "limit"/"market". */
    class Order(val id: Long, val apiKey: String?, val symbol: String, val side: String, val kind: String,
                val price: BigDecimal, val amount: BigDecimal, val time: Long) {
        var filled: BigDecimal = BigDecimal.ZERO
        var state = "submitted"
    }

    val symbols = mutableMapOf<String, Symbol>()
    val accounts = mutableMapOf<String, Account>()
    val orders = mutableListOf<Order>()
    private var nextId = 5000L

    fun addSymbol(symbol: Symbol) {
        symbols[symbol.name] = symbol
    }

    fun addAccount(apiKey: String, secret: String) = Account(secret, nextId++).also { accounts[apiKey] = it }

    fun addLevel(symbol: String, side: String, price: String, amount: String) {
        orders += Order(nextId++, null, symbol, side, "limit", BigDecimal(price), BigDecimal(amount), System.currentTimeMillis())
    }

    override fun answer(call: Call): Answer {
        val p = call.params
        return when (call.path) {
            "/v1/common/symbols" -> ok(JsonArray().apply {
                symbols.values.forEach { s ->
                    add(JsonObject().apply {
                        addProperty("symbol", s.name); addProperty("base-currency", s.base); addProperty("quote-currency", s.quote)
                        addProperty("price-precision", s.pricePrecision); addProperty("amount-precision", s.amountPrecision)
                    })
                }
            })
            "/market/tickers" -> ok(JsonArray().apply { symbols.values.forEach { add(ticker(it)) } })
            "/market/detail/merged" -> symbols[p["symbol"]]?.let { ok(ticker(it), "tick") } ?: invalidSymbol()
            "/market/depth" -> symbols[p["symbol"]]?.let { s ->
                ok(JsonObject().apply {
                    add("bids", levels(s.name, "buy")); add("asks", levels(s.name, "sell"))
                }, "tick")
            } ?: invalidSymbol()
            else -> signed(call)
        }
    }

    private fun ticker(s: Symbol) = JsonObject().apply {
        // The open and close prices come from whatever a test sets. The 24 h amount, volume and
        // trade count are always zero, unlike Huobi's live figures.
        addProperty("symbol", s.name); addProperty("open", s.open); addProperty("close", s.close)
        addProperty("amount", "0"); addProperty("vol", "0"); addProperty("count", 0)
    }

    private fun levels(symbol: String, side: String) = JsonArray().apply {
        orders.filter { it.symbol == symbol && it.side == side && it.state == "submitted" && it.kind == "limit" }
            .groupBy { it.price.stripTrailingZeros() }
            .map { (price, list) -> price to list.fold(BigDecimal.ZERO) { a, o -> a + o.amount - o.filled } }
            .sortedBy { if (side == "buy") -it.first else it.first }
            .forEach { (price, amount) -> add(JsonArray().apply { add(price); add(amount) }) }
    }

    private fun signed(call: Call): Answer {
        val raw = call.query.split('&').filter { it.isNotEmpty() }
        val params = raw.associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val apiKey = params["AccessKeyId"] ?: return error("api-signature-not-valid", "Signature not valid: Missing required parameter: AccessKeyId")
        val signature = params["Signature"] ?: return error("api-signature-not-valid", "Signature not valid: Missing required parameter: Signature")
        val account = accounts[apiKey] ?: return error("api-signature-not-valid", "Signature not valid: Incorrect Access key [Access key错误]")
        val query = params.filterKeys { it != "Signature" }.toSortedMap().entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8").replace("+", "%20")}" }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(account.secret.toByteArray(), "HmacSHA256")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(listOf(call.method, "api.huobi.pro", call.path, query).joinToString("\n").toByteArray()))
        if (expected != signature) return error("api-signature-not-valid", "Signature not valid: Verification failure [校验失败]")
        val path = call.path
        return when {
            path == "/v1/account/accounts" -> ok(JsonArray().apply {
                add(JsonObject().apply { addProperty("id", account.id); addProperty("type", "spot"); addProperty("state", "working") })
            })
            path == "/v1/account/accounts/${account.id}/balance" -> ok(JsonObject().apply {
                addProperty("id", account.id); addProperty("type", "spot"); addProperty("state", "working")
                add("list", JsonArray().apply {
                    for ((type, map) in listOf("trade" to account.trade, "frozen" to account.frozen)) map.forEach { (currency, balance) ->
                        add(JsonObject().apply { addProperty("currency", currency); addProperty("type", type); addProperty("balance", balance.toPlainString()) })
                    }
                })
            })
            path == "/v1/order/orders/place" && call.method == "POST" -> place(apiKey, account, JsonParser.parseString(call.body).asJsonObject)
            path.startsWith("/v1/order/orders/") && path.endsWith("/submitcancel") -> cancel(apiKey, account, path.split('/')[4])
            path == "/v1/order/openOrders" -> ok(ordersJson(apiKey, params["symbol"]) { it.state == "submitted" })
            path == "/v1/order/orders" -> {
                val states = params["states"].orEmpty().split(',')
                ok(ordersJson(apiKey, params["symbol"]) { it.state in states })
            }
            else -> notFound(call)
        }
    }

    private fun place(apiKey: String, account: Account, body: JsonObject): Answer {
        if (body.get("account-id")?.asString != account.id.toString()) return error("account-frozen-balance-insufficient-error", "account for id `${body.get("account-id")}` and user id is not found")
        val s = symbols[body.get("symbol")?.asString] ?: return error("invalid-parameter", "invalid symbol")
        val (side, kind) = body.get("type")?.asString.orEmpty().split('-').let { it.getOrElse(0) { "" } to it.getOrElse(1) { "" } }
        if (side !in setOf("buy", "sell") || kind !in setOf("limit", "market")) return error("invalid-parameter", "invalid type")
        val amount = body.get("amount")?.asString?.toBigDecimalOrNull() ?: return error("invalid-amount", "Paramemter `amount` is invalid.")
        if (amount.scale() > s.amountPrecision) return error("order-amount-precision-error", "amount precision error, scale: `${s.amountPrecision}`")
        // A market order here fills its whole amount at the single best opposite limit price, and
        // the levels it trades against keep their amounts. Huobi instead walks the book and fills
        // against those levels.
        val price = if (kind == "limit") body.get("price")?.asString?.toBigDecimalOrNull() ?: return error("invalid-price", "Paramemter `price` is invalid.")
        else orders.filter { it.symbol == s.name && it.side != side && it.state == "submitted" && it.kind == "limit" }
            .let { book -> if (side == "buy") book.minByOrNull { it.price } else book.maxByOrNull { it.price } }?.price
            ?: return error("order-market-order-no-liquidity", "no liquidity for the market order")
        // For a buy-market order, Huobi reads amount as the order value in the quote currency.
        // This stub always reads amount in the base currency and charges price times amount.
        val (spend, cost) = if (side == "buy") s.quote to price * amount else s.base to amount
        if ((account.trade[spend] ?: BigDecimal.ZERO) < cost) return error("account-frozen-balance-insufficient-error", "trade account balance is not enough, left: `${account.trade[spend] ?: 0}`")
        val order = Order(nextId++, apiKey, s.name, side, kind, price, amount, System.currentTimeMillis())
        account.trade[spend] = account.trade.getValue(spend) - cost
        // A limit order only freezes funds and rests in the book. It is never matched against
        // crossing orders, even ones at a better price, whereas Huobi would fill it.
        if (kind == "limit") account.frozen[spend] = (account.frozen[spend] ?: BigDecimal.ZERO) + cost
        else {
            order.filled = amount; order.state = "filled"
            if (side == "buy") account.add(s.base, amount) else account.add(s.quote, price * amount)
        }
        orders += order
        return ok(com.google.gson.JsonPrimitive(order.id.toString()))
    }

    private fun cancel(apiKey: String, account: Account, id: String): Answer {
        val order = orders.firstOrNull { it.apiKey == apiKey && it.id.toString() == id && it.state == "submitted" }
            ?: return error("order-orderstate-error", "the order state is error")
        val s = symbols.getValue(order.symbol)
        val (currency, amount) = if (order.side == "buy") s.quote to order.price * (order.amount - order.filled) else s.base to order.amount - order.filled
        account.frozen[currency] = account.frozen.getValue(currency) - amount
        account.add(currency, amount)
        order.state = "canceled"
        return ok(com.google.gson.JsonPrimitive(id))
    }

    private fun ordersJson(apiKey: String, symbol: String?, which: (Order) -> Boolean) = JsonArray().apply {
        orders.filter { it.apiKey == apiKey && it.symbol == symbol && which(it) }.forEach { o ->
            add(JsonObject().apply {
                addProperty("id", o.id); addProperty("symbol", o.symbol); addProperty("account-id", accounts.getValue(apiKey).id)
                addProperty("amount", o.amount.toPlainString()); addProperty("price", o.price.toPlainString())
                addProperty("created-at", o.time); addProperty("type", "${o.side}-${o.kind}")
                addProperty("filled-amount", o.filled.toPlainString()); addProperty("state", o.state)
            })
        }
    }

    private fun ok(data: com.google.gson.JsonElement, key: String = "data") = json(200, JsonObject().apply {
        addProperty("status", "ok"); addProperty("ts", System.currentTimeMillis()); add(key, data)
    })

    private fun invalidSymbol() = error("invalid-parameter", "invalid symbol")

    private fun error(code: String, msg: String) = json(200, JsonObject().apply {
        addProperty("status", "error"); addProperty("err-code", code); addProperty("err-msg", msg); add("data", null)
    })
}
