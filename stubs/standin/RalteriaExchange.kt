// Stand-in for Ralteria's REST API: its two venues, Global (www.ralteria.com) and Korea
// (www.ralteria.kr), each with its own markets, accounts and orders, and the OAuth token server they
// share (accounts.ralteria.com/token: the client-credentials grant, checked against the Basic
// header of an API key and secret a test made on a venue). Per venue: the markets with their
// minimum price and quantity, the tickers (last price and absolute 24 h change), the order book (the
// levels of other traders a test sets plus the accounts' own open limit orders), and the paths that
// need the bearer token the server handed out: balances (total and available), new order (a limit
// order holds its funds and rests in the book and the open orders; a market order fills at the best
// level), cancel (the held funds are freed), the open orders, the order history and the trade
// history (the filled orders with their fee). Errors come in Ralteria's shape {"errorCode",
// "message"}, the token server's in OAuth's {"error", "error_description"}.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.time.Instant
import java.util.Base64

class RalteriaExchange : StandInServer.Handler {
    override val hosts = setOf("www.ralteria.com", "www.ralteria.kr", "accounts.ralteria.com")

    /** One market, e.g. id "BNB-USDT" of base "BNB" and quote "USDT", with its last price and absolute day's change. */
    class Market(val base: String, val quote: String, val minPrice: String = "0.01", val minQuantity: String = "0.001",
                 var last: String = "0", var change: String = "0") {
        val id get() = "$base-$quote"
    }

    /** One API key's secret and its available and held balance per currency on a venue. */
    class Account(val secret: String) {
        val available = mutableMapOf<String, BigDecimal>()
        val held = mutableMapOf<String, BigDecimal>()
        fun add(currency: String, amount: BigDecimal) {
            available[currency] = (available[currency] ?: BigDecimal.ZERO) + amount
        }
    }

    /** An order of an account (apiKey set) or a level of other traders; side "buy"/"sell", type "limit"/"market". */
    class Order(val id: Long, val apiKey: String?, val market: String, val side: String, val type: String,
                val price: BigDecimal, val quantity: BigDecimal, val time: Long) {
        var filled: BigDecimal = BigDecimal.ZERO
        var status = "open"
    }

    /** One venue: its markets, accounts and orders. */
    class Venue {
        val markets = linkedMapOf<String, Market>()
        val accounts = mutableMapOf<String, Account>()
        val orders = mutableListOf<Order>()

        fun addMarket(market: Market) {
            markets[market.id] = market
        }

        fun addAccount(apiKey: String, secret: String) = Account(secret).also { accounts[apiKey] = it }

        fun addLevel(market: String, side: String, price: String, quantity: String) {
            orders += Order(nextId++, null, market, side, "limit", BigDecimal(price), BigDecimal(quantity), System.currentTimeMillis())
        }
    }

    val global = Venue()
    val korea = Venue()
    private val venues = mapOf("www.ralteria.com" to global, "www.ralteria.kr" to korea)
    /** The bearer tokens handed out, to the API key each stands for. */
    val tokens = mutableMapOf<String, String>()
    val takerFee = BigDecimal("0.002")

    override fun answer(call: Call): Answer {
        if (call.host == "accounts.ralteria.com") return if (call.path == "/token") token(call) else notFound(call)
        val venue = venues.getValue(call.host)
        val p = call.params
        return when (call.path) {
            "/api/exchange/v1/market" -> data(JsonArray().apply {
                venue.markets.values.forEach { m ->
                    add(JsonObject().apply {
                        addProperty("id", m.id); addProperty("base_currency_id", m.base); addProperty("quote_currency_id", m.quote)
                        addProperty("min_price", m.minPrice); addProperty("min_quantity", m.minQuantity)
                        addProperty("cost_precision", BigDecimal(m.minPrice).scale()); addProperty("quantity_precision", BigDecimal(m.minQuantity).scale())
                    })
                }
            })
            "/api/exchange/v1/ticker" -> {
                val ids = p["market_ids"]?.split(',')
                data(JsonArray().apply {
                    venue.markets.values.filter { ids == null || it.id in ids }.forEach { m ->
                        add(JsonObject().apply {
                            addProperty("market_id", m.id); addProperty("last", m.last); addProperty("change", m.change)
                            addProperty("time", iso(System.currentTimeMillis()))
                        })
                    }
                })
            }
            "/api/exchange/v1/order_book" -> {
                val market = venue.markets[p["market_id"]] ?: return error(400, "INVALID_MARKET", "market_id is not valid")
                data(JsonArray().apply {
                    venue.orders.filter { it.market == market.id && it.status == "open" && it.type == "limit" }
                        .groupBy { it.side to it.price.stripTrailingZeros() }
                        .forEach { (key, list) ->
                            add(JsonObject().apply {
                                addProperty("side", key.first); addProperty("price", key.second.toPlainString())
                                addProperty("quantity", list.fold(BigDecimal.ZERO) { a, o -> a + o.quantity - o.filled }.toPlainString())
                            })
                        }
                })
            }
            else -> authorized(call, venue)
        }
    }

