// Stand-in for SWFT's cross-chain swap service (swap.swftcoin.com): the coin list, a pair's limits
// and rate (computed from the coins' USD prices), orders created per device with a deposit address,
// each order's state, and a device's orders page by page. Answers carry SWFT's resCode (800 = done).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class Swft : StandInServer.Handler {
    override val hosts = setOf("swap.swftcoin.com")

    /** A listed coin: its chain, contract, the coins it cannot be swapped with, and its USD price. */
    data class Coin(
        val code: String, val network: String, val fullName: String, val usd: BigDecimal,
        val contract: String = "", val noSupport: String = ""
    )

    data class Order(
        val id: String, val device: String, val from: String, val to: String, val fromAmount: BigDecimal,
        val toAmount: String, val fee: BigDecimal, val destination: String, val refund: String,
        val platformAddress: String, val begin: LocalDateTime, var state: String = "wait_deposits"
    )

    val coins = mutableListOf<Coin>()
    val orders = mutableListOf<Order>()

    /** Smallest and largest deposit, in USD; the service's fee share of the deposit. */
    var minUsd = BigDecimal("10")
    var maxUsd = BigDecimal("100000")
    var feeRate = BigDecimal("0.002")

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    override fun answer(call: Call): Answer {
        val body = call.json().asJsonObject
        fun str(key: String) = body.get(key)?.asString.orEmpty()
        return when (call.path.replace(Regex("/+"), "/")) {
            "/api/v1/queryCoinList" -> done(JsonArray().apply { coins.forEach { add(coinJson(it)) } })
            "/api/v1/getBaseInfo" -> {
                val (from, to) = pair(str("depositCoinCode"), str("receiveCoinCode")) ?: return refused(1001, "pair not supported")
                done(JsonObject().apply {
                    addProperty("depositMin", limit(minUsd, from).toPlainString())
                    addProperty("depositMax", limit(maxUsd, from).toPlainString())
                    addProperty("instantRate", rate(from, to).toPlainString())
                    addProperty("receiveCoinFee", limit(BigDecimal.ONE, to).toPlainString())
                })
            }
            "/api/v2/accountExchange" -> {
                val (from, to) = pair(str("depositCoinCode"), str("receiveCoinCode")) ?: return refused(1001, "pair not supported")
                val amount = str("depositCoinAmt").toBigDecimalOrNull() ?: return refused(1002, "bad amount")
                if (amount < limit(minUsd, from) || amount > limit(maxUsd, from)) return refused(1003, "amount out of range")
                if (str("destinationAddr").isEmpty() || str("equipmentNo").isEmpty()) return refused(1004, "missing address or device")
                // The order starts in wait_deposits and nothing here ever changes its state,
                // because no deposit is watched. SWFT's own orders move on once the deposit
                // arrives. The receive amount is stored as the client sent it rather than computed
                // from the rate.
                val order = Order(
                    "swft-${orders.size + 1}", str("equipmentNo"), from.code, to.code, amount, str("receiveCoinAmt"),
                    amount.multiply(feeRate).setScale(8, RoundingMode.DOWN).stripTrailingZeros(),
                    str("destinationAddr"), str("refundAddr"), "0x" + "%040x".format(orders.size + 0x5f7a1),
                    LocalDateTime.now(ZoneOffset.ofHours(8))
                )
                orders.add(order)
                done(JsonObject().apply {
                    addProperty("orderId", order.id)
                    addProperty("platformAddr", order.platformAddress)
                    addProperty("depositCoinFeeAmt", order.fee.toPlainString())
                    addProperty("orderState", order.state)
                })
            }
            "/api/v2/queryOrderState" -> {
                val order = orders.firstOrNull { it.id == str("orderId") && it.device == str("equipmentNo") }
                    ?: return refused(1005, "no such order")
                done(JsonObject().apply {
                    addProperty("platformAddr", order.platformAddress)
                    addProperty("destinationAddr", order.destination)
                    // The refund transaction id is always empty here.
                    addProperty("refundDepositTxid", "")
                    addProperty("orderState", order.state)
                })
            }
            "/api/v2/queryAllTrade" -> {
                val size = body.get("pageSize")?.asInt ?: 10
                val page = body.get("pageNo")?.asInt ?: 1
                val mine = orders.filter { it.device == str("equipmentNo") }.reversed()
                done(JsonObject().apply {
                    add("pageContent", JsonArray().apply {
                        mine.drop((page - 1) * size).take(size).forEach { add(orderJson(it)) }
                    })
                })
            }
            else -> notFound(call)
        }
    }

    /** Both coins listed, not the same, and neither excluding the other. */
    private fun pair(from: String, to: String): Pair<Coin, Coin>? {
        val a = coins.firstOrNull { it.code == from } ?: return null
        val b = coins.firstOrNull { it.code == to } ?: return null
        if (a == b || to in a.noSupport.split(",") || from in b.noSupport.split(",")) return null
        return a to b
    }

    private fun limit(usd: BigDecimal, coin: Coin) = usd.divide(coin.usd, 8, RoundingMode.UP).stripTrailingZeros()

    private fun rate(from: Coin, to: Coin) = from.usd.divide(to.usd, 8, RoundingMode.DOWN).stripTrailingZeros()

    private fun coinJson(coin: Coin) = JsonObject().apply {
        addProperty("coinCode", coin.code)
        addProperty("coinAllCode", coin.fullName)
        addProperty("mainNetwork", coin.network)
        addProperty("contact", coin.contract)
        addProperty("noSupportCoin", coin.noSupport)
        addProperty("coinImageUrl", "")
    }

    private fun orderJson(order: Order) = JsonObject().apply {
        addProperty("orderId", order.id)
        addProperty("beginDate", order.begin.format(dateFormat))
        addProperty("tradeState", order.state)
        addProperty("fromCoinCode", order.from)
        addProperty("fromCoinAmt", order.fromAmount.toPlainString())
        addProperty("toCoinCode", order.to)
        addProperty("toCoinAmt", order.toAmount)
        addProperty("feeCoinAmt", order.fee.toPlainString())
        addProperty("destinationAddr", order.destination)
        addProperty("refundAddr", order.refund)
    }

    private fun done(data: JsonElement) = json(200, JsonObject().apply {
        addProperty("resCode", 800)
        add("data", data)
    })

    private fun refused(code: Int, message: String) = json(200, JsonObject().apply {
        addProperty("resCode", code)
        addProperty("resMsg", message)
    })
}
