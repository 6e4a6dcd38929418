// Stand-in for an EOS node (eos.greymass.com, jungle3.greymass.com: the /v1/chain and /v1/history
// paths EOSChannel calls) and the Hyperion history API (eos.hyperion.eosrio.io): accounts with
// their key, liquid balance, self-delegated CPU/NET, RAM quota and refund, the account names of a
// key, the RAM market (rammarket), the chain head, and push_transaction. A pushed transaction is
// the packed transaction with its signature (as the wallet-core stand-in signs it): the signature
// must recover to the key of each action's actor, then the actions are applied (eosio.token
// transfer, delegatebw, undelegatebw, buyrambytes, sellram) and the transfers kept as history.
// Errors take the node's shape: HTTP 500 with error.what and error.details[].message.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.web3j.crypto.ECDSASignature
import org.web3j.crypto.Hash
import org.web3j.crypto.Sign
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Base58
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Answers the EOS node and Hyperion calls from in-memory accounts and a list of transfers. Only
 * push_transaction changes state: it checks the first signature against each action's actor, then
 * applies the actions one by one and restores saved account fields if one fails. Unlike a node,
 * get_info and get_block report the current time rather than a block's, and the head block moves
 * only when a push succeeds.
 */
class EosNode : StandInServer.Handler {
    override val hosts = setOf("eos.greymass.com", "jungle3.greymass.com", "eos.hyperion.eosrio.io")

    /** One account: its active key (EOS… text) and resources; amounts in EOS. */
    class Account(val name: String, val publicKey: String) {
        var balance: BigDecimal = BigDecimal.ZERO
        var cpuWeight: BigDecimal = BigDecimal.ZERO
        var netWeight: BigDecimal = BigDecimal.ZERO
        var ramQuota = 4096L
        var ramUsage = 2996L
        var refundCpu: BigDecimal = BigDecimal.ZERO
        var refundNet: BigDecimal = BigDecimal.ZERO
        var refundTime: Instant? = null
    }

    class Transfer(val id: String, val time: Instant, val from: String, val to: String, val amount: BigDecimal, val memo: String)

    val accounts = mutableMapOf<String, Account>()
    val transfers = mutableListOf<Transfer>()
    /** The RAM market: bytes on offer and the EOS against them; a byte costs quote / base. */
    var ramBase = BigDecimal(68_719_476_736L)
    var ramQuote = BigDecimal(67_108_864L)
    val chainId = "aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906"
    private var headBlock = 180_000_000L

    fun addAccount(name: String, publicKey: String, balance: String) =
        Account(name, publicKey).also { it.balance = BigDecimal(balance); accounts[name] = it }