    /** The client-credentials grant: the Basic header must name an API key and its secret on a venue. */
    private fun token(call: Call): Answer {
        val basic = call.headers.entries.firstOrNull { it.key.equals("authorization", true) }?.value
            ?.takeIf { it.startsWith("Basic ") }
            ?: return json(401, JsonObject().apply { addProperty("error", "invalid_client"); addProperty("error_description", "Basic authorization is missing") })
        val (key, secret) = String(Base64.getDecoder().decode(basic.removePrefix("Basic "))).split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        if (venues.values.none { it.accounts[key]?.secret == secret })
            return json(401, JsonObject().apply { addProperty("error", "invalid_client"); addProperty("error_description", "Invalid client id or secret") })
        if (call.params["grant_type"] != "client_credentials" && !call.body.contains("grant_type=client_credentials"))
            return json(400, JsonObject().apply { addProperty("error", "unsupported_grant_type"); addProperty("error_description", "grant_type must be client_credentials") })
        val token = "rt-${nextId++}"
        tokens[token] = key
        return json(200, JsonObject().apply {
            addProperty("access_token", token); addProperty("token_type", "Bearer"); addProperty("expires_in", 900)
        })
    }

    private fun authorized(call: Call, venue: Venue): Answer {
        val bearer = call.headers.entries.firstOrNull { it.key.equals("authorization", true) }?.value
            ?.takeIf { it.startsWith("Bearer ") }
            ?: return error(401, "UNAUTHORIZED", "authorization header is missing")
        val apiKey = tokens[bearer.removePrefix("Bearer ")] ?: return error(401, "UNAUTHORIZED", "the token is not valid")
        val account = venue.accounts[apiKey] ?: return error(401, "UNAUTHORIZED", "no account on this venue")
        val p = call.params
        val own = venue.orders.filter { it.apiKey == apiKey }
        return when ("${call.method} ${call.path}") {
            "GET /api/exchange/v1/balance" -> data(JsonArray().apply {
                (account.available.keys + account.held.keys).forEach { c ->
                    val available = account.available[c] ?: BigDecimal.ZERO
                    add(JsonObject().apply {
                        addProperty("currency_id", c); addProperty("available", available.toPlainString())
                        addProperty("total", (available + (account.held[c] ?: BigDecimal.ZERO)).toPlainString())
                    })
                }
            })
            "POST /api/exchange/v1/new_order" -> newOrder(venue, apiKey, account, call.json().asJsonObject)
            "POST /api/exchange/v1/cancel_order" -> {
                val body = call.json().asJsonObject
                val order = own.firstOrNull { it.market == body.get("market_id")?.asString && it.id.toString() == body.get("order_id")?.asString && it.status == "open" }
                    ?: return error(400, "NOT_FOUND", "order not found")
                val m = venue.markets.getValue(order.market)
                val (c, amount) = if (order.side == "buy") m.quote to order.price * (order.quantity - order.filled) else m.base to order.quantity - order.filled
                account.held[c] = account.held.getValue(c) - amount
                account.add(c, amount)
                order.status = "cancelled"
                data(JsonArray().apply { add(orderJson(order)) })
            }
            "GET /api/exchange/v1/open_order" -> data(JsonArray().apply {
                own.filter { it.status == "open" && (p["market_id"] == null || it.market == p["market_id"]) }.forEach { add(orderJson(it)) }
            })
            "GET /api/exchange/v1/order_history", "GET /api/exchange/v1/trade_history" -> {
                val trades = call.path.endsWith("trade_history")
                val from = p["start_time"]?.let { Instant.parse(it).toEpochMilli() } ?: 0L
                val to = p["end_time"]?.let { Instant.parse(it).toEpochMilli() } ?: Long.MAX_VALUE
                data(JsonArray().apply {
                    own.filter { it.market == p["market_id"] && it.time in from..to && (if (trades) it.filled.signum() > 0 else it.status != "open") }
                        .sortedByDescending { it.time }.take(p["limit"]?.toIntOrNull() ?: 100)
                        .forEach { o ->
                            add(if (!trades) orderJson(o) else JsonObject().apply {
                                addProperty("id", "t${o.id}"); addProperty("order_id", o.id.toString()); addProperty("market_id", o.market)
                                addProperty("side", o.side); addProperty("price", o.price.toPlainString()); addProperty("quantity", o.filled.toPlainString())
                                addProperty("cost", (o.price * o.filled).toPlainString()); addProperty("fee_amount", (o.price * o.filled * takerFee).toPlainString())
                                addProperty("time", iso(o.time))
                            })
                        }
                })
            }
            else -> notFound(call)
        }
    }

