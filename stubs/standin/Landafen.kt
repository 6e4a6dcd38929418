// Stand-in for the Landafen swap market API (api.landafen.market): its tokens, markets and their
// tickers, orders quoted from a market's price (the quote asked for, the fee taken from it, the
// market's deposit address and the quote's expiry), and for a contract market the unsigned MCASH
// transfer of the sold amount to that address, built by the MCASH node's stand-in.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import standin.StandInServer.Companion.ok

class Landafen(private val mcash: TronNode) : StandInServer.Handler {
    override val hosts = setOf("api.landafen.market")

    /** A listed token: its code (chain, then @contract) and decimals. */
    data class Token(val code: String, val symbol: String, val name: String, val decimals: Int)

    /** A market: [price] quote units per base unit, its type (SWAP or CONTRACT) and deposit address. */
    data class Market(val base: Token, val quote: Token, var price: BigDecimal, val type: String, val depositAddress: String,
                      var change24h: BigDecimal = BigDecimal.ZERO) {
        val symbol get() = "${base.symbol}_${quote.symbol}"
    }

    data class Order(val market: String, val address: String, val receiveAddress: String, val baseAmount: String,
                     val quoteAmount: String, val fee: String, val expiration: Long)

    val tokens = mutableListOf<Token>()
    val markets = mutableListOf<Market>()
    val orders = mutableListOf<Order>()
    /** The fee share taken from the bought amount; how long a quote holds, in ms. */
    var feeRate = BigDecimal("0.003")
    var quoteMillis = 30_000L

    override fun answer(call: Call): Answer {
        val path = call.path.replace(Regex("/+"), "/")
        val pair = Regex("/api/v1/swap/([^/]+)/(order|transaction_data)").find(path)
        return when {
            path == "/api/v1/swap/tokens" -> ok(JsonArray().apply { tokens.forEach { add(Gson().toJsonTree(it)) } })
            path == "/api/v2/market" -> ok(JsonArray().apply { markets.forEach { add(marketJson(it)) } })
            path == "/api/v2/ticker" -> ok(JsonArray().apply {
                markets.forEach { m ->
                    add(JsonObject().apply {
                        addProperty("pair", m.symbol); addProperty("type", m.type)
                        addProperty("lastPrice", m.price); addProperty("change24h", m.change24h)
                    })
                }
            })
            pair != null -> {
                val (base, quote) = pair.groupValues[1].split("-").let { it[0] to it.getOrElse(1) { "" } }
                val market = markets.firstOrNull { it.base.symbol == base && it.quote.symbol == quote }
                    ?: return refused("market $base-$quote is not listed")
                if (pair.groupValues[2] == "order") order(market, call.json().asJsonObject)
                else transactionData(market, call.params)
            }
            else -> notFound(call)
        }
    }

    private fun refused(message: String) = json(400, JsonObject().apply { addProperty("message", message) })

    private fun marketJson(m: Market) = JsonObject().apply {
        addProperty("symbol", m.symbol)
        add("baseToken", Gson().toJsonTree(m.base)); add("quoteToken", Gson().toJsonTree(m.quote))
        addProperty("buyStatus", true); addProperty("sellStatus", true)
    }

    /** Base units of [market]'s base token for [quoteUnits] of its quote token, and the other way. */
    private fun quoteFor(market: Market, baseUnits: BigDecimal) =
        baseUnits.movePointLeft(market.base.decimals).multiply(market.price).movePointRight(market.quote.decimals).setScale(0, RoundingMode.DOWN)

    private fun baseFor(market: Market, quoteUnits: BigDecimal) =
        quoteUnits.movePointLeft(market.quote.decimals).divide(market.price, market.base.decimals + 8, RoundingMode.UP)
            .movePointRight(market.base.decimals).setScale(0, RoundingMode.UP)

    private fun order(market: Market, body: JsonObject): Answer {
        fun str(key: String) = body.get(key)?.asString.orEmpty()
        if (str("address").isEmpty() || str("receiveAddress").isEmpty()) return refused("address is required")
        var base = str("baseAmount").toBigDecimalOrNull() ?: return refused("bad amount")
        var quote = str("quoteAmount").toBigDecimalOrNull() ?: return refused("bad amount")
        if (base.signum() > 0) quote = quoteFor(market, base) else if (quote.signum() > 0) base = baseFor(market, quote)
        else return refused("amount must be greater than 0")
        val fee = quote.multiply(feeRate).setScale(0, RoundingMode.UP)
        val order = Order(market.symbol, str("address"), str("receiveAddress"), base.toPlainString(), quote.toPlainString(),
            fee.toPlainString(), System.currentTimeMillis() + quoteMillis)
        orders.add(order)
        return ok(JsonObject().apply {
            addProperty("fee", order.fee); addProperty("received", (quote - fee).toPlainString())
            addProperty("baseAmount", order.baseAmount); addProperty("quoteAmount", order.quoteAmount)
            addProperty("adminAddress", market.depositAddress); addProperty("expiration", order.expiration)
        })
    }

    /** The last order of the address on [market], paid by an MCASH transfer of its base amount to the deposit address. */
    private fun transactionData(market: Market, params: Map<String, String>): Answer {
        val address = params["address"].orEmpty()
        val order = orders.lastOrNull { it.market == market.symbol && it.address == address } ?: return refused("no quote for $address")
        val value = JsonObject().apply {
            addProperty("owner_address", mcash.hex(address)); addProperty("to_address", mcash.hex(market.depositAddress))
            addProperty("amount", order.baseAmount.toLong())
        }
        return ok(mcash.transaction("TransferContract", value))
    }
}
