// Stand-in for the KuCoin Community Chain explorer API (explorer.kcc.io/api/kcs): an address's
// transactions, its token transfers of one contract and its token balances, read from the KCC
// node stand-in's ledger.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class KccExplorer(private val node: EthereumNode) : StandInServer.Handler {
    override val hosts = setOf("explorer.kcc.io")

    override fun answer(call: Call): Answer {
        val parts = call.path.removePrefix("/api/kcs/address/").split('/')
        val address = parts.getOrElse(1) { "" }.lowercase()
        val mine = node.transfers.filter { it.from == address || it.to == address }.sortedByDescending { it.time }
        fun page(list: List<EthereumNode.Transfer>, page: Int, size: Int) = list.drop((page - 1) * size).take(size)
        val data = JsonArray()
        when (parts[0]) {
            "normal" -> page(mine.filter { it.contract == null }, parts[2].toInt(), parts[3].toInt()).forEach { t ->
                data.add(row(t).apply {
                    // The explorer gives ether values in whole coins.
                    addProperty("value", BigDecimal(t.value, 18).toPlainString())
                    addProperty("fee", BigDecimal(node.gasPrice * BigInteger.valueOf(t.gasUsed), 18).toPlainString())
                })
            }
            "tokentrans" -> page(mine.filter { it.contract == parts[2].lowercase() }, parts[3].toInt(), parts[4].toInt()).forEach { t ->
                data.add(row(t).apply { addProperty("value", t.value.toString()); add("tokenInfo", info(t.contract!!)) })
            }
            "tokenbalance" -> node.contracts.filter { (it.value.balances[address] ?: BigInteger.ZERO).signum() > 0 }.forEach { (c, token) ->
                data.add(JsonObject().apply { addProperty("balance", token.balances[address].toString()); add("tokenInfo", info(c)) })
            }
            else -> return notFound(call)
        }
        return json(200, JsonObject().apply { add("data", data) })
    }

    private fun row(t: EthereumNode.Transfer) = JsonObject().apply {
        addProperty("txid", t.hash)
        addProperty("from", t.from)
        addProperty("to", t.to)
        addProperty("time", t.time)
    }

    private fun info(contract: String) = node.contracts.getValue(contract).let { token ->
        JsonObject().apply {
            addProperty("h", contract)
            addProperty("f", token.name)
            addProperty("s", token.symbol)
            addProperty("l", "")
            addProperty("d", token.decimals)
        }
    }
}
