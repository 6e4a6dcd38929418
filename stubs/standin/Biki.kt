// Stand-in for the Biki exchange open API (openapi.biki.com): the account's balances
// (/open/api/user/account), for the API keys it knows. A signed request carries api_key, time and
// sign, the MD5 (hex) of its other parameters sorted by name, each name followed by its value, and
// the account's secret; an unknown key or a wrong sign gets Biki's error code.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.math.BigDecimal
import java.security.MessageDigest

class Biki : StandInServer.Handler {
    override val hosts = setOf("openapi.biki.com")

    class Account(val secret: String) {
        /** Balances by coin (lower case, as Biki names them): normal and locked. */
        val balances = mutableMapOf<String, Pair<BigDecimal, BigDecimal>>()
    }

    /** Accounts by API key. */
    val accounts = mutableMapOf<String, Account>()

    fun addAccount(apiKey: String, secret: String) = Account(secret).also { accounts[apiKey] = it }

    override fun answer(call: Call): Answer = when (call.path) {
        "/open/api/user/account" -> signed(call) { account ->
            result(JsonObject().apply {
                add("coin_list", JsonArray().apply {
                    account.balances.forEach { (coin, b) ->
                        add(JsonObject().apply {
                            addProperty("coin", coin)
                            addProperty("normal", b.first.toPlainString())
                            addProperty("locked", b.second.toPlainString())
                        })
                    }
                })
            })
        }
        else -> notFound(call)
    }

    private fun signed(call: Call, then: (Account) -> Answer): Answer {
        val params = call.params
        val account = params["api_key"]?.let { accounts[it] } ?: return error("10006", "apiKey does not exist")
        val text = params.filterKeys { it != "sign" }.toSortedMap().entries.joinToString("") { it.key + it.value } + account.secret
        val sign = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        if (!sign.equals(params["sign"], true)) return error("10007", "signature verification failed")
        return then(account)
    }

    private fun result(data: JsonObject) = json(200, JsonObject().apply {
        addProperty("code", "0")
        addProperty("msg", "suc")
        add("data", data)
    })

    private fun error(code: String, msg: String) = json(200, JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
    })
}
