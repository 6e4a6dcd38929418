// Stand-in for the DrareRa fiat on-ramp's API (api.drarera.example, the client drarera.DrareRaService):
// sign-in by a code sent to an e-mail address (the codes "sent" are kept here, as an inbox a test
// reads), the session token (csrfToken) it hands out, checked in the X-CSRF-TOKEN header, and the
// token's refresh, which replaces it. Behind the session: each customer's profile (by e-mail), the
// countries it serves, the crypto currencies it sells with their prices (kept per fiat currency), quotes
// computed from those prices and its fee rules, each customer's saved cards, and the transactions
// created with them, kept as the customer's history. An error carries its message at the top and
// under "error", where the app's two readers of error bodies look.
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.math.RoundingMode

class DrareRa : StandInServer.Handler {
    override val hosts = setOf("api.drarera.example")

    /** The last code sent to each e-mail address. */
    val codes = mutableMapOf<String, String>()
    /** The live session tokens, and whose they are. */
    val sessions = mutableMapOf<String, String>()

    /** A crypto currency on sale: its code, name, precision, address rules and price per fiat code. */
    data class Coin(
        val code: String, val name: String, val precision: Int, val addressRegex: String,
        val prices: MutableMap<String, BigDecimal>, val tagRegex: String? = null
    )
    /** A saved card; a card asking for 3-D Secure leaves its transactions waiting for authorization. */
    data class Card(val id: String, val brand: String, val lastDigits: String, val threeDSecure: Boolean = false)

    /** The fiat currencies, by code, with the ids the service gives them. */
    val fiats = mapOf(
        "eur" to "71435a8d-211c-4664-a59e-2a5361a6c5a7",
        "gbp" to "6f424585-8936-4eb1-b01e-443fb306d1f5",
        "usd" to "edd81f1f-f735-4692-b410-6def107f17d2"
    )
    val coins = mutableListOf(
        Coin("btc", "Bitcoin", 5, "^(bc1|[13])[a-zA-HJ-NP-Z0-9]{25,39}$",
            mutableMapOf("usd" to BigDecimal("40000"), "eur" to BigDecimal("36000"), "gbp" to BigDecimal("31000"))),
        Coin("eth", "Ethereum", 4, "^0x[a-fA-F0-9]{40}$",
            mutableMapOf("usd" to BigDecimal("2500"), "eur" to BigDecimal("2250"), "gbp" to BigDecimal("1950"))),
        Coin("xrp", "XRP", 2, "^r[1-9A-HJ-NP-Za-km-z]{24,34}$",
            mutableMapOf("usd" to BigDecimal("0.5"), "eur" to BigDecimal("0.45"), "gbp" to BigDecimal("0.39")), "^[0-9]{1,10}$")
    )
    /** Each customer's profile fields, by e-mail. */
    val profiles = mutableMapOf<String, JsonObject>()
    /** Each customer's saved cards, by e-mail. */
    val cards = mutableMapOf<String, MutableList<Card>>()
    /** Each customer's transactions, newest last, by e-mail. */
    val transactions = mutableMapOf<String, MutableList<JsonObject>>()

    /** The fee is 4.5 % of the amount, at least 3.99; the network fee a fixed 1.50; 20 is the least amount. */
    private val minimum = BigDecimal(20)

