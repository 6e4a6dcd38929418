// Stand-in for the Vinex exchange REST API (api.vinex.network/api/): the server time (in seconds), the token
// list and a token's mark price in BTC, the user fee, the balances of an API key's account (free,
// locked, and the lending account's loanAvailableBalance), and the lending market: its markets,
// ticker, order book, the account's lending orders, placing and cancelling a borrow (type 10) or
// lend (type 11) order, and transfers between the exchange wallet and the lending account
// (type 3 wallet to lending, 4 lending to wallet). Signed requests must carry the `api-key` of a
// known account and a `signature` header, the HMAC-SHA256 (hex) under the account's secret of the
// form fields' values in the order of their names, joined by "_".
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class VinexExchange : StandInServer.Handler {
    override val hosts = setOf("api.vinex.network")

    class Balance(var free: BigDecimal = BigDecimal.ZERO, var locked: BigDecimal = BigDecimal.ZERO, var loan: BigDecimal = BigDecimal.ZERO)

    class Account(val secret: String) {
        /** Balances by asset symbol. */
        val balances = mutableMapOf<String, Balance>()
        fun balance(asset: String) = balances.getOrPut(asset.uppercase()) { Balance() }
    }

    /** A lending order: [reserved] of [reservedAsset] is held in the lending account while it is open. */
    class LoanOrder(
        val id: Int, val apiKey: String, val symbol: String, val type: Int, val amount: BigDecimal,
        val interest: BigDecimal, val term: Int, val reservedAsset: String, val reserved: BigDecimal,
        var status: Int = 10, val createdAt: Long = System.currentTimeMillis() / 1000
    )

    /** A lending market "LOAN_COLLATERAL": the collateral rate in percent, last interest and its 24 h change. */
    class LendingMarket(val symbol: String, val collateralRate: Int, var lastInterest: BigDecimal, var change24h: BigDecimal = BigDecimal.ZERO)

    /** Accounts by API key. */
    val accounts = mutableMapOf<String, Account>()
    /** Tokens: symbol to (id, name, mark price in BTC). */
    val tokens = mutableMapOf(
        "BTC" to Triple(1, "Bitcoin", BigDecimal.ONE),
        "ETH" to Triple(2, "Ethereum", BigDecimal("0.05")),
        "USDT" to Triple(3, "Tether", BigDecimal("0.00002"))
    )
    val lendingMarkets = mutableListOf(LendingMarket("ETH_BTC", 150, BigDecimal("12")))
    val loanOrders = mutableListOf<LoanOrder>()
    var takerFee = BigDecimal("0.002")
    private var nextId = 1

    fun addAccount(apiKey: String, secret: String) = Account(secret).also { accounts[apiKey] = it }

    override fun answer(call: Call): Answer {
        val q = call.params
        return when (call.path.removePrefix("/api")) {
            "/v1/time" -> json(200, JsonObject().apply { addProperty("time", System.currentTimeMillis() / 1000) })
            "/token/list-all-token" -> json(200, JsonObject().apply {
                addProperty("status", 200)
                add("tokens", JsonArray().apply { tokens.forEach { (s, t) -> add(token(s, t.first, t.second)) } })
            })
            "/token/get-token" -> tokens[q["symbol"].orEmpty().uppercase()]
                ?.let { ok(token(q["symbol"]!!.uppercase(), it.first, it.second).apply { addProperty("markPriceBtc", it.third) }) }
                ?: fail(404, "Token not found")
            "/fee/user-fee" -> ok(JsonObject().apply { addProperty("takerFee", takerFee) })
            "/v2/lending/markets" -> ok(JsonArray().apply { lendingMarkets.forEach { add(market(it)) } })
            "/v2/lending/get-ticker" -> lendingMarkets.firstOrNull { it.symbol == q["symbol"] }
                ?.let { ok(market(it)) } ?: fail(404, "Market not found")
            "/v2/lending/get-order-book" -> ok(JsonArray().apply {
                loanOrders.filter { it.symbol == q["symbol"] && it.status == 10 }.forEach { add(order(it)) }
            })
            "/v2/balances" -> signed(call) { key, account ->
                ok(JsonArray().apply {
                    account.balances.filterKeys { q["symbol"] == null || it == q["symbol"]!!.uppercase() }.forEach { (asset, b) ->
                        add(JsonObject().apply {
                            addProperty("asset", asset)
                            addProperty("free", b.free.toPlainString())
                            addProperty("locked", b.locked.toPlainString())
                            addProperty("loanAvailableBalance", b.loan.toPlainString())
                        })
                    }
                })
            }
            "/v2/lending/get-my-orders" -> signed(call) { key, _ ->
                ok(JsonArray().apply {
                    loanOrders.filter {
                        it.apiKey == key && it.symbol == q["symbol"] && (q["status"] == null || it.status.toString() == q["status"])
                    }.forEach { add(order(it)) }
                })
            }
            "/v2/lending/place-order" -> signed(call) { key, account -> placeLoanOrder(key, account, form(call)) }
            "/v2/lending/cancel-order" -> signed(call) { key, account ->
                val f = form(call)
                val order = loanOrders.firstOrNull { it.apiKey == key && it.id.toString() == f["id"] && it.symbol == f["symbol"] && it.status == 10 }
                    ?: return@signed fail(404, "Order not found")
                order.status = 2
                account.balance(order.reservedAsset).loan += order.reserved
                ok(order(order))
            }
            "/v2/lending/transfer-balance" -> signed(call) { _, account ->
                val f = form(call)
                val amount = f["amount"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: return@signed fail(400, "Invalid amount")
                val b = account.balance(f["symbol"].orEmpty())
                when (f["type"]) {
                    "3" -> if (b.free < amount) fail(400, "Insufficient balance") else {
                        b.free -= amount; b.loan += amount; ok("Transferred ${amount.toPlainString()} ${f["symbol"]} to the lending account")
                    }
                    "4" -> if (b.loan < amount) fail(400, "Insufficient balance") else {
                        b.loan -= amount; b.free += amount; ok("Transferred ${amount.toPlainString()} ${f["symbol"]} to the exchange wallet")
                    }
                    else -> fail(400, "Invalid type")
                }
            }
            else -> notFound(call)
        }
    }

    /**
     * A lend order holds its amount of the loan token; a borrow order holds the collateral: the
     * amount at the tokens' BTC price ratio, times the market's collateral rate.
     */
    private fun placeLoanOrder(key: String, account: Account, f: Map<String, String>): Answer {
        val market = lendingMarkets.firstOrNull { it.symbol == f["symbol"] } ?: return fail(404, "Market not found")
        val amount = f["amount"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: return fail(400, "Invalid amount")
        val interest = f["interest"]?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: return fail(400, "Invalid interest")
        val term = f["term"]?.toIntOrNull()?.takeIf { it > 0 } ?: return fail(400, "Invalid term")
        val type = f["type"]?.toIntOrNull()?.takeIf { it == 10 || it == 11 } ?: return fail(400, "Invalid type")
        val (loan, collateral) = market.symbol.split("_")
        val (asset, reserved) = if (type == 11) loan to amount else {
            val ratio = tokens[loan]!!.third.divide(tokens[collateral]!!.third, 18, RoundingMode.HALF_UP)
            collateral to (amount * ratio * BigDecimal(market.collateralRate)).divide(BigDecimal(100), 8, RoundingMode.UP).stripTrailingZeros()
        }
        val b = account.balance(asset)
        if (b.loan < reserved) return fail(400, "Insufficient $asset in the lending account")
        b.loan -= reserved
        val order = LoanOrder(nextId++, key, market.symbol, type, amount, interest, term, asset, reserved)
        loanOrders.add(order)
        return ok(order(order))
    }

    /** Runs [then] for the account of the request's api-key when its signature matches. */
    private fun signed(call: Call, then: (String, Account) -> Answer): Answer {
        val key = call.headers.entries.firstOrNull { it.key.equals("api-key", true) }?.value
        val account = key?.let { accounts[it] } ?: return fail(401, "Invalid api key")
        if (call.method == "POST") {
            val signature = call.headers.entries.firstOrNull { it.key.equals("signature", true) }?.value
                ?: return fail(401, "Missing signature")
            val text = form(call).toSortedMap().values.joinToString("_")
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(account.secret.toByteArray(), "HmacSHA256")) }
            val expected = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
            if (!signature.equals(expected, true)) return fail(401, "Invalid signature")
        }
        return then(key, account)
    }

    private fun form(call: Call): Map<String, String> = call.body.split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun token(symbol: String, id: Int, name: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("symbol", symbol)
        addProperty("name", name)
    }

    private fun market(m: LendingMarket) = JsonObject().apply {
        addProperty("symbol", m.symbol)
        addProperty("collateralRate", m.collateralRate)
        addProperty("lastInterest", m.lastInterest)
        addProperty("change24h", m.change24h)
    }

    private fun order(o: LoanOrder) = JsonObject().apply {
        addProperty("id", o.id)
        addProperty("symbol", o.symbol)
        addProperty("type", o.type)
        addProperty("amount", o.amount)
        addProperty("interest", o.interest)
        addProperty("term", o.term)
        addProperty("status", o.status)
        addProperty("createdAt", o.createdAt)
    }

    private fun ok(data: Any) = json(200, JsonObject().apply {
        addProperty("status", 200)
        when (data) {
            is String -> addProperty("data", data)
            is com.google.gson.JsonElement -> add("data", data)
        }
    })

    private fun fail(status: Int, message: String) = json(200, JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
        addProperty("data", message)
    })
}
