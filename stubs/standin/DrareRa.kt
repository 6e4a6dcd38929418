// Stand-in for the DrareRa fiat on-ramp's API (api.drarera.example, the client drarera.DrareRaService):
// sign-in by a code sent to an e-mail address (the codes "sent" are kept here, as an inbox a test
// reads), the session token (csrfToken) it hands out, checked in the X-CSRF-TOKEN header, and the
// token's refresh, which replaces it.
package standin

import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class DrareRa : StandInServer.Handler {
    override val hosts = setOf("api.drarera.example")

    /** The last code sent to each e-mail address. */
    val codes = mutableMapOf<String, String>()
    /** The live session tokens, and whose they are. */
    val sessions = mutableMapOf<String, String>()

    override fun answer(call: Call): Answer = when (call.method + " " + call.path) {
        "POST /v3/login/email" -> {
            val email = call.json().asJsonObject.get("email").asString
            codes[email] = (100000 + (email.hashCode() and 0xffff) + codes.size).toString()
            json(200, JsonObject().apply { addProperty("preAuthenticated", true) })
        }
        "POST /v3/login/code" -> {
            val body = call.json().asJsonObject
            val email = body.get("email").asString
            if (codes[email] == null || codes[email] != body.get("securityCode")?.asString)
                json(401, JsonObject().apply { addProperty("message", "Invalid security code") })
            else {
                codes.remove(email)
                session(email)
            }
        }
        "POST /v3/refresh-token" -> {
            val token = call.headers.entries.firstOrNull { it.key.equals("X-CSRF-TOKEN", true) }?.value
            val email = sessions.remove(token)
            if (email == null) json(401, JsonObject().apply { addProperty("message", "Not signed in") })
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
