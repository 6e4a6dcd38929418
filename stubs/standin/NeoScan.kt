// Stand-in for the NEO (legacy, 2.x) services NeoChannel calls: the NeoScan API
// (api.neoscan.io and neoscan.mywish.io /api/main_net/v1: get_balance, get_unclaimed,
// get_claimable, get_transaction, get_address_abstracts, get_all_nodes) and the full nodes it lists
// (JSON-RPC sendrawtransaction). Addresses hold NEO and GAS; NEO held accrues unclaimed GAS
// (tests set it), which becomes claimable once the address moves its NEO. A raw transaction is the
// send or claim as the wallet-core stand-in signs it (the request JSON, then a secp256r1 signature
// over its SHA-256): the signature must come from the key of the address whose balance (or
// claimable GAS) it spends; a send needs the funds, a claim takes the claimable GAS.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.bouncycastle.crypto.ec.CustomNamedCurves
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound
import wallet.core.jni.Base58
import wallet.core.jni.ChainKeys
import wallet.core.jni.Hash
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant

class NeoScan : StandInServer.Handler {
    override val hosts = setOf("api.neoscan.io", "neoscan.mywish.io", "seed1.ngd.network", "seed2.ngd.network")

    class Tx(val txid: String, val from: String, val to: String, val asset: String, val amount: BigDecimal, val time: Long)

    val balances = HashMap<String, HashMap<String, BigDecimal>>()
    val unclaimed = HashMap<String, BigDecimal>()
    val claimable = HashMap<String, BigDecimal>()
    val txs = ArrayList<Tx>()
    val raw = ArrayList<String>()

    fun balance(address: String, asset: String): BigDecimal = balances[address]?.get(asset) ?: BigDecimal.ZERO

    /** A transfer from an outside address to [to], as if already in a block. */
    fun pay(from: String, to: String, asset: String, amount: BigDecimal, time: Long) {
        balances.getOrPut(to) { HashMap() }.merge(asset, amount, BigDecimal::add)
        txs.add(Tx(ChainKeys.hex(Hash.sha256("$from$to$amount$time".toByteArray())), from, to, asset, amount, time))
    }

    override fun answer(call: Call): Answer {
        // Every call to a seed host is handled as sendrawtransaction, and the JSON-RPC method name
        // is never checked, whereas a NEO node picks its action from that method.
        if (call.host.startsWith("seed")) return sendRaw(call.json().asJsonObject)
        val p = call.path.substringAfter("/api/main_net/v1/").split('/')
        val address = p.getOrElse(1) { "" }
        val gas = (unclaimed[address] ?: BigDecimal.ZERO) + (claimable[address] ?: BigDecimal.ZERO)
        return when (p[0]) {
            "get_balance" -> json(200, JsonObject().apply {
                addProperty("address", address)
                add("balance", JsonArray().apply {
                    balances[address].orEmpty().filter { it.value.signum() > 0 }.forEach { (asset, amount) ->
                        add(JsonObject().apply {
                            addProperty("asset_hash", asset); addProperty("asset", symbol(asset)); addProperty("asset_symbol", symbol(asset))
                            addProperty("amount", amount)
                            // One unspent entry per asset holds the whole amount, with the asset
                            // hash as its txid and index 0, whereas NeoScan lists each unspent
                            // output under the id of the transaction that made it.
                            add("unspent", JsonArray().apply { add(JsonObject().apply { addProperty("txid", asset); addProperty("n", 0); addProperty("value", amount) }) })
                        })
                    }
                })
            })
            "get_unclaimed" -> json(200, JsonObject().apply { addProperty("address", address); addProperty("unclaimed", gas) })
            "get_claimable" -> json(200, JsonObject().apply {
                addProperty("address", address)
                val c = claimable[address] ?: BigDecimal.ZERO
                addProperty("unclaimed", c)
                add("claimable", JsonArray().apply {
                    // At most one claimable entry is given, tied to the address's latest outgoing
                    // transfer, whereas NeoScan lists each claimable output separately.
                    if (c.signum() > 0) add(JsonObject().apply { addProperty("txid", txs.last { it.from == address }.txid); addProperty("n", 0); addProperty("unclaimed", c) })
                })
            })
            "get_transaction" -> txs.firstOrNull { it.txid == address }?.let { t ->
                json(200, JsonObject().apply { addProperty("txid", t.txid); addProperty("time", t.time) })
            } ?: json(200, JsonObject().apply { addProperty("errors", "transaction not found") })
            "get_address_abstracts" -> json(200, JsonObject().apply {
                val all = txs.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
                val page = p.getOrNull(2)?.toIntOrNull() ?: 1
                val mine = all.drop((page - 1) * 15).take(15)
                addProperty("page_number", page); addProperty("total_pages", (all.size + 14) / 15); addProperty("total_entries", all.size)
                add("entries", JsonArray().apply {
                    mine.forEach { t ->
                        add(JsonObject().apply {
                            addProperty("txid", t.txid); addProperty("time", t.time); addProperty("asset", t.asset)
                            addProperty("amount", t.amount); addProperty("address_from", t.from); addProperty("address_to", t.to)
                        })
                    }
                })
            })
            "get_all_nodes" -> json(200, JsonArray().apply {
                // The node list and heights are fixed here, whereas NeoScan reports the nodes it
                // currently tracks.
                add(JsonObject().apply { addProperty("url", "https://seed1.ngd.network:10331"); addProperty("height", 5_000_000) })
                add(JsonObject().apply { addProperty("url", "http://seed3.ngd.network:10332"); addProperty("height", 5_000_010) })
                add(JsonObject().apply { addProperty("url", "https://seed2.ngd.network:10331"); addProperty("height", 4_999_990) })
            })
            else -> notFound(call)
        }
    }

