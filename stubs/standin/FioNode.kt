// Stand-in for the FIO Protocol API nodes (fio.eosphere.io, testnet.fioprotocol.io): the lookup of
// the public address a FIO address (name@domain) maps for a chain and token, from the registered
// names and their addresses, with the API's own answers for a malformed name (400) and a name or
// chain it has no address for (404).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class FioNode : StandInServer.Handler {
    override val hosts = setOf("fio.eosphere.io", "testnet.fioprotocol.io")

    /** Registered FIO addresses: for each, the public address by "CHAIN:TOKEN" (token `*` for any token of the chain). */
    val names = mutableMapOf<String, MutableMap<String, String>>()

    /** Maps [publicAddress] for [chain] (and [token]) under the FIO address [name], registering it if new. */
    fun register(name: String, chain: String, publicAddress: String, token: String = chain) {
        names.getOrPut(name.lowercase()) { mutableMapOf() }["${chain.uppercase()}:${token.uppercase()}"] = publicAddress
    }

    private val nameFormat = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?@[a-z0-9]([a-z0-9-]*[a-z0-9])?$", RegexOption.IGNORE_CASE)

    override fun answer(call: Call): Answer {
        val body = call.json() as? JsonObject ?: JsonObject()
        return when (call.path) {
            "/v1/chain/get_pub_address" -> {
                val name = body.get("fio_address")?.asString.orEmpty()
                val chain = body.get("chain_code")?.asString.orEmpty().uppercase()
                val token = body.get("token_code")?.asString.orEmpty().uppercase()
                when {
                    name.length !in 3..64 || !nameFormat.matches(name) || "--" in name -> invalid("fio_address", name, "Invalid FIO Address")
                    !Regex("^[A-Z0-9]{1,10}$").matches(chain) -> invalid("chain_code", chain, "Invalid Chain Code")
                    else -> names[name.lowercase()]?.let { it["$chain:$token"] ?: it["$chain:*"] }
                        ?.let { json(200, JsonObject().apply { addProperty("public_address", it) }) }
                        ?: json(404, JsonObject().apply { addProperty("message", "Public address not found") })
                }
            }
            else -> notFound(call)
        }
    }

    private fun invalid(field: String, value: String, error: String) = json(400, JsonObject().apply {
        addProperty("type", "invalid_input")
        addProperty("message", "An invalid request was sent in, please check the nested errors for details.")
        add("fields", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("name", field)
                addProperty("value", value)
                addProperty("error", error)
            })
        })
    })
}
