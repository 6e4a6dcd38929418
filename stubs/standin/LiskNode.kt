// Stand-in for a Lisk Core node's HTTP API (node01.lisk.io, testnet.lisk.io): accounts (numeric
// ...L addresses) with their balances in beddows, the transactions of an address, and the posting
// of a transfer. A posted transfer is taken when its nethash header is the network's, its
// senderId is the address of its senderPublicKey, its signature (the wallet-core stand-in's, over
// the SHA-256 of amount, recipient and timestamp) verifies under that key, its id is the one
// signed, and the sender pays amount and fee; then the balances move.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class LiskNode(override val hosts: Set<String>, private val nethash: String) : StandInServer.Handler {
    /** Beddows by address. */
    val balances = mutableMapOf<String, Long>()

    data class Tx(val id: String, val senderId: String, val recipientId: String, val amount: Long, val fee: Long, val timestamp: Long)

    /** Applied transfers, oldest first. */
    val transactions = mutableListOf<Tx>()

    override fun answer(call: Call): Answer = when {
        call.method == "GET" && call.path == "/api/accounts" -> {
            val address = call.params["address"].orEmpty()
            data(JsonArray().apply {
                balances[address]?.let { b -> add(JsonObject().apply { addProperty("address", address); addProperty("balance", b.toString()) }) }
            })
        }
        call.method == "GET" && call.path == "/api/transactions" -> {
            val address = call.params["senderIdOrRecipientId"].orEmpty()
            val offset = call.params["offset"]?.toIntOrNull() ?: 0
            val limit = call.params["limit"]?.toIntOrNull() ?: 10
            data(JsonArray().apply {
                transactions.filter { it.senderId == address || it.recipientId == address }.reversed().drop(offset).take(limit).forEach { t ->
                    add(JsonObject().apply {
                        addProperty("id", t.id)
                        addProperty("senderId", t.senderId)
                        addProperty("recipientId", t.recipientId)
                        addProperty("amount", t.amount.toString())
                        addProperty("fee", t.fee.toString())
                        addProperty("timestamp", t.timestamp)
                    })
                }
            })
        }
        call.method == "POST" && call.path == "/api/transactions" -> post(call)
        else -> notFound(call)
    }

    private fun data(data: com.google.gson.JsonElement) = json(200, JsonObject().apply { add("data", data) })

    private fun refused(status: Int, message: String) = json(status, JsonObject().apply {
        addProperty("message", message)
        add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("message", message) }) })
    })

    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun post(call: Call): Answer {
        if (call.headers.entries.firstOrNull { it.key.equals("nethash", true) }?.value != nethash) return refused(400, "Request is made on the wrong network")
        val tx = call.json().asJsonObject
        fun s(name: String) = tx.get(name)?.asString.orEmpty()
        val publicKey = unhex(s("senderPublicKey"))
        val sender = s("senderId")
        if (publicKey.size != 32 || address(publicKey) != sender) return refused(409, "Invalid sender public key")
        // The signed request, as the signer wrote it: its keys sorted, the timestamp as text.
        val signed = JsonObject().apply {
            addProperty("amount", s("amount"))
            addProperty("recipient_id", s("recipientId"))
            addProperty("timestamp", s("timestamp"))
        }.toString().toByteArray()
        val signature = unhex(s("signature"))
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(publicKey, 0)) }
        val digest = StandInSigned.sha256(signed)
        verifier.update(digest, 0, digest.size)
        if (signature.size != 64 || !verifier.verifySignature(signature)) return refused(409, "Failed to verify signature")
        val id = BigInteger(1, StandInSigned.sha256(signed + signature).copyOfRange(0, 8).reversedArray()).toString()
        if (s("id") != id) return refused(409, "Invalid transaction id")
        val amount = s("amount").toLong()
        val fee = s("fee").toLong()
        if ((balances[sender] ?: 0) < amount + fee) return refused(409, "Account does not have enough LSK: $sender")
        balances[sender] = balances.getValue(sender) - amount - fee
        balances[s("recipientId")] = (balances[s("recipientId")] ?: 0) + amount
        transactions.add(Tx(id, sender, s("recipientId"), amount, fee, s("timestamp").toLong()))
        return json(200, JsonObject().apply {
            add("data", JsonObject().apply { addProperty("message", "Transaction(s) accepted") })
            add("meta", JsonObject().apply { addProperty("status", true) })
        })
    }

    companion object {
        /** The Lisk address of a public key: the first 8 bytes of its SHA-256, little-endian, in decimal, then L. */
        fun address(publicKey: ByteArray): String =
            BigInteger(1, StandInSigned.sha256(publicKey).copyOfRange(0, 8).reversedArray()).toString() + "L"
    }
}
