// Stand-in for the Klaytnscope API (api-cypress.scope.klaytn.com/v1/accounts): an account's
// transactions, token transfers and token balances, read from the Klaytn node stand-in's ledger.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class KlaytnScope(private val node: EthereumNode) : StandInServer.Handler {
    override val hosts = setOf("api-cypress.scope.klaytn.com")

    override fun answer(call: Call): Answer {
        val (address, what) = call.path.removePrefix("/v1/accounts/").lowercase().split('/').let { it[0] to it.getOrElse(1) { "" } }
        val size = call.params["limit"]?.toIntOrNull() ?: 20
        val page = call.params["page"]?.toIntOrNull() ?: 1
        val mine = node.transfers.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
            .let { list -> { tokens: Boolean -> list.filter { (it.contract != null) == tokens }.drop((page - 1) * size).take(size) } }
        val result = JsonArray()
        val held = mutableSetOf<String>()
        when (what) {
            "txs" -> mine(false).forEach { t ->
                result.add(row(t).apply {
                    addProperty("txHash", t.hash)
                    addProperty("fee", (node.gasPrice * BigInteger.valueOf(t.gasUsed)).toString())
                    addProperty("txStatus", 1)
                })
            }
            "transfers" -> mine(true).forEach { t ->
                held += t.contract!!
                result.add(row(t).apply { addProperty("parentHash", t.hash); addProperty("tokenAddress", t.contract) })
            }
            "balances" -> node.contracts.filter { (it.value.balances[address] ?: BigInteger.ZERO).signum() > 0 }.forEach { (c, token) ->
                held += c
                result.add(JsonObject().apply { addProperty("tokenAddress", c); addProperty("amount", token.balances[address].toString()) })
            }
            else -> return notFound(call)
        }
        return json(200, JsonObject().apply {
            add("result", result)
            add("tokens", JsonObject().apply {
                held.forEach { c ->
                    val token = node.contracts.getValue(c)
                    add(c, JsonObject().apply {
                        addProperty("tokenAddress", c)
                        addProperty("tokenName", token.name)
                        addProperty("symbol", token.symbol)
                        addProperty("decimals", token.decimals)
                        addProperty("tokenType", "KIP7")
                        addProperty("image", "")
                    })
                }
            })
        })
    }

    private fun row(t: EthereumNode.Transfer) = JsonObject().apply {
        addProperty("fromAddress", t.from)
        addProperty("toAddress", t.to)
        addProperty("createdAt", t.time)
        addProperty("amount", t.value.toString())
    }
}
