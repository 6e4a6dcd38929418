// Stand-in for the XRP Ledger servers XRPChannel calls: a rippled JSON-RPC server (s1.ripple.com,
// s.altnet.rippletest.net: server_state, ledger_current, account_info, submit) and the Ripple Data
// API v2 (data.ripple.com: an account's transactions, newest first, paged by marker). Accounts hold
// a balance in drops and a sequence; an unknown account answers rippled's "Account not found.".
// A submitted blob is the transaction as the wallet-core stand-in signs it (the request JSON, then
// a secp256k1 signature over its SHA-256): the signature recovers the sender's key, whose account
// must exist, the sequence must be the account's, the last ledger not passed, and the balance must
// pay amount and fee; a new destination needs the 20 XRP reserve. Then the payment is applied.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Base58
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class RippleNode : StandInServer.Handler {
    override val hosts = setOf("s1.ripple.com", "s.altnet.rippletest.net", "data.ripple.com")

    class Account(var balance: Long, var sequence: Long = 1)

    /** One applied payment, as the data API lists it. */
    class Payment(val hash: String, val from: String, val to: String, val drops: Long, val fee: Long,
                  val sequence: Long, val tag: Long, val memo: String, val time: Long)

    val accounts = HashMap<String, Account>()
    val payments = ArrayList<Payment>()
    /** Every blob submitted, applied or not. */
    val submitted = ArrayList<String>()
    var ledgerIndex = 80_000_000L
    var baseFee = 10L
    val reserve = 20_000_000L

    /** A payment from an outside account (made as needed) to [to], as if already on the ledger. */
    fun pay(from: String, to: String, drops: Long, time: Long, tag: Long = 0): Payment {
        accounts.getOrPut(from) { Account(0) }.apply { balance += drops + baseFee; sequence++ }
        accounts.getOrPut(to) { Account(0) }.balance += drops
        val hash = ChainKeys.hex(Hash.sha256("$from$to$drops$time".toByteArray())).uppercase()
        return Payment(hash, from, to, drops, baseFee, 0, tag, "", time).also { payments.add(it) }
    }

    fun balance(address: String) = accounts[address]?.balance ?: 0L

    override fun answer(call: Call): Answer = when {
        call.host == "data.ripple.com" -> Regex("/v2/accounts/([^/]+)/transactions").matchEntire(call.path)
            ?.let { history(it.groupValues[1], call.params) } ?: notFound(call)
        call.method == "POST" -> rpc(call.json().asJsonObject)
        else -> notFound(call)
    }

    private fun rpc(request: JsonObject): Answer {
        val params = request.getAsJsonArray("params")?.firstOrNull()?.asJsonObject ?: JsonObject()
        val result = JsonObject()
        when (request.get("method").asString) {
            "server_state" -> result.add("state", JsonObject().apply {
                add("validated_ledger", JsonObject().apply { addProperty("base_fee", baseFee); addProperty("seq", ledgerIndex - 1) })
                addProperty("load_base", 256)
                addProperty("load_factor", 256)
            })
            "ledger_current" -> result.addProperty("ledger_current_index", ledgerIndex)
            "account_info" -> {
                val address = params.get("account").asString
                val account = accounts[address] ?: return error(result, "actNotFound", "Account not found.")
                result.add("account_data", JsonObject().apply {
                    addProperty("Account", address)
                    addProperty("Balance", account.balance.toString())
                    addProperty("Sequence", account.sequence)
                })
            }
            "submit" -> submit(params.get("tx_blob").asString, result)
            else -> return error(result, "unknownCmd", "Unknown method.")
        }
        result.addProperty("status", "success")
        return json(200, JsonObject().apply { add("result", result) })
    }

    private fun submit(blob: String, result: JsonObject) {
        submitted.add(blob)
        val raw = ChainKeys.unhex(blob)
        val body = raw.copyOfRange(0, raw.size - 65)
        val tx = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
        val key = recoverCompressedKey(raw.copyOfRange(raw.size - 65, raw.size), Hash.sha256(body))
        val from = key?.let { address(ChainKeys.hash160(it)) }
        val account = from?.let { accounts[it] }
        val to = tx.get("destination").asString
        val drops = tx.get("amount").asLong
        val fee = tx.get("fee").asLong
        val hash = ChainKeys.hex(Hash.sha256(raw)).uppercase()
        val (code, engine) = when {
            account == null -> -96 to "terNO_ACCOUNT"
            tx.get("sequence").asLong != account.sequence -> -190 to "tefPAST_SEQ"
            tx.get("last_ledger_sequence").asLong < ledgerIndex -> -186 to "tefMAX_LEDGER"
            fee < baseFee -> -102 to "telINSUF_FEE_P"
            account.balance < drops + fee -> 104 to "tecUNFUNDED_PAYMENT"
            to !in accounts && drops < reserve -> 125 to "tecNO_DST_INSUF_XRP"
            else -> 0 to "tesSUCCESS"
        }
        if (code == 0) {
            account!!.balance -= drops + fee
            account!!.sequence++
            accounts.getOrPut(to) { Account(0) }.balance += drops
            payments.add(Payment(hash, from!!, to, drops, fee, tx.get("sequence").asLong,
                tx.get("destination_tag").asLong, tx.get("memo").asString, Instant.now().epochSecond))
            ledgerIndex++
        }
        result.addProperty("engine_result", engine)
        result.addProperty("engine_result_code", code)
        result.addProperty("engine_result_message", engine)
        result.addProperty("tx_blob", blob)
        result.add("tx_json", JsonObject().apply { addProperty("hash", hash) })
    }

    /** The data API's account transactions, newest first; a marker names the next page's start. */
    private fun history(address: String, params: Map<String, String>): Answer {
        val mine = payments.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
        val limit = params["limit"]?.toIntOrNull() ?: 20
        val start = params["marker"]?.toIntOrNull() ?: 0
        val page = mine.drop(start).take(limit)
        return json(200, JsonObject().apply {
            addProperty("result", "success")
            addProperty("count", page.size)
            if (start + limit < mine.size) addProperty("marker", (start + limit).toString())
            add("transactions", JsonArray().apply {
                page.forEach { p ->
                    add(JsonObject().apply {
                        addProperty("hash", p.hash)
                        addProperty("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(p.time)))
                        add("tx", JsonObject().apply {
                            addProperty("TransactionType", "Payment")
                            addProperty("Account", p.from)
                            addProperty("Destination", p.to)
                            addProperty("Amount", p.drops.toString())
                            addProperty("Fee", p.fee.toString())
                            addProperty("Sequence", p.sequence)
                            if (p.tag != 0L) addProperty("DestinationTag", p.tag)
                        })
                        add("meta", JsonObject().apply { addProperty("TransactionResult", "tesSUCCESS") })
                    })
                }
            })
        })
    }

    private fun error(result: JsonObject, code: String, message: String): Answer {
        result.addProperty("error", code)
        result.addProperty("error_message", message)
        result.addProperty("status", "error")
        return json(200, JsonObject().apply { add("result", result) })
    }

    companion object {
        private const val ALPHABET = "rpshnaf39wBUDNEGHJKLM4PQRST7VWXYZ2bcdeCg65jkm8oFqi1tuvAxyz"

        /** The classic address of an account ID. */
        fun address(accountId: ByteArray): String {
            val payload = byteArrayOf(0) + accountId
            return Base58.encodeNoCheck(payload + Hash.sha256(Hash.sha256(payload)).copyOfRange(0, 4), ALPHABET)
        }
    }
}