    override fun answer(call: Call): Answer {
        if (call.path.startsWith("/v3/login/") || call.path == "/v3/refresh-token") return login(call)
        val email = sessions[call.headers.entries.firstOrNull { it.key.equals("X-CSRF-TOKEN", true) }?.value]
            ?: return error(401, "Session expired")
        val parts = call.path.removePrefix("/v3/").split('/')
        return when {
            call.path == "/v3/profile" && call.method == "GET" -> json(200, profile(email))
            call.path == "/v3/profile" && call.method == "PATCH" -> updateProfile(email, call.json().asJsonObject)
            call.path == "/v3/countries" -> json(200, countries())
            call.path == "/v3/currencies" -> json(200, JsonArray().apply { coins.forEach { add(currency(it)) } })
            parts[0] == "currencies" && parts.size == 3 -> {
                val coin = coins.firstOrNull { it.code == parts[1] } ?: return notFound(call)
                if (parts[2] == "price") json(200, JsonObject().apply { coin.prices.forEach { (k, v) -> addProperty(k.uppercase(), v) } })
                else quote(coin, call.params["baseCurrencyCode"] ?: "usd", call.params["baseCurrencyAmount"]?.toBigDecimalOrNull())
            }
            call.path == "/v3/cards" -> json(200, Gson().toJsonTree(cards[email].orEmpty()))
            parts[0] == "cards" && call.method == "DELETE" ->
                if (cards[email]?.removeIf { it.id == parts.getOrNull(1) } == true) json(200, JsonObject()) else notFound(call)
            call.path == "/v3/transactions" && call.method == "GET" ->
                json(200, JsonArray().apply { transactions[email].orEmpty().reversed().forEach { add(it) } })
            call.path == "/v3/transactions" && call.method == "POST" -> createTransaction(email, call.json().asJsonObject)
            else -> notFound(call)
        }
    }

    /** An error as the app reads it: the message at the top (DrareRaViewModel) and under "error" (the toasts and dialogs). */
    private fun error(status: Int, message: String) = json(status, JsonObject().apply {
        addProperty("message", message)
        add("error", JsonObject().apply { addProperty("message", message) })
    })

    private fun profile(email: String) = (profiles[email]?.deepCopy() ?: JsonObject()).apply {
        addProperty("id", "customer-" + email.hashCode().toString(16))
        addProperty("email", email)
    }

    private fun updateProfile(email: String, body: JsonObject): Answer {
        val first = body.get("firstName")?.asString.orEmpty()
        val last = body.get("lastName")?.asString.orEmpty()
        val country = body.getAsJsonObject("address")?.get("country")?.asString.orEmpty()
        if (first.isBlank() || last.isBlank()) return error(400, "firstName and lastName must not be empty")
        val known = countryList.firstOrNull { it.code == country } ?: return error(400, "address.country is not supported")
        val address = body.getAsJsonObject("address")
        // The profile keeps the country's name, as the service shows it.
        address.addProperty("country", known.name)
        address.get("state")?.takeIf { !it.isJsonNull }?.asString?.let { code ->
            address.addProperty("state", known.states.firstOrNull { it.second == code }?.first ?: return error(400, "address.state is not valid"))
        }
        val profile = profiles.getOrPut(email) { JsonObject() }
        body.entrySet().forEach { (k, v) -> profile.add(k, v) }
        return json(200, profile(email))
    }

    private class Place(val name: String, val code: String, val supported: Boolean, val states: List<Pair<String, String>> = emptyList())
    private val countryList = listOf(
        Place("Germany", "DEU", true), Place("United Kingdom", "GBR", true),
        Place("United States", "USA", true, listOf("California" to "CA", "New York" to "NY")),
        Place("North Korea", "PRK", false)
    )

    private fun countries() = JsonArray().apply {
        countryList.forEach { place ->
            add(JsonObject().apply {
                addProperty("name", place.name); addProperty("code", place.code); addProperty("isSupported", place.supported)
                if (place.states.isNotEmpty()) add("states", JsonArray().apply {
                    place.states.forEach { (n, c) -> add(JsonObject().apply { addProperty("name", n); addProperty("code", c); addProperty("isAvailable", true) }) }
                })
            })
        }
    }

    private fun currency(coin: Coin) = JsonObject().apply {
        addProperty("id", "coin-" + coin.code); addProperty("name", coin.name); addProperty("code", coin.code)
        addProperty("precision", coin.precision); addProperty("addressRegex", coin.addressRegex); addProperty("type", "crypto")
        addProperty("supportsAddressTag", coin.tagRegex != null); coin.tagRegex?.let { addProperty("addressTagRegex", it) }
        addProperty("supportsLiveMode", true)
    }

