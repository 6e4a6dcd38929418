// Stand-in for Stellar's Horizon API (horizon.stellar.org, horizon-testnet.stellar.org): accounts
// (G... addresses) with their native balance in stroops and sequence number, and transaction
// submission. A submitted envelope (the wallet-core stand-in's signed request) is taken when its
// ed25519 signature is an existing account's, its network passphrase matches, its sequence is the
// account's next and the account pays amount and fee; a payment needs an existing destination, a
// create-account a new one and at least the minimum balance; then the balances and sequence move.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.net.URLDecoder
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class Horizon : StandInServer.Handler {
    override val hosts = setOf("horizon.stellar.org", "horizon-testnet.stellar.org")

    class Account(var balance: Long, var sequence: Long = 100L shl 32)

    /** Accounts by address. */
    val accounts = mutableMapOf<String, Account>()

    /** An applied transaction: its hash, source, operation ("Payment" or "CreateAccount"), destination, stroops, fee and memo. */
    data class Tx(val hash: String, val source: String, val operation: String, val to: String, val amount: Long, val fee: Long, val memo: String)

    val transactions = mutableListOf<Tx>()

    /** Twice the base reserve: the least a new account may start with. */
    val minimumBalance = 10_000_000L

    override fun answer(call: Call): Answer = when {
        call.method == "GET" && call.path.startsWith("/accounts/") -> account(call.path.removePrefix("/accounts/"))
        call.method == "POST" && call.path == "/transactions" -> submit(form(call.body)["tx"].orEmpty())
        else -> notFound(call)
    }

    private fun form(body: String) = body.split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun account(id: String): Answer {
        val account = accounts[id] ?: return json(404, JsonObject().apply {
            addProperty("type", "https://stellar.org/horizon-errors/not_found")
            addProperty("title", "Resource Missing")
            addProperty("status", 404)
        })
        return json(200, JsonObject().apply {
            addProperty("id", id)
            addProperty("account_id", id)
            addProperty("sequence", account.sequence.toString())
            add("balances", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("balance", BigDecimal.valueOf(account.balance, 7).toPlainString())
                    addProperty("asset_type", "native")
                })
            })
        })
    }

    private fun submit(envelope: String): Answer {
        val tx = runCatching { StandInSigned(envelope) }.getOrNull() ?: return failed("tx_malformed")
        val source = accounts.keys.firstOrNull { tx.signedBy(publicKey(it)) } ?: return failed("tx_bad_auth")
        val from = accounts.getValue(source)
        if (tx.text("passphrase") != "Public Global Stellar Network ; September 2015") return failed("tx_bad_auth")
        if (tx.long("sequence") != from.sequence + 1) return failed("tx_bad_seq")
        val amount = tx.long("amount")
        val fee = tx.long("fee")
        if (from.balance < amount + fee) return failed("tx_failed", "op_underfunded")
        val to = tx.text("to_address")
        val operation = tx.text("operation_type")
        when (operation) {
            "Payment" -> if (to !in accounts) return failed("tx_failed", "op_no_destination")
            "CreateAccount" -> when {
                to in accounts -> return failed("tx_failed", "op_already_exists")
                amount < minimumBalance -> return failed("tx_failed", "op_low_reserve")
            }
            else -> return failed("tx_malformed")
        }
        from.balance -= amount + fee
        from.sequence += 1
        accounts.getOrPut(to) { Account(0) }.balance += amount
        transactions.add(Tx(tx.id, source, operation, to, amount, fee, tx.text("memo")))
        return json(200, JsonObject().apply {
            addProperty("hash", tx.id)
            addProperty("ledger", transactions.size)
            addProperty("successful", true)
        })
    }

    private fun failed(code: String, operation: String? = null) = json(400, JsonObject().apply {
        addProperty("type", "https://stellar.org/horizon-errors/transaction_failed")
        addProperty("title", "Transaction Failed")
        addProperty("status", 400)
        add("extras", JsonObject().apply {
            add("result_codes", JsonObject().apply {
                addProperty("transaction", code)
                operation?.let { add("operations", JsonArray().apply { add(it) }) }
            })
        })
    })

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /** The ed25519 public key of a G... address (its base32 payload less the version byte and checksum). */
        fun publicKey(address: String): ByteArray {
            var bits = 0
            var value = 0
            val out = java.io.ByteArrayOutputStream()
            for (c in address) {
                value = (value shl 5) or ALPHABET.indexOf(c).also { require(it >= 0) }
                bits += 5
                if (bits >= 8) { out.write((value shr (bits - 8)) and 0xff); bits -= 8 }
            }
            return out.toByteArray().copyOfRange(1, 33)
        }

        /** The G... address of an ed25519 public key (version byte 6 << 3, CRC16-XModem checksum). */
        fun address(publicKey: ByteArray): String {
            val body = byteArrayOf((6 shl 3).toByte()) + publicKey
            var crc = 0
            for (b in body) {
                crc = crc xor ((b.toInt() and 0xff) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xffff
            }
            val raw = body + byteArrayOf((crc and 0xff).toByte(), (crc shr 8).toByte())
            val sb = StringBuilder()
            var value = 0
            var bits = 0
            for (b in raw) {
                value = (value shl 8) or (b.toInt() and 0xff)
                bits += 8
                while (bits >= 5) { sb.append(ALPHABET[(value shr (bits - 5)) and 31]); bits -= 5 }
            }
            if (bits > 0) sb.append(ALPHABET[(value shl (5 - bits)) and 31])
            return sb.toString()
        }
    }
}