    private fun symbol(asset: String) = if (asset == NEO) "NEO" else if (asset == GAS) "GAS" else asset

    private fun sendRaw(request: JsonObject): Answer {
        val hex = request.getAsJsonArray("params")[0].asString
        raw.add(hex)
        val bytes = ChainKeys.unhex(hex)
        val body = bytes.copyOfRange(0, bytes.size - 64)
        val tx = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
        val from = (tx.getAsJsonObject("balance") ?: tx.getAsJsonObject("claimable")).get("address").asString
        val signers = signers(bytes.copyOfRange(bytes.size - 64, bytes.size), Hash.sha256(body)).map(::address)
        val txid = ChainKeys.hex(Hash.sha256(bytes))
        fun reply(error: String?) = json(200, JsonObject().apply {
            add("id", request.get("id")); addProperty("jsonrpc", "2.0")
            if (error == null) addProperty("result", true)
            else add("error", JsonObject().apply { addProperty("code", -500); addProperty("message", error) })
        })
        if (from !in signers) return reply("Invalid signature")
        if (tx.has("claimable")) {
            val gas = claimable.remove(from) ?: return reply("No claimable GAS")
            balances.getOrPut(from) { HashMap() }.merge(GAS, gas, BigDecimal::add)
            txs.add(Tx(txid, "", from, GAS, gas, Instant.now().epochSecond))
            return reply(null)
        }
        val asset = tx.get("asset_hash").asString
        val amount = tx.get("amount").asBigDecimal
        if (balance(from, asset) < amount || (asset == NEO && amount.stripTrailingZeros().scale() > 0)) return reply("Insufficient funds")
        balances.getValue(from).merge(asset, amount.negate(), BigDecimal::add)
        val to = tx.get("to_address").asString
        balances.getOrPut(to) { HashMap() }.merge(asset, amount, BigDecimal::add)
        if (asset == NEO) unclaimed.remove(from)?.let { claimable.merge(from, it, BigDecimal::add) }
        txs.add(Tx(txid, from, to, asset, amount, Instant.now().epochSecond))
        return reply(null)
    }

    companion object {
        const val NEO = "c56f33fc6ecfcd0c225c4ab356fee59390af8560be0e930faebe74a6daff7c9b"
        const val GAS = "602c79718b16e442de58778e148d0b1084e3b2dffd5de6b7b16cee7969282de7"
        private val r1 = CustomNamedCurves.getByName("secp256r1")

        /** The address of a compressed secp256r1 public key (its verification script's hash). */
        fun address(pub: ByteArray): String = Base58.encode(byteArrayOf(0x17) + ChainKeys.hash160(byteArrayOf(0x21) + pub + byteArrayOf(0xAC.toByte())))

        /** The keys an r||s signature over [digest] can come from: Q = r⁻¹(sR − eG) for both R with x = r. */
        private fun signers(sig: ByteArray, digest: ByteArray): List<ByteArray> {
            val r = BigInteger(1, sig.copyOfRange(0, 32))
            val s = BigInteger(1, sig.copyOfRange(32, 64))
            val e = BigInteger(1, digest)
            return (2..3).mapNotNull { prefix ->
                runCatching {
                    val point = r1.curve.decodePoint(byteArrayOf(prefix.toByte()) + ChainKeys.bytes32(r))
                    point.multiply(s).subtract(r1.g.multiply(e)).multiply(r.modInverse(r1.n)).normalize().getEncoded(true)
                }.getOrNull()
            }
        }
    }
}