    private fun quoteOf(coin: Coin, fiat: String, amount: BigDecimal): JsonObject {
        val base = amount.setScale(2, RoundingMode.HALF_EVEN)
        val fee = base.multiply(BigDecimal("0.045")).setScale(2, RoundingMode.HALF_UP).max(BigDecimal("3.99"))
        val extra = BigDecimal("1.50")
        return JsonObject().apply {
            addProperty("baseCurrencyAmount", base); addProperty("feeAmount", fee); addProperty("extraFeeAmount", extra)
            addProperty("quoteCurrencyAmount", base.divide(coin.prices.getValue(fiat), coin.precision, RoundingMode.DOWN))
            addProperty("totalAmount", base + fee + extra)
        }
    }

    private fun quote(coin: Coin, fiat: String, amount: BigDecimal?): Answer = when {
        fiat !in fiats -> error(400, "baseCurrencyCode is not supported")
        amount == null || amount < minimum -> error(400, "baseCurrencyAmount must not be less than $minimum")
        else -> json(200, quoteOf(coin, fiat, amount))
    }

    private fun createTransaction(email: String, body: JsonObject): Answer {
        val coin = coins.firstOrNull { it.code == body.get("currencyCode")?.asString } ?: return error(400, "currencyCode is not supported")
        val fiat = body.get("baseCurrencyCode")?.asString.orEmpty()
        val amount = body.get("baseCurrencyAmount")?.asString?.toBigDecimalOrNull()
        val card = cards[email]?.firstOrNull { it.id == body.get("cardId")?.asString } ?: return error(400, "cardId is not one of your cards")
        val address = body.get("walletAddress")?.asString.orEmpty()
        if (!Regex(coin.addressRegex).matches(address)) return error(400, "walletAddress is not a valid ${coin.code} address")
        if (fiat !in fiats || amount == null || amount < minimum) return quote(coin, fiat, amount)
        val list = transactions.getOrPut(email) { mutableListOf() }
        val id = "tx-" + (list.size + 1) + "-" + email.hashCode().toString(16)
        val tx = quoteOf(coin, fiat, amount).apply {
            remove("totalAmount")
            addProperty("id", id); addProperty("createdAt", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()))
            addProperty("status", if (card.threeDSecure) "waitingAuthorization" else "pending")
            addProperty("redirectUrl", if (card.threeDSecure) "https://buy.drarera.example/3ds/$id" else "")
            addProperty("failureReason", ""); addProperty("cryptoTransactionId", "")
            addProperty("walletAddress", address); addProperty("cardId", card.id)
            addProperty("baseCurrencyId", fiats.getValue(fiat)); addProperty("currencyId", "coin-" + coin.code)
        }
        list.add(tx)
        return json(200, tx)
    }

    private fun login(call: Call): Answer = when (call.method + " " + call.path) {
        "POST /v3/login/email" -> {
            val email = call.json().asJsonObject.get("email").asString
            codes[email] = (100000 + (email.hashCode() and 0xffff) + codes.size).toString()
            json(200, JsonObject().apply { addProperty("preAuthenticated", true) })
        }
        "POST /v3/login/code" -> {
            val body = call.json().asJsonObject
            val email = body.get("email").asString
            if (codes[email] == null || codes[email] != body.get("securityCode")?.asString)
                error(401, "Invalid security code")
            else {
                codes.remove(email)
                session(email)
            }
        }
        "POST /v3/refresh-token" -> {
            val token = call.headers.entries.firstOrNull { it.key.equals("X-CSRF-TOKEN", true) }?.value
            val email = sessions.remove(token)
            if (email == null) error(401, "Not signed in")
            else session(email)
        }
        else -> notFound(call)
    }

    private fun session(email: String): Answer {
        val token = "csrf-" + email.hashCode().toString(16) + "-" + (sessions.size + 1) + "-" + System.nanoTime()
        sessions[token] = email
        return json(200, JsonObject().apply { addProperty("csrfToken", token) })
    }
}
