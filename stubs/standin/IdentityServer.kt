// Stand-in for the app's identity server (id.wallet.example): e-mail/password accounts signed in
// through an OAuth password grant, bearer tokens, the signed-in user's profile (api/me) and TOTP
// two-factor authentication checked against the secret the app generated (RFC 6238: HMAC-SHA1,
// 30-second steps, 6 digits). Facebook sign-in is refused, as there is no Facebook here.
package standin

import com.google.common.io.BaseEncoding
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import java.net.URLDecoder
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class IdentityServer : StandInServer.Handler {
    override val hosts = setOf("id.wallet.example")

    class Account(val id: Int, val email: String, val password: String) {
        var twoFaSecret: String? = null
    }

    /** The accounts by e-mail; tests register them with addAccount. */
    val accounts = mutableMapOf<String, Account>()
    /** The access tokens handed out, and whose they are. */
    val tokens = mutableMapOf<String, String>()

    fun addAccount(email: String, password: String): Account =
        Account(1000 + accounts.size, email, password).also { accounts[email] = it }

    override fun answer(call: Call): Answer {
        val user = call.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }?.let { accounts[it] }
        return when (call.method + " " + call.path) {
            "POST /oauth/token" -> {
                val form = call.body.split('&').filter { it.contains('=') }.associate {
                    val (k, v) = it.split('=', limit = 2)
                    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
                }
                val account = accounts[form["username"]]
                if (form["grant_type"] != "password" || account == null || account.password != form["password"])
                    json(401, JsonObject().apply {
                        addProperty("error", "invalid_grant")
                        addProperty("error_description", "The user credentials were incorrect.")
                    })
                else {
                    val token = "token-" + account.id + "-" + (tokens.size + 1)
                    tokens[token] = account.email
                    json(200, JsonObject().apply {
                        addProperty("token_type", "Bearer")
                        addProperty("expires_in", 3600)
                        addProperty("access_token", token)
                    })
                }
            }
            "GET /api/me" -> if (user == null) unauthorized() else json(200, JsonObject().apply {
                addProperty("user_id", user.id)
                addProperty("email", user.email)
                addProperty("title", user.email.substringBefore('@'))
                addProperty("avatar", "")
                addProperty("is_enable_two_fa", user.twoFaSecret != null)
            })
            "GET /api/two-fa" -> if (user == null) unauthorized() else
                json(200, JsonObject().apply { addProperty("enabled", user.twoFaSecret != null) })
            "POST /api/two-fa" -> {
                val body = call.json().asJsonObject
                val enable = body.get("enable").asBoolean
                // Enabling is checked against the new secret, disabling against the one kept.
                val secret = if (enable) body.get("secret").asString else user?.twoFaSecret
                when {
                    user == null -> unauthorized()
                    secret == null || !codeMatches(secret, body.get("code").asString) ->
                        json(200, JsonObject().apply { addProperty("success", false) })
                    else -> {
                        user.twoFaSecret = if (enable) secret else null
                        json(200, JsonObject().apply { addProperty("success", true) })
                    }
                }
            }
            "POST /api/login/facebook", "PUT /api/me" -> json(400, JsonObject().apply {
                addProperty("error", "facebook_unavailable")
                addProperty("error_description", "Facebook sign-in is not available.")
            })
            else -> notFound(call)
        }
    }

    private fun unauthorized() = json(401, JsonObject().apply { addProperty("message", "not signed in") })

    /** The code accepted for this 30-second step or the one before or after it. */
    private fun codeMatches(secret: String, code: String): Boolean {
        val step = System.currentTimeMillis() / 30_000
        return (-1..1).any { totp(secret, step + it) == code }
    }

    companion object {
        /** The RFC 6238 code of a Base32 secret for a 30-second time step. */
        fun totp(secret: String, step: Long = System.currentTimeMillis() / 30_000): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(BaseEncoding.base32().decode(secret.uppercase()), "HmacSHA1"))
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val offset = hash[hash.size - 1].toInt() and 0x0f
            val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return (binary % 1_000_000).toString().padStart(6, '0')
        }
    }
}
