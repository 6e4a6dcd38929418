// Stand-in for the Blockbook explorers of the UTXO chains (trezor.io, binancechain.io, atomicwallet
// and the chains' own Blockbook hosts for BTC, BCH, LTC, DOGE, DASH, QTUM, ZEC, XZC and DIVI), one per
// chain: a ledger of outputs per address and of transactions, from which an address's balance, its
// UTXOs and its history (api/v2/address, api/v2/utxo) are computed; the fee estimate
// (api/v2/estimatefee) from a kept rate; a broadcast transaction (api/v2/sendtx) is parsed (bitcoinj),
// its signatures checked against the outputs it spends, and it spends them and adds its outputs.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.Script
import org.bitcoinj.script.ScriptBuilder
import org.bitcoinj.script.ScriptPattern
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class UtxoBlockbook(override val hosts: Set<String>, private val p2pkh: ByteArray, private val p2sh: ByteArray) : StandInServer.Handler {
    /** One output: [address] is null for an OP_RETURN data output, whose bytes are [data]. */
    class Output(val address: String?, val value: Long, val data: ByteArray? = null)

    /** One transaction: the addresses and values it spent, its outputs, and when it was mined. */
    class Tx(val txid: String, val inputs: List<Output>, val outputs: List<Output>, val time: Long) {
        val fee: Long get() = if (inputs.isEmpty()) 0 else inputs.sumOf { it.value } - outputs.sumOf { it.value }
    }

    val transactions = mutableListOf<Tx>()
    /** Unspent outputs as "txid:vout". */
    val unspent = linkedSetOf<String>()
    /** The fee rate estimatefee answers, in coins per kilobyte. */
    var feePerKb = "0.0002"
    /** The rate for one target (its number of blocks) where one is set; the others take feePerKb. */
    val feePerKbByTarget = mutableMapOf<String, String>()
    /** Raw transactions the app broadcast, as hex. */
    val rawTransactions = mutableListOf<String>()
    /** Called with each broadcast transaction that carries an OP_RETURN output (the Omni layer reads it). */
    var onData: ((tx: Tx, sender: String) -> Unit)? = null

    private val params = MainNetParams.get()

    /** Pays [value] to [address] from [from], outside the wallet (its inputs are not on this ledger), at [time]. */
    fun receive(from: String, address: String, value: Long, time: Long): Tx =
        Tx(Sha256Hash.of("$from$address$value$time${transactions.size}".toByteArray()).toString(), listOf(Output(from, value)), listOf(Output(address, value)), time)
            .also { add(it) }

    private fun add(tx: Tx) {
        transactions.add(tx)
        tx.outputs.forEachIndexed { i, o -> if (o.address != null) unspent.add("${tx.txid}:$i") }
    }

    private fun output(ref: String): Output? = ref.split(':').let { (id, i) -> transactions.firstOrNull { it.txid == id }?.outputs?.getOrNull(i.toInt()) }

    fun utxos(address: String) = unspent.filter { output(it)?.address == address }

    fun balance(address: String) = utxos(address).sumOf { output(it)!!.value }

    private fun address(version: ByteArray, hash: ByteArray): String {
        val payload = version + hash
        return org.bitcoinj.core.Base58.encode(payload + Sha256Hash.hashTwice(payload).copyOfRange(0, 4))
    }

    private fun addressOf(script: Script): String? = when {
        ScriptPattern.isP2PKH(script) -> address(p2pkh, ScriptPattern.extractHashFromP2PKH(script))
        ScriptPattern.isP2SH(script) -> address(p2sh, ScriptPattern.extractHashFromP2SH(script))
        else -> null
    }

    /** The output script of one of this chain's addresses. */
    private fun scriptOf(address: String): Script {
        val raw = org.bitcoinj.core.Base58.decodeChecked(address)
        val hash = raw.copyOfRange(raw.size - 20, raw.size)
        return if (raw.copyOfRange(0, raw.size - 20).contentEquals(p2sh)) ScriptBuilder.createP2SHOutputScript(hash)
        else ScriptBuilder.createP2PKHOutputScript(hash)
    }

    /**
     * A node's checks: every input spends a known unspent output and its signature script spends it;
     * the outputs do not exceed the inputs. Then the inputs are spent and the outputs added.
     */
    private fun broadcast(raw: String): String {
        val tx = Transaction(params, raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val spent = tx.inputs.mapIndexed { i, input ->
            val ref = "${input.outpoint.hash}:${input.outpoint.index}"
            if (ref !in unspent) throw IllegalArgumentException("bad-txns-inputs-missingorspent")
            val prev = output(ref)!!
            input.scriptSig.correctlySpends(tx, i.toLong(), scriptOf(prev.address!!), Script.ALL_VERIFY_FLAGS)
            ref to prev
        }
        val outputs = tx.outputs.map { o ->
            val script = o.scriptPubKey
            Output(addressOf(script), o.value.value, if (ScriptPattern.isOpReturn(script)) script.chunks.getOrNull(1)?.data else null)
        }
        if (outputs.sumOf { it.value } > spent.sumOf { it.second.value }) throw IllegalArgumentException("bad-txns-in-belowout")
        spent.forEach { unspent.remove(it.first) }
        val mined = Tx(tx.txId.toString(), spent.map { it.second }, outputs, System.currentTimeMillis() / 1000)
        add(mined)
        rawTransactions.add(raw)
        if (outputs.any { it.data != null }) onData?.invoke(mined, spent.first().second.address!!)
        return mined.txid
    }

    private fun side(o: Output) = JsonObject().apply {
        addProperty("isAddress", o.address != null)
        add("addresses", JsonArray().apply { add(o.address ?: "OP_RETURN") })
        addProperty("value", o.value.toString())
    }

    override fun answer(call: Call): Answer = when {
        call.path.startsWith("/api/v2/sendtx/") -> try {
            json(200, JsonObject().apply { addProperty("result", broadcast((call.path.removePrefix("/api/v2/sendtx/").ifEmpty { call.body }).trim())) })
        } catch (e: Exception) {
            json(400, JsonObject().apply { addProperty("error", e.message ?: e.toString()) })
        }
        call.path.startsWith("/api/v2/estimatefee/") -> json(200, JsonObject().apply { addProperty("result", feePerKbByTarget[call.path.substringAfterLast('/')] ?: feePerKb) })
        call.path.startsWith("/api/v2/utxo/") -> json(200, JsonArray().apply {
            utxos(call.path.removePrefix("/api/v2/utxo/")).forEach { ref ->
                add(JsonObject().apply {
                    addProperty("txid", ref.substringBefore(':'))
                    addProperty("vout", ref.substringAfter(':').toInt())
                    addProperty("value", output(ref)!!.value.toString())
                    addProperty("confirmations", 1)
                })
            }
        })
        call.path.startsWith("/api/v2/address/") -> {
            val address = call.path.removePrefix("/api/v2/address/")
            val size = call.params["pageSize"]?.toIntOrNull() ?: 1000
            val page = call.params["page"]?.toIntOrNull() ?: 1
            val rows = transactions.filter { t -> (t.inputs + t.outputs).any { it.address == address } }.sortedByDescending { it.time }
            json(200, JsonObject().apply {
                addProperty("page", page)
                addProperty("totalPages", (rows.size + size - 1) / size)
                addProperty("address", address)
                addProperty("balance", balance(address).toString())
                addProperty("txs", rows.size)
                if (call.params["details"] != "basic") add("transactions", JsonArray().apply {
                    rows.drop((page - 1) * size).take(size).forEach { t ->
                        add(JsonObject().apply {
                            addProperty("txid", t.txid)
                            add("vin", JsonArray().apply { t.inputs.forEach { add(side(it)) } })
                            add("vout", JsonArray().apply { t.outputs.forEach { add(side(it)) } })
                            addProperty("value", t.outputs.sumOf { it.value }.toString())
                            addProperty("fees", t.fee.toString())
                            addProperty("blockTime", t.time)
                            addProperty("confirmations", 1)
                        })
                    }
                })
            })
        }
        else -> notFound(call)
    }
}
