// Stand-in for TomoChain's explorer API (scan.tomochain.com/api: an address's transactions, a
// token's transfers of a holder) and its wallet API (wallet.tomochain.com/api: a holder's tokens),
// read from the TomoChain node stand-in's ledger.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import java.time.Instant
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class TomoScan(private val node: EthereumNode) : StandInServer.Handler {
    override val hosts = setOf("scan.tomochain.com", "wallet.tomochain.com")

    override fun answer(call: Call): Answer {
        val size = call.params["limit"]?.toIntOrNull() ?: 20
        val page = call.params["page"]?.toIntOrNull() ?: 1
        fun items(list: List<EthereumNode.Transfer>, row: (EthereumNode.Transfer) -> JsonObject) = json(200, JsonObject().apply {
            add("items", JsonArray().apply { list.sortedByDescending { it.time }.drop((page - 1) * size).take(size).forEach { add(row(it)) } })
        })
        val path = call.path
        return when {
            path.startsWith("/api/txs/listByAccount/") -> {
                val address = path.substringAfterLast('/').lowercase()
                items(node.transfers.filter { it.contract == null && (it.from == address || it.to == address) }) { t ->
                    base(t).apply {
                        addProperty("hash", t.hash)
                        // Every transaction is reported as succeeded, whatever happened to it. The
                        // TomoChain explorer reports each transaction's own status.
                        addProperty("status", true)
                        add("to_model", JsonObject().apply { addProperty("isContract", node.contracts.containsKey(t.to)) })
                    }
                }
            }
            path.startsWith("/api/token-txs/") -> {
                val contract = path.substringAfterLast('/').lowercase()
                val holder = call.params["holder"].orEmpty().lowercase()
                items(node.transfers.filter { it.contract == contract && (it.from == holder || it.to == holder) }) { t ->
                    base(t).apply {
                        addProperty("transactionHash", t.hash)
                        addProperty("address", contract)
                        addProperty("symbol", node.contracts.getValue(contract).symbol)
                        addProperty("decimals", node.contracts.getValue(contract).decimals)
                    }
                }
            }
            path == "/api/tokens" -> {
                val holder = call.params["holder"].orEmpty().lowercase()
                json(200, JsonArray().apply {
                    node.contracts.filter { (it.value.balances[holder] ?: BigInteger.ZERO).signum() > 0 }.forEach { (c, token) ->
                        add(JsonObject().apply {
                            addProperty("tokenAddress", c)
                            addProperty("name", token.name)
                            addProperty("symbol", token.symbol)
                            addProperty("decimals", token.decimals)
                            // Every token is listed as TRC21, including tokens that TomoChain
                            // itself would list as TRC20.
                            addProperty("type", "TRC21")
                            addProperty("icon", "")
                            addProperty("balance", token.balances[holder].toString())
                        })
                    }
                })
            }
            else -> notFound(call)
        }
    }

    private fun base(t: EthereumNode.Transfer) = JsonObject().apply {
        addProperty("from", t.from)
        addProperty("to", t.to)
        addProperty("value", t.value.toString())
        addProperty("timestamp", Instant.ofEpochSecond(t.time).toString())
    }
}