    override fun answer(call: Call): Answer {
        val body = (call.json() as? JsonObject) ?: JsonObject()
        return when (call.path) {
            "/v1/chain/get_info" -> json(200, JsonObject().apply {
                addProperty("chain_id", chainId)
                addProperty("head_block_num", headBlock)
                addProperty("head_block_id", blockId(headBlock))
                addProperty("head_block_time", time(Instant.now()))
            })
            "/v1/chain/get_block" -> json(200, JsonObject().apply {
                val num = body.get("block_num_or_id").asString.toLong()
                addProperty("id", blockId(num))
                addProperty("block_num", num)
                addProperty("timestamp", time(Instant.now()))
            })
            "/v1/chain/get_account" -> accounts[body.get("account_name")?.asString]?.let { json(200, account(it)) }
                ?: error("unknown key (boost::tuples::tuple<bool, eosio::chain::name>)")
            "/v1/chain/get_currency_balance" -> json(200, JsonArray().apply {
                accounts[body.get("account")?.asString]?.let { add(eos(it.balance)) }
            })
            "/v1/chain/get_table_rows" -> if (body.get("table")?.asString == "rammarket") json(200, JsonObject().apply {
                add("rows", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("supply", "10000000000.0000 RAMCORE")
                        add("base", JsonObject().apply { addProperty("balance", "$ramBase RAM"); addProperty("weight", "0.5") })
                        add("quote", JsonObject().apply { addProperty("balance", eos(ramQuote)); addProperty("weight", "0.5") })
                    })
                })
                addProperty("more", false)
            }) else json(200, JsonObject().apply { add("rows", JsonArray()); addProperty("more", false) })
            "/v1/history/get_key_accounts" -> json(200, JsonObject().apply {
                val key = body.get("public_key")?.asString
                add("account_names", JsonArray().apply { accounts.values.filter { it.publicKey == key }.forEach { add(it.name) } })
            })
            "/v1/chain/push_transaction" -> push(body)
            "/v2/history/get_actions" -> history(call.params)
            else -> notFound(call)
        }
    }

    private fun account(a: Account) = JsonObject().apply {
        addProperty("account_name", a.name)
        addProperty("created", "2020-01-01T00:00:00.000")
        addProperty("core_liquid_balance", eos(a.balance))
        addProperty("ram_quota", a.ramQuota)
        addProperty("ram_usage", a.ramUsage)
        // CPU and NET limits are fixed multiples of the account's own stake, with nothing used. A
        // node instead shares limits out by stake against the whole network and reports usage.
        add("cpu_limit", limit(a.cpuWeight.multiply(BigDecimal(10_000)).toLong()))
        add("net_limit", limit(a.netWeight.multiply(BigDecimal(100_000)).toLong()))
        add("self_delegated_bandwidth", JsonObject().apply {
            addProperty("from", a.name); addProperty("to", a.name)
            addProperty("net_weight", eos(a.netWeight)); addProperty("cpu_weight", eos(a.cpuWeight))
        })
        add("total_resources", JsonObject().apply {
            addProperty("owner", a.name); addProperty("ram_bytes", a.ramQuota)
            addProperty("net_weight", eos(a.netWeight)); addProperty("cpu_weight", eos(a.cpuWeight))
        })
        a.refundTime?.let { t ->
            add("refund_request", JsonObject().apply {
                addProperty("owner", a.name)
                addProperty("request_time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(t))
                addProperty("net_amount", eos(a.refundNet)); addProperty("cpu_amount", eos(a.refundCpu))
            })
        }
    }

    private fun limit(max: Long) = JsonObject().apply {
        addProperty("used", 0); addProperty("available", max); addProperty("max", max)
    }

    /** Checks the signature against each actor's key, then applies the actions, or none of them. */
    private fun push(body: JsonObject): Answer {
        val packed = unhex(body.get("packed_trx")?.asString ?: return error("missing packed_trx"))
        // Here packed_trx is UTF-8 JSON that carries its own chain_id, and the signature is hex
        // after SIG_K1_ over the sha256 of those bytes alone. A real node takes a binary
        // packed_trx and base58 signatures, and signs over the chain id together with the
        // transaction.
        val transaction = JsonParser.parseString(String(packed, Charsets.UTF_8)).asJsonObject
        if (transaction.get("chain_id")?.asString != chainId) return error("chain id mismatch")
        val signature = unhex(body.getAsJsonArray("signatures")?.firstOrNull()?.asString?.removePrefix("SIG_K1_").orEmpty())
        val signer = if (signature.size == 65) recoverCompressedKey(signature, Hash.sha256(packed)) else null
        val actions = transaction.getAsJsonArray("actions").map { it.asJsonObject }
        val staged = accounts.values.associateWith { snapshot(it) }
        val id = hex(Hash.sha256(packed))
        for (action in actions) {
            val actor = action.getAsJsonArray("authorization")[0].asJsonObject.get("actor").asString
            val account = accounts[actor] ?: return error("unknown key (account $actor)")
            if (signer == null || !signer.contentEquals(keyBytes(account.publicKey))) {
                return error("transaction declares authority '{\"actor\":\"$actor\",\"permission\":\"active\"}', but does not have signatures for it.")
            }
            // On a failed action only balance, stake weights and RAM quota are put back. The RAM
            // market, refund fields and transfers recorded by earlier actions stay, whereas a node
            // reverts the whole transaction.
            apply(id, action)?.let { problem ->
                staged.forEach { (a, s) -> restore(a, s) }
                return error(problem)
            }
        }
        headBlock++
        return json(200, JsonObject().apply {
            addProperty("transaction_id", id)
            add("processed", JsonObject().apply { addProperty("id", id); addProperty("block_num", headBlock) })
        })
    }

    /** Applies one action; answers the node's assertion message when it fails. */
    private fun apply(id: String, action: JsonObject): String? {
        val d = action.getAsJsonObject("data")
        fun amount(key: String) = BigDecimal(d.get(key).asString.substringBefore(" "))
        fun spend(a: Account, value: BigDecimal): String? =
            if (a.balance < value) "assertion failure with message: overdrawn balance" else { a.balance -= value; null }
        return when (action.get("name").asString) {
            "transfer" -> {
                val from = accounts.getValue(d.get("from").asString)
                val to = accounts[d.get("to").asString] ?: return "assertion failure with message: to account does not exist"
                val value = amount("quantity")
                spend(from, value) ?: run {
                    to.balance += value
                    transfers += Transfer(id, Instant.now(), from.name, to.name, value, d.get("memo")?.asString.orEmpty())
                    null
                }
            }
            "delegatebw" -> {
                val net = amount("stake_net_quantity")
                val cpu = amount("stake_cpu_quantity")
                val receiver = accounts[d.get("receiver").asString] ?: return "assertion failure with message: receiver does not exist"
                spend(accounts.getValue(d.get("from").asString), net + cpu) ?: run {
                    receiver.netWeight += net
                    receiver.cpuWeight += cpu
                    null
                }
            }
            "undelegatebw" -> {
                val from = accounts.getValue(d.get("from").asString)
                val net = amount("unstake_net_quantity")
                val cpu = amount("unstake_cpu_quantity")
                if (net > from.netWeight || cpu > from.cpuWeight) "assertion failure with message: insufficient staked bandwidth"
                else {
                    from.netWeight -= net; from.cpuWeight -= cpu
                    from.refundNet += net; from.refundCpu += cpu
                    // The refund is only recorded and nothing here pays it back into the balance,
                    // while a node returns it after the unstaking wait.
                    from.refundTime = Instant.now()
                    null
                }
            }
            "buyrambytes" -> {
                val bytes = d.get("bytes").asLong
                val receiver = accounts[d.get("receiver").asString] ?: return "assertion failure with message: receiver does not exist"
                // RAM is priced as quote times bytes over base with no fee, whereas the system
                // contract also takes 0.5 % on each RAM purchase or sale.
                val cost = ramQuote.multiply(BigDecimal(bytes)).divide(ramBase, 4, RoundingMode.UP)
                spend(accounts.getValue(d.get("payer").asString), cost) ?: run {
                    receiver.ramQuota += bytes
                    ramQuote += cost; ramBase -= BigDecimal(bytes)
                    null
                }
            }
            "sellram" -> {
                val account = accounts.getValue(d.get("account").asString)
                val bytes = d.get("bytes").asLong
                if (account.ramQuota - account.ramUsage < bytes) "assertion failure with message: insufficient quota"
                else {
                    val proceeds = ramQuote.multiply(BigDecimal(bytes)).divide(ramBase, 4, RoundingMode.DOWN)
                    account.ramQuota -= bytes; account.balance += proceeds
                    ramQuote -= proceeds; ramBase += BigDecimal(bytes)
                    null
                }
            }
            else -> "action's code parameter is not a valid account: ${action.get("name").asString}"
        }
    }

    private fun snapshot(a: Account) = listOf(a.balance, a.cpuWeight, a.netWeight, BigDecimal(a.ramQuota))

    private fun restore(a: Account, s: List<BigDecimal>) {
        a.balance = s[0]; a.cpuWeight = s[1]; a.netWeight = s[2]; a.ramQuota = s[3].toLong()
    }

    /** The transfers of an account, newest first, as Hyperion's get_actions gives them. */
    private fun history(p: Map<String, String>): Answer {
        val account = p["account"].orEmpty()
        val list = transfers.filter { it.from == account || it.to == account }.reversed()
            .drop(p["skip"]?.toIntOrNull() ?: 0).take(p["limit"]?.toIntOrNull() ?: 100)
        return json(200, JsonObject().apply {
            add("actions", JsonArray().apply {
                list.forEach { t ->
                    add(JsonObject().apply {
                        addProperty("trx_id", t.id)
                        addProperty("timestamp", time(t.time))
                        add("act", JsonObject().apply {
                            addProperty("account", "eosio.token"); addProperty("name", "transfer")
                            add("data", JsonObject().apply {
                                addProperty("from", t.from); addProperty("to", t.to)
                                addProperty("amount", t.amount.toPlainString()); addProperty("symbol", "EOS")
                                addProperty("quantity", eos(t.amount)); addProperty("memo", t.memo)
                            })
                        })
                    })
                }
            })
        })
    }

    /**
     * The key text's trailing checksum is dropped without being checked, unlike EOS key parsing,
     * which verifies it.
     */
    private fun keyBytes(text: String) = Base58.decodeNoCheck(text.removePrefix("EOS"))?.copyOfRange(0, 33)

    private fun error(message: String) = json(500, JsonObject().apply {
        addProperty("code", 500)
        addProperty("message", "Internal Service Error")
        add("error", JsonObject().apply {
            addProperty("code", 3050003)
            addProperty("what", message)
            add("details", JsonArray().apply { add(JsonObject().apply { addProperty("message", message) }) })
        })
    })

    private fun eos(v: BigDecimal) = v.setScale(4, RoundingMode.DOWN).toPlainString() + " EOS"

    private fun time(t: Instant) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC).format(t)

    private fun blockId(num: Long) = "%016x".format(num) + hex(Hash.sha256(num.toString().toByteArray())).substring(16)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun unhex(t: String) = ByteArray(t.length / 2) { t.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

/**
 * The wallet-core stand-in's signed envelope (hex of the JSON body, then a 65-byte signature over its
 * sha256): the raw bytes, the body and the compressed key that signed it.
 */
internal data class SignedEnvelope(val raw: ByteArray, val tx: JsonObject, val key: ByteArray?) {
    companion object {
        fun open(hex: String): SignedEnvelope {
            val raw = wallet.core.jni.ChainKeys.unhex(hex)
            val signed = raw.copyOfRange(0, raw.size - 65)
            return SignedEnvelope(raw, JsonParser.parseString(signed.toString(Charsets.UTF_8)).asJsonObject,
                recoverCompressedKey(raw.copyOfRange(raw.size - 65, raw.size), Hash.sha256(signed)))
        }
    }
}

/** The compressed public key a secp256k1 signature r||s||recovery id over [digest] recovers to. */
internal fun recoverCompressedKey(signature: ByteArray, digest: ByteArray): ByteArray? {
    val point = Sign.recoverFromSignature(signature[64].toInt(),
        ECDSASignature(BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64))), digest)
        ?: return null
    val raw = point.toByteArray().let { if (it.size > 64) it.copyOfRange(it.size - 64, it.size) else ByteArray(64 - it.size) + it }
    return byteArrayOf(if (raw[63].toInt() and 1 == 0) 2 else 3) + raw.copyOfRange(0, 32)
}
