// Stand-in for the Etherscan explorer and the explorers of the same API (BscScan, PolygonScan,
// HecoInfo), one instance per network: its API host (txlist and tokentx of an address) and its
// site's address page (the token holdings the app reads from it), both read from that network's
// node stand-in's ledger.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class Etherscan(
    private val node: EthereumNode,
    private val apiHost: String = "api.etherscan.io",
    private val siteHost: String = "etherscan.io",
    /** The token standard the site's address page names (ERC20, BEP20, HRC20...). */
    private val standard: String = "ERC20"
) : StandInServer.Handler {
    override val hosts = setOf(apiHost, siteHost)

    override fun answer(call: Call): Answer = when {
        call.host == apiHost && call.path == "/api" -> api(call.params)
        call.host == siteHost && call.path.startsWith("/address/") -> Answer(200, addressPage(call.path.removePrefix("/address/")), "text/html")
        else -> notFound(call)
    }

    private fun api(params: Map<String, String>): Answer {
        val address = params.getValue("address").lowercase()
        val tokens = params["action"] == "tokentx"
        val size = params["offset"]?.toIntOrNull() ?: 20
        val page = params["page"]?.toIntOrNull() ?: 1
        val rows = node.transfers
            .filter { (it.from == address || it.to == address) && (it.contract != null) == tokens }
            .filter { params["contractaddress"] == null || it.contract == params["contractaddress"]!!.lowercase() }
            .sortedByDescending { it.time }
            .drop((page - 1) * size).take(size)
        val result = JsonArray()
        rows.forEach { t ->
            result.add(JsonObject().apply {
                addProperty("hash", t.hash)
                addProperty("from", t.from)
                addProperty("to", t.to)
                addProperty("value", t.value.toString())
                addProperty("timeStamp", t.time.toString())
                addProperty("gasUsed", t.gasUsed.toString())
                addProperty("gasPrice", node.gasPrice.toString())
                addProperty("isError", "0")
                addProperty("input", "0x")
                t.contract?.let { c ->
                    val token = node.contracts.getValue(c)
                    addProperty("contractAddress", c)
                    addProperty("tokenName", token.name)
                    addProperty("tokenSymbol", token.symbol)
                    addProperty("tokenDecimal", token.decimals.toString())
                }
            })
        }
        return json(200, JsonObject().apply {
            addProperty("status", if (rows.isEmpty()) "0" else "1")
            addProperty("message", if (rows.isEmpty()) "No transactions found" else "OK")
            add("result", result)
        })
    }

    /** The address page lists, as the site does, a link for each token the address holds. */
    private fun addressPage(address: String): String = buildString {
        append("<html><body><ul>")
        node.contracts.filter { (it.value.balances[address.lowercase()] ?: BigInteger.ZERO) > BigInteger.ZERO }.keys.forEach { contract ->
            append("<li class='list-custom list-custom-$standard'><a class='link-hover d-flex justify-content-between align-items-center' href='/token/")
            // No USD value is known here: the value span stays empty, without its "$".
            append(contract).append("?a=").append(address).append("'><span class='list-usd-value d-block'></span></a></li>")
        }
        append("</ul></body></html>")
    }
}
