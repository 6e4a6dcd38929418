// Stand-in for the Nano node RPC NanoChannel calls (rainstorm.city/api): account_balance (with
// pending), account_info, account_representative, account_key, account_history, pending,
// block_info, block_account, work_generate and process. Each account is a chain of state blocks;
// a send leaves the amount pending for the receiver until a receive block takes it. A processed
// block must follow the account's frontier, carry the work this node generates for its root, and
// be signed (ed25519) by the account's key over the state block hash; a send lowers the balance,
// a receive raises it by exactly the pending amount it links.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.ChainKeys
import java.math.BigInteger
import java.time.Instant

class NanoNode : StandInServer.Handler {
    override val hosts = setOf("rainstorm.city")

    /** One block; [other] is the receiver of a send or the sender of a receive. */
    class Block(val hash: String, val type: String, val account: String, val other: String, val amount: BigInteger,
                val balance: BigInteger, val previous: String, val time: Long)

    val blocks = LinkedHashMap<String, Block>()
    val frontiers = HashMap<String, String>()
    val representatives = HashMap<String, String>()
    /** Send blocks not yet received, by receiver. */
    val pending = HashMap<String, MutableList<String>>()
    private val zero = "0".repeat(64)

    fun balance(account: String) = frontiers[account]?.let { blocks.getValue(it).balance } ?: BigInteger.ZERO

    /** A send from an outside account (given the funds) to [to], left pending. */
    fun send(from: String, to: String, amount: BigInteger, time: Long): Block {
        val previous = frontiers[from] ?: zero
        val hash = ChainKeys.hex(ChainKeys.blake2b("$from$to$amount$time".toByteArray(), 32)).uppercase()
        return add(Block(hash, "send", from, to, amount, BigInteger.ZERO, previous, time))
    }

    private fun add(block: Block): Block {
        blocks[block.hash] = block
        frontiers[block.account] = block.hash
        if (block.type == "send") pending.getOrPut(block.other) { ArrayList() }.add(block.hash)
        return block
    }

    /** The work this node gives for a root (a previous block hash or, for an account's first block, its key). */
    fun work(root: String) = ChainKeys.hex(ChainKeys.blake2b(ChainKeys.unhex(root), 8))

    override fun answer(call: Call): Answer {
        if (call.method != "POST") return notFound(call)
        val r = call.json().asJsonObject
        val account = r.get("account")?.asString.orEmpty()
        val out = JsonObject()
        when (r.get("action").asString) {
            "account_balance" -> {
                out.addProperty("balance", balance(account).toString())
                out.addProperty("pending", pending[account].orEmpty().sumOf { blocks.getValue(it).amount }.toString())
            }
            "account_info" -> frontiers[account]?.let { out.addProperty("frontier", it); out.addProperty("balance", balance(account).toString()) }
                ?: out.addProperty("error", "Account not found")
            "account_representative" -> representatives[account]?.let { out.addProperty("representative", it) }
                ?: out.addProperty("error", "Account not found")
            "account_key" -> out.addProperty("key", ChainKeys.hex(ChainKeys.nanoPublicKey(account)).uppercase())
            "pending" -> out.add("blocks", JsonArray().apply { pending[account].orEmpty().forEach { add(it) } })
            "block_info", "block_account" -> blocks[r.get("hash").asString]?.let { b ->
                out.addProperty("block_account", b.account); out.addProperty("account", b.account)
                out.addProperty("amount", b.amount.toString()); out.addProperty("balance", b.balance.toString())
            } ?: out.addProperty("error", "Block not found")
            "work_generate" -> { out.addProperty("work", work(r.get("hash").asString)); out.addProperty("hash", r.get("hash").asString) }
            "account_history" -> history(account, r.get("count")?.asInt ?: 10, r.get("head")?.asString, out)
            "process" -> process(r.getAsJsonObject("block"), out)
            else -> out.addProperty("error", "Unknown command")
        }
        return json(200, out)
    }

    private fun history(account: String, count: Int, head: String?, out: JsonObject) {
        if (head != null && head !in blocks) return out.addProperty("error", "Invalid block hash")
        var hash = head ?: frontiers[account]
        out.addProperty("account", account)
        out.add("history", JsonArray().apply {
            while (hash != null && hash != zero && size() < count) {
                val b = blocks.getValue(hash!!)
                add(JsonObject().apply {
                    addProperty("type", b.type); addProperty("account", b.other); addProperty("amount", b.amount.toString())
                    addProperty("local_timestamp", b.time.toString()); addProperty("hash", b.hash)
                })
                hash = b.previous
            }
        })
        if (hash != null && hash != zero) out.addProperty("previous", hash)
    }

    private fun process(block: JsonObject, out: JsonObject) {
        fun f(k: String) = block.get(k).asString
        val account = f("account")
        val key = ChainKeys.nanoPublicKey(account)
        val previous = f("previous").uppercase()
        val newBalance = BigInteger(f("balance"))
        val link = ChainKeys.unhex(f("link"))
        val hash = ChainKeys.nanoBlockHash(key, previous, f("representative"), newBalance, link)
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(key, 0)) }
        verifier.update(hash, 0, hash.size)
        val linked = blocks[ChainKeys.hex(link).uppercase()]
        val old = balance(account)
        val error = when {
            previous != (frontiers[account] ?: zero) -> "Fork"
            f("work") != work(if (previous == zero) ChainKeys.hex(key) else previous) -> "Block work is insufficient"
            !verifier.verifySignature(ChainKeys.unhex(f("signature"))) -> "Bad signature"
            newBalance < old -> null
            linked == null || linked.hash !in pending[account].orEmpty() -> "Unreceivable"
            newBalance != old + linked.amount -> "Balance and amount delta do not match"
            else -> null
        }
        if (error != null) return out.addProperty("error", error)
        representatives[account] = f("representative")
        val id = ChainKeys.hex(hash).uppercase()
        if (newBalance < old) {
            add(Block(id, "send", account, ChainKeys.nanoAddress(link), old - newBalance, newBalance, previous, Instant.now().epochSecond))
        } else {
            pending.getValue(account).remove(linked!!.hash)
            add(Block(id, "receive", account, linked.account, linked.amount, newBalance, previous, Instant.now().epochSecond))
        }
        out.addProperty("hash", id)
    }

    companion object {
        /** The nano_ address of a 32-byte public key. */
        fun address(key: ByteArray): String = ChainKeys.nanoAddress(key)
    }
}
