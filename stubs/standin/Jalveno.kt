// Stand-in for Jalveno's instant exchange JSON-RPC API (api.jalveno.com): the currencies, an
// exchange's estimate (rate from the currencies' USD prices, less the service fee and the network
// fee), the minimum amount of a pair, exchanges created with a deposit address (refused under the
// minimum) and a payout address's exchanges page by page, newest first. It reads the request body
// as sent; the api-key and sign headers are not checked (the app's key and secret stay hidden).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json

class Jalveno : StandInServer.Handler {
    override val hosts = setOf("api.jalveno.com")

    /** A currency by its ticker ([name], lower case), its USD price and the extra ID it needs, if any. */
    data class Currency(val name: String, val fullName: String, val usd: BigDecimal, val extraIdName: String? = null,
                        val enabled: Boolean = true)

    data class Exchange(
        val id: String, val createdAt: Long, val from: String, val to: String, val amountFrom: BigDecimal,
        val amountTo: BigDecimal, val payinAddress: String, val payoutAddress: String, val payoutExtraId: String?,
        var status: String = "new"
    )

    val currencies = mutableListOf<Currency>()
    val exchanges = mutableListOf<Exchange>()
    /** The smallest exchange, in USD; the service's share of the amount bought; the payout network fee, in USD. */
    var minUsd = BigDecimal("20")
    var feeRate = BigDecimal("0.005")
    var networkFeeUsd = BigDecimal("1")

    override fun answer(call: Call): Answer {
        val body = call.json().asJsonObject
        val id = body.get("id") ?: JsonObject()
        val params = body.getAsJsonObject("params") ?: JsonObject()
        fun str(key: String) = params.get(key)?.asString.orEmpty()
        fun currency(key: String) = currencies.firstOrNull { it.name.equals(str(key), true) && it.enabled }
        val result: JsonElement = when (body.get("method")?.asString) {
            "getCurrenciesFull" -> JsonArray().apply { currencies.forEach { add(currencyJson(it)) } }
            "getMinAmount" -> {
                val from = currency("from") ?: return error(id, "unknown currency ${str("from")}")
                currency("to") ?: return error(id, "unknown currency ${str("to")}")
                com.google.gson.JsonPrimitive(minimum(from).toPlainString())
            }
            "estimateExchange" -> {
                val from = currency("from") ?: return error(id, "unknown currency ${str("from")}")
                val to = currency("to") ?: return error(id, "unknown currency ${str("to")}")
                val amount = str("amount").toBigDecimalOrNull() ?: return error(id, "invalid amount")
                val q = quote(from, to, amount)
                JsonObject().apply {
                    addProperty("estimatedAmount", q.third); addProperty("rate", rate(from, to))
                    addProperty("fee", q.second); addProperty("networkFee", fee(to))
                    add("arrival", JsonArray().apply { add(5); add(30) })
                }
            }
            "createTransaction" -> {
                val from = currency("from") ?: return error(id, "unknown currency ${str("from")}")
                val to = currency("to") ?: return error(id, "unknown currency ${str("to")}")
                val amount = str("amount").toBigDecimalOrNull() ?: return error(id, "invalid amount")
                if (amount < minimum(from)) return error(id, "amount is less than the minimum ${minimum(from).toPlainString()}")
                if (str("address").isEmpty()) return error(id, "address is required")
                if (to.extraIdName != null && str("extraId").isEmpty()) return error(id, "${to.extraIdName} is required")
                val exchange = Exchange(
                    "jv" + "%010x".format(exchanges.size + 0x3a91c), System.currentTimeMillis() / 1000, from.name, to.name,
                    amount, quote(from, to, amount).third, "jalveno-deposit-${from.name}-${exchanges.size + 1}", str("address"),
                    params.get("extraId")?.asString
                )
                exchanges.add(exchange)
                exchangeJson(exchange)
            }
            "getTransactions" -> {
                val offset = params.get("offset")?.asInt ?: 0
                val limit = params.get("limit")?.asInt ?: 10
                JsonArray().apply {
                    exchanges.filter { it.to.equals(str("currencyTo"), true) && it.payoutAddress == str("payoutAddress") }
                        .sortedByDescending { it.createdAt }.drop(offset).take(limit).forEach { add(exchangeJson(it)) }
                }
            }
            else -> return error(id, "method not found", -32601)
        }
        return json(200, JsonObject().apply { addProperty("jsonrpc", "2.0"); add("id", id); add("result", result) })
    }

    private fun error(id: JsonElement, message: String, code: Int = -32600) = json(200, JsonObject().apply {
        addProperty("jsonrpc", "2.0"); add("id", id)
        add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
    })

    private fun minimum(from: Currency) = minUsd.divide(from.usd, 8, RoundingMode.UP).stripTrailingZeros()

    private fun rate(from: Currency, to: Currency) = from.usd.divide(to.usd, 8, RoundingMode.DOWN).stripTrailingZeros()

    private fun fee(to: Currency) = networkFeeUsd.divide(to.usd, 8, RoundingMode.UP).stripTrailingZeros()

    /** The amount bought before fees, the service fee, and what arrives after both fees. */
    private fun quote(from: Currency, to: Currency, amount: BigDecimal): Triple<BigDecimal, BigDecimal, BigDecimal> {
        val gross = amount.multiply(rate(from, to)).setScale(8, RoundingMode.DOWN)
        val fee = gross.multiply(feeRate).setScale(8, RoundingMode.UP)
        return Triple(gross, fee.stripTrailingZeros(), (gross - fee - fee(to)).max(BigDecimal.ZERO).stripTrailingZeros())
    }

    private fun currencyJson(c: Currency) = JsonObject().apply {
        addProperty("name", c.name); addProperty("fullName", c.fullName); addProperty("image", "")
        addProperty("enabled", c.enabled); addProperty("enabledFrom", c.enabled); addProperty("enabledTo", c.enabled)
        c.extraIdName?.let { addProperty("extraIdName", it) }
    }

    private fun exchangeJson(e: Exchange) = JsonObject().apply {
        addProperty("id", e.id); addProperty("createdAt", e.createdAt.toString()); addProperty("status", e.status)
        addProperty("currencyFrom", e.from); addProperty("currencyTo", e.to)
        addProperty("payinAddress", e.payinAddress); addProperty("payoutAddress", e.payoutAddress)
        e.payoutExtraId?.let { addProperty("payoutExtraId", it) }
        addProperty("amountExpectedFrom", e.amountFrom.toPlainString()); addProperty("amountExpectedTo", e.amountTo.toPlainString())
    }
}
