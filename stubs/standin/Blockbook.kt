// Stand-in for the Blockbook explorers (etc1/etc2.trezor.io for Ethereum Classic): an address's
// transactions (api/v2/address, txslight pages) and its balance, read from that network's node
// stand-in's ledger.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class Blockbook(private val node: EthereumNode, override val hosts: Set<String>) : StandInServer.Handler {
    override fun answer(call: Call): Answer {
        if (!call.path.startsWith("/api/v2/address/")) return notFound(call)
        val address = call.path.removePrefix("/api/v2/address/").lowercase()
        val size = call.params["pageSize"]?.toIntOrNull() ?: 20
        val page = call.params["page"]?.toIntOrNull() ?: 1
        val rows = node.transfers.filter { (it.from == address || it.to == address) && it.contract == null }
            .sortedByDescending { it.time }
        fun side(a: String, value: BigInteger? = null) = JsonObject().apply {
            addProperty("isAddress", true)
            add("addresses", JsonArray().apply { add(a) })
            value?.let { addProperty("value", it.toString()) }
        }
        return json(200, JsonObject().apply {
            addProperty("page", page)
            addProperty("address", address)
            addProperty("balance", (node.balances[address] ?: BigInteger.ZERO).toString())
            add("transactions", JsonArray().apply {
                rows.drop((page - 1) * size).take(size).forEach { t ->
                    add(JsonObject().apply {
                        addProperty("txid", t.hash)
                        add("vin", JsonArray().apply { add(side(t.from)) })
                        add("vout", JsonArray().apply { add(side(t.to, t.value)) })
                        addProperty("value", t.value.toString())
                        // Fees use the node's gas price for every row rather than the price each
                        // transaction paid, which Blockbook reports.
                        addProperty("fees", (node.gasPrice * BigInteger.valueOf(t.gasUsed)).toString())
                        addProperty("blockTime", t.time)
                        // Every transaction reports 1 confirmation here, unlike Blockbook, which
                        // gives the count of blocks mined on top of it.
                        addProperty("confirmations", 1)
                    })
                }
            })
        })
    }
}
