// Stand-in for the Binance Bridge API (api.binance.org/bridge/api): the bridged tokens and their
// networks, prices between tokens, each wallet's 24 h quota, and swap orders. A created order waits
// for its deposit at an address made from its id; the quota used is the sum of the wallet's orders
// of that token in the last 24 h; the history lists a wallet's orders of a token, newest first, paged.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class BinanceBridge : StandInServer.Handler {
    override val hosts = setOf("api.binance.org")

    class Network(val name: String, val symbol: String, val addressRegex: String = "^(0x)[0-9A-Fa-f]{40}$",
                  val labelName: String = "", val labelRegex: String = "")

    class Token(val symbol: String, val name: String, val minAmount: BigDecimal, val maxAmount: BigDecimal,
                val dailyLimit: BigDecimal, val networks: List<Network>, var enabled: Boolean = true,
                val gasExchange: Boolean = true)

    class Order(val id: String, val symbol: String, val amount: BigDecimal, val toAmount: BigDecimal,
                val fromNetwork: String, val toNetwork: String, val toAddress: String, val walletAddress: String,
                val createdAt: Long, var status: String = "WaitingForDeposit")

    /** The bridged tokens, in the order the API lists them. */
    val tokens = mutableListOf(
        Token("USDT", "Tether USD", BigDecimal("10"), BigDecimal("100000"), BigDecimal("500000"),
            listOf(Network("ETH", "USDT"), Network("BSC", "USDT"))),
        Token("BNB", "BNB", BigDecimal("0.05"), BigDecimal("1000"), BigDecimal("5000"),
            listOf(Network("BSC", "BNB"), Network("ETH", "BNB")), gasExchange = false)
    )

    /** Dollar prices; a rate is one price over the other. */
    val prices = mutableMapOf("USDT" to BigDecimal("1"), "BNB" to BigDecimal("300"))

    val orders = mutableListOf<Order>()

    private val dates = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun ok(data: Any?) = json(200, JsonObject().apply {
        addProperty("code", 20000)
        addProperty("message", "success")
        when (data) {
            is JsonObject -> add("data", data)
            is Number -> addProperty("data", data)
        }
    })

    private fun failed(message: String) = json(200, JsonObject().apply {
        addProperty("code", 40000)
        addProperty("message", message)
    })

    private fun used(symbol: String, wallet: String): BigDecimal {
        val since = System.currentTimeMillis() - 24 * 3600_000L
        return orders.filter { it.symbol == symbol && it.walletAddress.equals(wallet, true) && it.createdAt >= since }
            .fold(BigDecimal.ZERO) { sum, o -> sum + o.amount }
    }

    private fun orderJson(o: Order) = JsonObject().apply {
        addProperty("id", o.id)
        addProperty("status", o.status)
        addProperty("createTime", dates.format(Date(o.createdAt)))
        addProperty("depositTimeout", dates.format(Date(o.createdAt + 30 * 60_000L)))
        addProperty("symbol", o.symbol)
        addProperty("amount", o.amount.toPlainString())
        addProperty("toAmount", o.toAmount.toPlainString())
        addProperty("fromNetwork", o.fromNetwork)
        addProperty("toNetwork", o.toNetwork)
        addProperty("toAddress", o.toAddress)
        // The deposit address is the order id zero-padded behind 0x, not an address the real
        // bridge would assign, and the two transaction ids always stay empty.
        addProperty("depositAddress", "0x" + o.id.padStart(40, '0'))
        addProperty("depositTxId", "")
        addProperty("swapTxId", "")
    }

    override fun answer(call: Call): Answer {
        val path = call.path.removePrefix("/bridge/api")
        val p = call.params
        return when {
            path == "/v2/tokens" -> ok(JsonObject().apply {
                add("tokens", JsonArray().apply {
                    tokens.forEach { t ->
                        add(JsonObject().apply {
                            addProperty("name", t.name)
                            addProperty("symbol", t.symbol)
                            addProperty("icon", "")
                            addProperty("minAmount", t.minAmount.toPlainString())
                            addProperty("maxAmount", t.maxAmount.toPlainString())
                            addProperty("bscGasExchangeEnabled", t.gasExchange)
                            addProperty("enabled", t.enabled)
                        })
                    }
                })
            })
            path.startsWith("/v2/tokens/") && path.endsWith("/networks") -> {
                val token = tokens.firstOrNull { it.symbol == path.split('/')[3] } ?: return failed("Unknown symbol")
                ok(JsonObject().apply {
                    add("networks", JsonArray().apply {
                        token.networks.forEach { n ->
                            add(JsonObject().apply {
                                addProperty("name", n.name)
                                addProperty("symbol", n.symbol)
                                addProperty("supportLabel", n.labelName.isNotEmpty())
                                addProperty("labelName", n.labelName)
                                addProperty("labelRegex", n.labelRegex)
                                addProperty("addressRegex", n.addressRegex)
                                addProperty("depositEnabled", true)
                                addProperty("withdrawEnabled", true)
                            })
                        }
                    })
                })
            }
            path == "/v2/price" -> {
                val base = prices[p["base"]] ?: return failed("Unknown base")
                val quote = prices[p["quote"]] ?: return failed("Unknown quote")
                ok(base.divide(quote, 8, java.math.RoundingMode.HALF_UP).toDouble())
            }
            path == "/v1/swaps/quota/24hour" -> {
                val token = tokens.firstOrNull { it.symbol == p["symbol"] } ?: return failed("Unknown symbol")
                val wallet = p["walletAddress"].orEmpty()
                if (wallet.isEmpty()) return failed("Invalid walletAddress")
                ok(JsonObject().apply {
                    addProperty("total", token.dailyLimit.toPlainString())
                    addProperty("used", used(token.symbol, wallet).toPlainString())
                })
            }
            path == "/v2/swaps" && call.method == "POST" -> {
                val body = call.json().asJsonObject
                val symbol = body.get("symbol").asString
                val token = tokens.firstOrNull { it.symbol == symbol } ?: return failed("Unknown symbol")
                val amount = body.get("amount").asBigDecimal
                val wallet = body.get("walletAddress")?.asString.orEmpty()
                val network = token.networks.firstOrNull { it.name == body.get("walletNetwork")?.asString }
                if (network == null || !Regex(network.addressRegex).matches(wallet)) return failed("Invalid walletAddress")
                if (amount < token.minAmount || amount > token.maxAmount) return failed("Invalid amount")
                if (used(symbol, wallet) + amount > token.dailyLimit) return failed("Exceeds the 24 hour quota")
                val order = Order((orders.size + 1).toString(), symbol, amount, body.get("toAmount").asBigDecimal,
                    body.get("fromNetwork").asString, body.get("toNetwork").asString, body.get("toAddress").asString,
                    wallet, System.currentTimeMillis())
                orders.add(order)
                ok(orderJson(order))
            }
            path == "/v2/swaps" -> {
                val mine = orders.filter { it.symbol == p["symbol"] && it.walletAddress.equals(p["walletAddress"], true) }
                    .sortedByDescending { it.createdAt }
                val offset = p["offset"]?.toIntOrNull() ?: 0
                val limit = p["limit"]?.toIntOrNull() ?: 20
                ok(JsonObject().apply {
                    add("swaps", JsonArray().apply { mine.drop(offset).take(limit).forEach { add(orderJson(it)) } })
                })
            }
            else -> notFound(call)
        }
    }
}
