// Stand-in for the JalriTro crypto payment gateway (its API at api.payment-gateway.example, the
// client app.payment.PaymentGatewayRepository, and its payment links at api.jalritro.com, which
// the payment QR codes hold): merchants (e-mail, password, API keys; tests add them), the access
// tokens a login hands out (checked in the Authorization header), and payments. A payment is billed
// in USD; once the payer picks a coin its amount comes from the coin's kept USD rate and it waits
// for a transfer of that amount to its address, which the gateway looks for on the coin's chain
// (the TRON-style node stand-ins' transfers).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.math.RoundingMode

class PaymentGateway(private val chains: Map<String, TronNode>) : StandInServer.Handler {
    override val hosts = setOf("api.payment-gateway.example", "api.jalritro.com")

    class Merchant(val email: String, val password: String) {
        /** API key code to its name. */
        val apiKeys = LinkedHashMap<String, String>()
    }

    class Payment(
        val id: String, val merchant: String, val refCode: String, val price: BigDecimal, val currency: String,
        var address: String, val description: String, val created: Long, val expireAt: Long, val coins: List<String>
    ) {
        var coin: String? = null
        var amount: BigDecimal = BigDecimal.ZERO
        /** The chain transfer that paid it. */
        var txHash: String? = null
    }

    val merchants = mutableListOf<Merchant>()
    /** Access token to the merchant's e-mail. */
    val sessions = mutableMapOf<String, String>()
    val payments = LinkedHashMap<String, Payment>()
    /** USD price of each coin the gateway takes (its symbol). */
    val rates = mutableMapOf("MCASH" to BigDecimal("0.5"), "TRX" to BigDecimal("0.1"))
    /** Where a payment without its own address is paid, by coin. */
    val depositAddresses = mutableMapOf<String, String>()

    fun merchant(email: String, password: String) = Merchant(email, password).also { merchants += it }

    override fun answer(call: Call): Answer {
        val path = call.path
        return when {
            call.method == "POST" && path == "/v1/users/login" -> login(call.json().asJsonObject)
            call.method == "GET" && path == "/v1/merchants/api-keys" -> {
                val merchant = signedIn(call) ?: return unauthorized()
                StandInServer.ok(JsonArray().apply {
                    merchant.apiKeys.forEach { (code, name) -> add(JsonObject().apply { addProperty("code", code); addProperty("name", name) }) }
                })
            }
            call.method == "POST" && path == "/v1/merchants/payment-url" -> create(call)
            call.method == "POST" && path == "/v1/orders/confirm-payment" -> confirm(call.json().asJsonObject)
            call.method == "GET" && path.startsWith("/v1/payments/") -> {
                val payment = payments[path.removePrefix("/v1/payments/")] ?: return error(404, "Payment not found")
                StandInServer.ok(paymentJson(payment))
            }
            else -> notFound(call)
        }
    }

    private fun login(body: JsonObject): Answer {
        val merchant = merchants.firstOrNull { it.email == body.get("email")?.asString && it.password == body.get("password")?.asString }
            ?: return error(400, "Wrong e-mail or password")
        val token = "jt-" + Integer.toHexString(merchant.email.hashCode()) + "-" + (sessions.size + 1)
        sessions[token] = merchant.email
        return StandInServer.ok(JsonObject().apply { addProperty("accessToken", token) })
    }

    private fun signedIn(call: Call): Merchant? {
        val token = call.headers.entries.firstOrNull { it.key.equals("Authorization", true) }?.value ?: return null
        return merchants.firstOrNull { it.email == sessions[token] }
    }

