// Stand-in for the Zilliqa services ZILChannel calls: the Zilliqa JSON-RPC API (api.zilliqa.com,
// dev-api.zilliqa.com: GetBalance, GetMinimumGasPrice, CreateTransaction, GetTransaction) and
// ViewBlock's address history (api.viewblock.io/zilliqa/addresses/<address>/txs). Accounts, keyed
// by their base16 address, hold Qa and a nonce; an unknown account answers the API's "Account is
// not created". A created transaction's sender is the address of its pubKey; its version must be
// mainnet's, its nonce the next one, and the balance must pay the amount and gas price times gas
// limit; then it is applied and listed (the wallet-core stand-in's ZIL signature is not Zilliqa's
// Schnorr signature over these fields, so it is not checked).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.math.BigInteger
import java.time.Instant

class ZilliqaNode : StandInServer.Handler {
    override val hosts = setOf("api.zilliqa.com", "dev-api.zilliqa.com", "api.viewblock.io")

    class Account(var qa: BigInteger = BigInteger.ZERO, var nonce: Long = 0)

    /** One transfer; addresses in their zil1 form, as the explorer shows them. */
    class Transfer(val hash: String, val from: String, val to: String, val qa: BigInteger, val fee: BigInteger, val time: Long)

    val accounts = HashMap<String, Account>()
    val transfers = ArrayList<Transfer>()
    val created = ArrayList<JsonObject>()
    var minimumGasPrice: BigInteger = BigInteger.valueOf(2_000_000_000)

    /** The base16 form (lower case, no 0x) of a zil1 or hex address. */
    fun base16(address: String) = ChainKeys.bech32Payload(address, "zil")?.let { ChainKeys.hex(it) } ?: address.removePrefix("0x").lowercase()

    fun balance(address: String) = accounts[base16(address)]?.qa ?: BigInteger.ZERO

    /** A transfer from an outside account to [to] (zil1 addresses), as if already in a block. */
    fun pay(from: String, to: String, qa: BigInteger, time: Long) {
        accounts.getOrPut(base16(to)) { Account() }.qa += qa
        transfers.add(Transfer(ChainKeys.hex(Hash.sha256("$from$to$qa$time".toByteArray())), from, to, qa, BigInteger.ZERO, time))
    }

    override fun answer(call: Call): Answer {
        if (call.host == "api.viewblock.io") {
            val address = Regex("/zilliqa/addresses/([^/]+)/txs").matchEntire(call.path)?.groupValues?.get(1) ?: return notFound(call)
            return json(200, JsonObject().apply {
                add("docs", JsonArray().apply {
                    val page = call.params["page"]?.toIntOrNull() ?: 1
                    transfers.filter { it.from == address || it.to == address }.sortedByDescending { it.time }.drop((page - 1) * 25).take(25).forEach { t ->
                        add(JsonObject().apply {
                            addProperty("hash", t.hash); addProperty("from", t.from); addProperty("to", t.to)
                            addProperty("value", t.qa.toString()); addProperty("fee", t.fee.toString()); addProperty("timestamp", t.time * 1000)
                            add("extra", JsonObject().apply { addProperty("receiptSuccess", true) })
                        })
                    }
                })
            })
        }
        val request = call.json().asJsonObject
        val params = request.getAsJsonArray("params") ?: JsonArray()
        val reply = JsonObject().apply { add("id", request.get("id")); addProperty("jsonrpc", "2.0") }
        when (request.get("method").asString) {
            "GetBalance" -> accounts[base16(params[0].asString)]?.let { a ->
                reply.add("result", JsonObject().apply { addProperty("balance", a.qa.toString()); addProperty("nonce", a.nonce) })
            } ?: reply.add("error", JsonObject().apply { addProperty("code", -5); addProperty("message", "Account is not created") })
            "GetMinimumGasPrice" -> reply.addProperty("result", minimumGasPrice.toString())
            "CreateTransaction" -> reply.add("result", create(params[0].asJsonObject))
            "GetTransaction" -> reply.add("result", JsonObject().apply { addProperty("ID", params[0].asString) })
            else -> return notFound(call)
        }
        return json(200, reply)
    }

    private fun create(tx: JsonObject): JsonObject {
        created.add(tx)
        val from = ChainKeys.hex(Hash.sha256(ChainKeys.unhex(tx.get("pubKey").asString)).copyOfRange(12, 32))
        val a = accounts[from]
        val amount = BigInteger(tx.get("amount").asString)
        val fee = BigInteger(tx.get("gasPrice").asString) * BigInteger(tx.get("gasLimit").asString)
        val info = when {
            a == null -> "Account is not created"
            tx.get("version").asLong != 65537L -> "Invalid version"
            tx.get("nonce").asLong != a.nonce + 1 -> "Nonce is not valid"
            BigInteger(tx.get("gasPrice").asString) < minimumGasPrice -> "GasPrice is lower than minimum allowable"
            a.qa < amount + fee -> "Insufficient balance"
            else -> null
        }
        if (info != null) return JsonObject().apply { addProperty("Info", info) }
        a!!.qa -= amount + fee
        a!!.nonce++
        val to = base16(tx.get("toAddr").asString)
        accounts.getOrPut(to) { Account() }.qa += amount
        val hash = ChainKeys.hex(Hash.sha256(tx.toString().toByteArray()))
        transfers.add(Transfer(hash, ChainKeys.bech32("zil", ChainKeys.unhex(from)), ChainKeys.bech32("zil", ChainKeys.unhex(to)), amount, fee, Instant.now().epochSecond))
        return JsonObject().apply { addProperty("Info", "Non-contract txn, sent to shard"); addProperty("TranID", hash) }
    }

    companion object {
        /** The zil1 address of a 20-byte account ID. */
        fun address(id: ByteArray): String = ChainKeys.bech32("zil", id)
    }
}