    private fun newOrder(venue: Venue, apiKey: String, account: Account, body: JsonObject): Answer {
        val m = venue.markets[body.get("market_id")?.asString] ?: return error(400, "INVALID_MARKET", "market_id is not valid")
        val side = body.get("side")?.asString.orEmpty()
        val type = body.get("type")?.asString.orEmpty()
        if (side !in setOf("buy", "sell") || type !in setOf("limit", "market")) return error(400, "INVALID_ARGUMENT", "side or type is not valid")
        val book = venue.orders.filter { it.market == m.id && it.side != side && it.status == "open" && it.type == "limit" }
        val best = (if (side == "buy") book.minByOrNull { it.price } else book.maxByOrNull { it.price })?.price
        val price = if (type == "limit") body.get("limit_price")?.asString?.toBigDecimalOrNull() ?: return error(400, "INVALID_ARGUMENT", "limit_price is not valid")
        else best ?: return error(400, "NOT_ENOUGH_LIQUIDITY", "no orders on the book")
        // A market buy gives the cost to spend, a sell (and every limit order) the quantity.
        val quantity = body.get("quantity")?.asString?.toBigDecimalOrNull()
            ?: body.get("cost")?.asString?.toBigDecimalOrNull()?.let { it.divide(price, BigDecimal(m.minQuantity).scale(), java.math.RoundingMode.DOWN) }
            ?: return error(400, "INVALID_ARGUMENT", "quantity is not valid")
        if (quantity < BigDecimal(m.minQuantity) || price < BigDecimal(m.minPrice)) return error(400, "INVALID_ARGUMENT", "quantity or price is below the minimum")
        val (spend, cost) = if (side == "buy") m.quote to price * quantity else m.base to quantity
        if ((account.available[spend] ?: BigDecimal.ZERO) < cost) return error(400, "NOT_ENOUGH_BALANCE", "not enough balance")
        val order = Order(nextId++, apiKey, m.id, side, type, price, quantity, System.currentTimeMillis())
        account.available[spend] = account.available.getValue(spend) - cost
        if (type == "limit") account.held[spend] = (account.held[spend] ?: BigDecimal.ZERO) + cost
        else {
            order.filled = quantity; order.status = "filled"
            if (side == "buy") account.add(m.base, quantity) else account.add(m.quote, price * quantity)
        }
        venue.orders += order
        return json(200, JsonObject().apply { add("data", orderJson(order)) })
    }

    private fun orderJson(o: Order) = JsonObject().apply {
        addProperty("id", o.id.toString()); addProperty("user_id", o.apiKey); addProperty("market_id", o.market)
        addProperty("type", o.type); addProperty("side", o.side); addProperty("limit_price", o.price.toPlainString())
        addProperty("quantity", o.quantity.toPlainString()); addProperty("filled_quantity", o.filled.toPlainString())
        addProperty("filled_cost", (o.price * o.filled).toPlainString()); addProperty("time_in_force", if (o.type == "limit") "gtc" else "ioc")
        addProperty("status", o.status); addProperty("time", iso(o.time))
    }

    private fun data(items: JsonElement) = json(200, JsonObject().apply { add("data", items) })

    private fun error(status: Int, code: String, message: String) =
        json(status, JsonObject().apply { addProperty("errorCode", code); addProperty("message", message) })

    companion object {
        private var nextId = 7000L

        /** A time as the API writes it, ISO 8601 in UTC to the second. */
        fun iso(millis: Long): String = Instant.ofEpochSecond(millis / 1000).toString()
    }
}