    /** A payment from one of the merchant's API keys; answers the link its QR code holds. */
    private fun create(call: Call): Answer {
        val body = call.json().asJsonObject
        val key = body.get("apiKey")?.asString
        val merchant = merchants.firstOrNull { key != null && key in it.apiKeys } ?: return error(400, "Unknown API key")
        val amount = body.get("amount")?.asString?.toBigDecimalOrNull() ?: return error(400, "Amount is required")
        val coin = body.get("currency2")?.asString
        if (coin != null && coin !in rates) return error(400, "$coin is not accepted")
        val payment = payment(merchant.email, body.get("refCode")?.asString.orEmpty(), amount, body.get("address")?.asString.orEmpty(),
            listOfNotNull(body.get("productName")?.asString, body.get("description")?.asString).joinToString(" - "), coin)
        return StandInServer.ok(JsonObject().apply { addProperty("url", link(payment)) })
    }

    /** Adds a payment of [price] USD; [coin] null takes any coin the gateway takes. */
    fun payment(merchant: String, refCode: String, price: BigDecimal, address: String = "", description: String = "", coin: String? = null): Payment {
        val now = System.currentTimeMillis()
        val id = "P" + (1000 + payments.size)
        return Payment(id, merchant, refCode, price, "USD", address, description, now, now + 3_600_000,
            coin?.let { listOf(it) } ?: rates.keys.filter { it in chains }).also { payments[id] = it }
    }

    fun link(payment: Payment) = "https://api.jalritro.com/v1/payments/${payment.id}"

    /** The payer picks the coin: the amount in it follows from its USD rate. */
    private fun confirm(body: JsonObject): Answer {
        val payment = payments[body.get("paymentId")?.asString] ?: return error(404, "Payment not found")
        val coin = body.get("coinSymbol")?.asString
        if (coin == null || coin !in payment.coins) return error(400, "$coin is not accepted for this payment")
        if (status(payment) == "COMPLETED") return error(400, "Payment is already paid")
        val node = chains.getValue(coin)
        payment.coin = coin
        payment.amount = payment.price.divide(rates.getValue(coin), node.decimals, RoundingMode.UP).stripTrailingZeros()
        if (payment.address.isEmpty()) payment.address = depositAddresses[coin].orEmpty()
        return StandInServer.ok(paymentJson(payment))
    }

    /** COMPLETED once the coin's chain holds a transfer of the amount to the address since the payment was made. */
    fun status(payment: Payment): String {
        val coin = payment.coin ?: return if (System.currentTimeMillis() > payment.expireAt) "FAILED" else "CREATED"
        if (payment.txHash == null && payment.address.isNotEmpty()) {
            val node = chains.getValue(coin)
            val units = payment.amount.movePointRight(node.decimals).toLong()
            val taken = payments.values.mapNotNull { it.txHash }.toSet()
            payment.txHash = node.transfers.firstOrNull {
                it.token == null && it.to == node.hex(payment.address) && it.amount >= units && it.hash !in taken
            }?.hash
        }
        return when {
            payment.txHash != null -> "COMPLETED"
            System.currentTimeMillis() > payment.expireAt -> "FAILED"
            else -> "PENDING"
        }
    }

    private fun paymentJson(p: Payment) = JsonObject().apply {
        addProperty("paymentId", p.id)
        addProperty("status", status(p))
        addProperty("expireAt", p.expireAt)
        addProperty("amount", p.amount.toPlainString())
        add("billInfo", JsonObject().apply {
            addProperty("currency", p.currency)
            addProperty("amount", p.price)
            addProperty("description", p.description)
        })
        add("supportedCoins", JsonArray().apply {
            (p.coin?.let { listOf(it) } ?: p.coins).forEach { symbol ->
                add(JsonObject().apply { addProperty("prefix", prefixes[symbol]); addProperty("symbol", symbol) })
            }
        })
        val coin = p.coin
        if (coin != null) add("transferInfo", JsonObject().apply {
            addProperty("address", p.address)
            addProperty("qrcodeValue", if (p.address.isEmpty()) "" else "${prefixes[coin]}:${p.address}?amount=${p.amount.toPlainString()}")
        })
    }

    private val prefixes = mapOf("MCASH" to "mcashchain", "TRX" to "tron")

    private fun unauthorized() = error(401, "Unauthorized")

    private fun error(status: Int, message: String) = json(status, JsonObject().apply {
        addProperty("status", status)
        addProperty("message", message)
    })
}
