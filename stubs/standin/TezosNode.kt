// Stand-in for the Tezos services XTZChannel calls: a Tezos node's RPC (mainnet-tezos.giganode.io,
// tezrpc.me/zeronet: a contract's balance, counter and manager key, the head's header, preapply
// and injection) and the Tezos history of Trust Wallet's Block Atlas (blockatlas.trustwallet.com).
// Accounts hold mutez, a counter and, once revealed, their public key. An injected operation is
// the forged bytes (the wallet-core stand-in forges the operation list as its JSON) followed by
// the ed25519 signature over blake2b-256 of 0x03 and the bytes: it must verify against the
// source's revealed key (or the key its reveal carries, which must hash to the source), the
// counters must follow the account's, and the balance must pay amount and fees; then it is applied.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Base58
import wallet.core.jni.ChainKeys
import java.time.Instant

class TezosNode : StandInServer.Handler {
    override val hosts = setOf("mainnet-tezos.giganode.io", "tezrpc.me", "blockatlas.trustwallet.com")

    class Account(var mutez: Long = 0, var counter: Long = 1000, var publicKey: String? = null)

    class Op(val hash: String, val from: String, val to: String, val mutez: Long, val fee: Long, val time: Long)

    val accounts = HashMap<String, Account>()
    val ops = ArrayList<Op>()
    val injected = ArrayList<String>()
    val head = "BLockGenesisGenesisGenesisGenesisGenesisCCCCCeZiLHU"

    fun account(address: String) = accounts.getOrPut(address) { Account() }

    /** A transfer from an outside account to [to], as if already in a block. */
    fun pay(from: String, to: String, mutez: Long, time: Long) {
        account(to).mutez += mutez
        ops.add(Op("oo" + ChainKeys.hex(ChainKeys.blake2b("$from$to$mutez$time".toByteArray(), 16)), from, to, mutez, 1420, time))
    }

    override fun answer(call: Call): Answer {
        val contract = Regex("/chains/main/blocks/head/context/contracts/([^/]+)/(balance|counter|manager_key)").find(call.path)
        return when {
            contract != null -> {
                val a = account(contract.groupValues[1])
                json(200, when (contract.groupValues[2]) {
                    "balance" -> JsonPrimitive(a.mutez.toString())
                    "counter" -> JsonPrimitive(a.counter.toString())
                    else -> a.publicKey?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
                })
            }
            call.path.endsWith("/chains/main/blocks/head/header") -> json(200, JsonObject().apply {
                addProperty("chain_id", "NetXdQprcVkpaWU"); addProperty("protocol", "PsDELPH1Kxsxt8f9eWbxQeRxkjfbxoqM52jvs5Y5fBxWWh4ifpo")
                addProperty("hash", head)
            })
            call.path.endsWith("/helpers/preapply/operations") -> preapply(call.json().asJsonArray[0].asJsonObject)
            call.path.endsWith("/injection/operation") -> inject(call.json().asString)
            call.path.startsWith("/v2/tezos/transactions/") -> history(call.path.substringAfterLast('/'))
            else -> notFound(call)
        }
    }

    private fun cost(contents: List<JsonObject>) = contents.sumOf { it.get("fee").asLong + (it.get("amount")?.asLong ?: 0) }

    private fun preapply(op: JsonObject): Answer {
        val contents = op.getAsJsonArray("contents").map { it.asJsonObject }
        val short = cost(contents) > account(contents[0].get("source").asString).mutez
        return json(200, JsonArray().apply {
            add(JsonObject().apply {
                add("contents", JsonArray().apply {
                    contents.forEach { c ->
                        add(c.deepCopy().apply {
                            add("metadata", JsonObject().apply {
                                add("operation_result", JsonObject().apply {
                                    addProperty("status", if (short) "failed" else "applied")
                                    if (short) add("errors", JsonArray().apply {
                                        add(JsonObject().apply { addProperty("id", "proto.008-PtEdo2Zk.contract.balance_too_low") })
                                    })
                                })
                            })
                        })
                    }
                })
            })
        })
    }

    private fun inject(hex: String): Answer {
        injected.add(hex)
        val raw = ChainKeys.unhex(hex)
        val forged = raw.copyOfRange(0, raw.size - 64)
        val op = JsonParser.parseString(forged.toString(Charsets.UTF_8)).asJsonObject
        val tx = op.getAsJsonObject("transaction")
        val reveal = op.get("reveal").takeIf { it.isJsonObject }?.asJsonObject
        val source = tx.get("source").asString
        val a = account(source)
        val edpk = reveal?.get("public_key")?.asString ?: a.publicKey
        val key = edpk?.let { Base58.decodeCheck(it) }?.copyOfRange(4, 36)
        val verifier = Ed25519Signer().apply { key?.let { init(false, Ed25519PublicKeyParameters(it, 0)) } }
        val digest = ChainKeys.blake2b(byteArrayOf(3) + forged, 32)
        verifier.update(digest, 0, digest.size)
        val contents = listOfNotNull(reveal, tx)
        val error = when {
            key == null || address(key) != source || !verifier.verifySignature(raw.copyOfRange(raw.size - 64, raw.size)) -> "invalid_signature"
            contents.withIndex().any { (i, c) -> c.get("counter").asLong != a.counter + 1 + i } -> "counter_in_the_past"
            cost(contents) > a.mutez -> "balance_too_low"
            else -> null
        }
        if (error != null) return json(500, JsonArray().apply { add(JsonObject().apply { addProperty("kind", "temporary"); addProperty("id", "proto.$error") }) })
        a.mutez -= cost(contents)
        a.counter += contents.size
        a.publicKey = edpk
        val to = tx.get("destination").asString
        account(to).mutez += tx.get("amount").asLong
        val hash = Base58.encode(byteArrayOf(5, 116) + ChainKeys.blake2b(raw, 32))
        ops.add(Op(hash, source, to, tx.get("amount").asLong, tx.get("fee").asLong, Instant.now().epochSecond))
        return json(200, JsonPrimitive(hash))
    }

    private fun history(address: String) = json(200, JsonObject().apply {
        add("docs", JsonArray().apply {
            ops.filter { it.from == address || it.to == address }.sortedByDescending { it.time }.forEach { o ->
                add(JsonObject().apply {
                    addProperty("id", o.hash); addProperty("from", o.from); addProperty("to", o.to); addProperty("fee", o.fee.toString())
                    addProperty("date", o.time); addProperty("memo", ""); addProperty("status", "completed"); addProperty("type", "transfer")
                    add("metadata", JsonObject().apply { addProperty("value", o.mutez.toString()) })
                })
            }
        })
    })

    companion object {
        /** The tz1 address of an ed25519 public key. */
        fun address(key: ByteArray): String = Base58.encode(byteArrayOf(6, 161.toByte(), 159.toByte()) + ChainKeys.blake2b(key, 20))
    }
}
