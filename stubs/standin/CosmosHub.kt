// Stand-in for the Cosmos Hub services AtomChannel calls: the LCD REST server's accounts and
// balances (us-atom-restapi.binancechain.io: auth/accounts, bank/balances), its broadcast
// (api.cosmos.network: POST /txs) and Cosmostation's account history (api.cosmostation.io).
// Accounts hold uatom, an account number and a sequence. A broadcast transaction is the send as
// the wallet-core stand-in signs it (the request JSON, then a secp256k1 signature over its
// SHA-256): the signature must recover to the from_address's key, account number and sequence must
// be the account's, and the balance must pay amount and fee; then it is applied and listed.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.time.Instant

class CosmosHub : StandInServer.Handler {
    override val hosts = setOf("us-atom-restapi.binancechain.io", "api.cosmos.network", "api.cosmostation.io")

    class Account(val number: Long, var uatom: Long = 0, var sequence: Long = 0)

    class Send(val hash: String, val from: String, val to: String, val uatom: Long, val fee: Long, val memo: String, val time: Long)

    val accounts = HashMap<String, Account>()
    val sends = ArrayList<Send>()
    /** Every body posted to /txs, applied or not. */
    val broadcasts = ArrayList<String>()

    fun account(address: String) = accounts.getOrPut(address) { Account(accounts.size + 1L) }

    /** A send from an outside account to [to], as if already in a block. */
    fun pay(from: String, to: String, uatom: Long, time: Long) {
        account(from).sequence++
        account(to).uatom += uatom
        sends.add(Send(ChainKeys.hex(Hash.sha256("$from$to$uatom$time".toByteArray())).uppercase(), from, to, uatom, 5000, "", time))
    }

    override fun answer(call: Call): Answer {
        val path = call.path.split('/').filter { it.isNotEmpty() }
        return when {
            call.method == "POST" && call.path == "/txs" -> broadcast(call.body.trim())
            path.size == 3 && path[0] == "auth" && path[1] == "accounts" -> {
                val a = account(path[2])
                json(200, JsonObject().apply {
                    addProperty("height", "100")
                    add("result", JsonObject().apply {
                        addProperty("type", "cosmos-sdk/Account")
                        add("value", JsonObject().apply {
                            addProperty("address", path[2])
                            add("coins", coins(a.uatom))
                            addProperty("account_number", a.number.toString())
                            addProperty("sequence", a.sequence.toString())
                        })
                    })
                })
            }
            path.size == 3 && path[0] == "bank" && path[1] == "balances" ->
                json(200, JsonObject().apply { addProperty("height", "100"); add("result", coins(account(path[2]).uatom)) })
            path.size == 4 && path[0] == "v1" && path[2] == "txs" -> history(path[3], call.params["limit"]?.toIntOrNull() ?: 50)
            else -> notFound(call)
        }
    }

    private fun coins(amount: Long) = JsonArray().apply {
        if (amount > 0) add(JsonObject().apply { addProperty("denom", "uatom"); addProperty("amount", amount.toString()) })
    }

    private fun broadcast(body: String): Answer {
        broadcasts.add(body)
        val (raw, tx, key) = SignedEnvelope.open(body)
        val from = tx.get("from_address").asString
        val a = accounts[from]
        val amount = tx.get("amount_message").asLong
        val fee = tx.get("amount_fee").asLong
        val error = when {
            a == null || key == null || ChainKeys.bech32("cosmos", ChainKeys.hash160(key)) != from -> "signature verification failed"
            tx.get("account_number").asString != a.number.toString() || tx.get("sequence").asString != a.sequence.toString() ->
                "signature verification failed; verify correct account sequence and chain-id"
            tx.get("chain_id").asString != "cosmoshub-3" -> "invalid chain-id"
            a.uatom < amount + fee -> "insufficient funds: insufficient account funds"
            else -> null
        }
        if (error != null) return json(200, JsonObject().apply { addProperty("error", error) })
        a!!.uatom -= amount + fee
        a!!.sequence++
        val to = tx.get("to_address").asString
        account(to).uatom += amount
        val hash = ChainKeys.hex(Hash.sha256(raw)).uppercase()
        sends.add(Send(hash, from, to, amount, fee, tx.get("memo").asString, Instant.now().epochSecond))
        return json(200, JsonObject().apply { addProperty("height", "101"); addProperty("txhash", hash) })
    }

    private fun history(address: String, limit: Int): Answer = json(200, JsonArray().apply {
        sends.filter { it.from == address || it.to == address }.sortedByDescending { it.time }.take(limit).forEach { s ->
            add(JsonObject().apply {
                addProperty("tx_hash", s.hash)
                add("msg", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("type", "cosmos-sdk/MsgSend")
                        add("value", JsonObject().apply {
                            addProperty("from_address", s.from)
                            addProperty("to_address", s.to)
                            add("amount", coins(s.uatom))
                        })
                    })
                })
                add("fee", JsonObject().apply { add("amount", coins(s.fee)); addProperty("gas", "300000") })
                addProperty("timestamp", Instant.ofEpochSecond(s.time).toString())
                addProperty("memo", s.memo)
                add("logs", JsonArray().apply { add(JsonObject().apply { addProperty("success", true); addProperty("log", "") }) })
            })
        }
    })

    companion object {
        /** The bech32 address (cosmos1…, bnb1…) of a 20-byte account ID. */
        fun address(hrp: String, id: ByteArray): String = ChainKeys.bech32(hrp, id)
    }
}
