// Stand-in for Factom: the factomd JSON-RPC API (api.factomd.net, /v2) and the Factom explorer
// (explorer.factom.pro). Factoid balances (FA addresses, in factoshis), entry-credit balances (EC
// addresses), the entry-credit rate, and the history of each address. A submitted Factoid
// transaction (the wallet-core stand-in's signed request) is taken when its signature is that of
// the key whose RCD (public key) it carries and that key's address is the sender, its rate is the
// current one and the sender pays; it then moves FCT (a send), buys entry credits for an EC
// address (amount × rate) or burns FCT for PegNet's pFCT (onBurn). An entry commit signed by the
// EC key costs 1 EC; its reveal (the committed entry) goes to onEntry (PegNet's transactions).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.bitcoinj.core.Base58
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class FactomNode : StandInServer.Handler {
    override val hosts = setOf("api.factomd.net", "explorer.factom.pro")

    /** Factoshis by FA address. */
    val factoids = mutableMapOf<String, Long>()

    /** Entry credits by EC address. */
    val entryCredits = mutableMapOf<String, Long>()

    /** Factoshis per entry credit. */
    var ecRate = 2_000L

    /** An applied Factoid transaction: kind ("sign", "burn", "buyEC"), sender, receiver, amount (factoshis, or entry credits when buying them) and fee. */
    data class Tx(val id: String, val kind: String, val from: String, val to: String, val amount: Long, val fee: Long, val minute: Long)

    val transactions = mutableListOf<Tx>()

    /** Commits waiting for their entry, by the entry's hash; then the revealed entries. */
    private val commits = mutableMapOf<String, String>()
    val entries = mutableListOf<JsonObject>()

    /** Told of each FCT burn (address, factoshis) and each revealed entry (its fields; false refuses it). */
    var onBurn: (String, Long) -> Unit = { _, _ -> }
    var onEntry: (JsonObject) -> Unit = {}

    override fun answer(call: Call): Answer = when (call.host) {
        "explorer.factom.pro" -> if (call.path.startsWith("/explorer/addresses/") && call.path.endsWith("/txs")) history(call) else notFound(call)
        else -> rpc(call.json().asJsonObject)
    }

    private fun rpc(request: JsonObject): Answer {
        val params = request.getAsJsonObject("params") ?: JsonObject()
        fun p(name: String) = params.get(name)?.asString.orEmpty()
        val result: JsonElement = try {
            when (request.get("method").asString) {
                "factoid-balance" -> balance(factoids[p("address")] ?: 0)
                "entry-credit-balance" -> balance(entryCredits[p("address")] ?: 0)
                "entry-credit-rate" -> JsonObject().apply { addProperty("rate", ecRate) }
                "factoid-submit" -> submit(p("transaction"))
                "commit-entry" -> commit(p("message"))
                "reveal-entry" -> reveal(p("entry"))
                else -> return error(-32601, "Method not found")
            }
        } catch (e: IllegalStateException) {
            return error(-32603, e.message ?: "Internal error")
        }
        return json(200, JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("id", 0)
            add("result", result)
        })
    }

    private fun balance(value: Long) = JsonObject().apply { addProperty("balance", value) }

    private fun error(code: Int, message: String) = json(200, JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        addProperty("id", 0)
        add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
    })

    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun submit(transaction: String): JsonElement {
        val tx = StandInSigned(transaction)
        val publicKey = unhex(tx.text("signer_public_key"))
        val from = tx.text("from_address")
        check(publicKey.size == 32 && factoidAddress(publicKey) == from && tx.signedBy(publicKey)) { "Invalid transaction: signature" }
        check(tx.long("ec_rate") == ecRate) { "Invalid transaction: the EC rate is not the current one" }
        val kind = tx.text("method")
        val amount = tx.long("amount")
        val to = tx.text("to_address")
        val fee = ecRate * 12
        val cost = (if (kind == "buyEC") amount * ecRate else amount) + fee
        check((factoids[from] ?: 0) >= cost) { "Invalid transaction: insufficient balance" }
        factoids[from] = factoids.getValue(from) - cost
        when (kind) {
            "sign" -> factoids[to] = (factoids[to] ?: 0) + amount
            "buyEC" -> entryCredits[to] = (entryCredits[to] ?: 0) + amount
            "burn" -> onBurn(from, amount)
            else -> error("Invalid transaction: $kind")
        }
        transactions.add(Tx(tx.id, kind, from, to, amount, fee, tx.long("timestamp") / 60_000))
        return JsonObject().apply {
            addProperty("message", "Successfully submitted the transaction")
            addProperty("txid", tx.id)
        }
    }

    private fun commit(message: String): JsonElement {
        val signed = StandInSigned(message)
        val ec = signed.text("ec_public_key")
        val publicKey = Base58.decodeChecked(ec).copyOfRange(2, 34)
        check(signed.signedBy(publicKey) && factoidAddress(publicKey) == signed.text("address")) { "Invalid commit: signature" }
        check((entryCredits[ec] ?: 0) >= 1) { "Insufficient entry credits" }
        entryCredits[ec] = entryCredits.getValue(ec) - 1
        val entryHash = StandInSigned.hexOf(StandInSigned.sha256(signed.body))
        commits[entryHash] = ec
        return JsonObject().apply {
            addProperty("message", "Entry Commit Success")
            addProperty("txid", signed.id)
            addProperty("entryhash", entryHash)
        }
    }

    private fun reveal(entry: String): JsonElement {
        val bytes = unhex(entry)
        val entryHash = StandInSigned.hexOf(StandInSigned.sha256(bytes))
        checkNotNull(commits.remove(entryHash)) { "Entry not committed" }
        val fields = com.google.gson.JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
        entries.add(fields)
        onEntry(fields)
        return JsonObject().apply {
            addProperty("message", "Entry Reveal Success")
            addProperty("entryhash", entryHash)
        }
    }

    /** The explorer's page of an address's transactions, newest first; addresses as their RCD hashes. */
    private fun history(call: Call): Answer {
        val address = call.path.removePrefix("/explorer/addresses/").removeSuffix("/txs")
        val start = call.params["start"]?.toIntOrNull() ?: 0
        val limit = call.params["limit"]?.toIntOrNull() ?: 50
        val mine = transactions.filter { it.from == address || it.to == address }.reversed().drop(start).take(limit)
        return json(200, JsonObject().apply {
            add("result", JsonArray().apply {
                mine.forEach { t ->
                    add(JsonObject().apply {
                        addProperty("txId", t.id)
                        addProperty("timestamp", t.minute)
                        add("inputs", JsonObject().apply { addProperty("address", rcdHash(t.from)); addProperty("amount", t.amount + t.fee) })
                        add("outputs", JsonObject().apply { addProperty("address", rcdHash(t.to)); addProperty("amount", t.amount) })
                    })
                }
            })
        })
    }

    companion object {
        private fun sha256d(b: ByteArray) = StandInSigned.sha256(StandInSigned.sha256(b))

        /** The FA address of an ed25519 public key: prefix 5fb1, the RCD's double SHA-256, a 4-byte checksum. */
        fun factoidAddress(publicKey: ByteArray): String {
            val raw = byteArrayOf(0x5f, 0xb1.toByte()) + sha256d(byteArrayOf(1) + publicKey)
            return Base58.encode(raw + sha256d(raw).copyOfRange(0, 4))
        }

        /** The RCD hash (hex) an FA address carries, or the address itself when it is not one. */
        fun rcdHash(address: String): String =
            runCatching { StandInSigned.hexOf(Base58.decode(address).copyOfRange(2, 34)) }.getOrDefault(address)
    }
}
