// Stand-in for the Ethereum mainnet JSON-RPC nodes the app names (mainnet.infura.io, and
// cloudflare-eth.com, which the custom node menu offers): one small ledger of ether balances,
// ERC-20 contracts and transfers, from which every answer is computed; single and batch requests.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigInteger
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json

class EthereumNode : StandInServer.Handler {
    override val hosts = setOf("mainnet.infura.io", "cloudflare-eth.com")

    class Erc20(val name: String, val symbol: String, val decimals: Int) {
        val balances = mutableMapOf<String, BigInteger>()
    }

    /** One transfer on the ledger: ether when [contract] is null, else that token's. */
    class Transfer(val hash: String, val from: String, val to: String, val value: BigInteger, val time: Long, val contract: String?)

    /** Ether balances in wei, by lower-case address. */
    val balances = mutableMapOf<String, BigInteger>()
    /** ERC-20 contracts by lower-case address. */
    val contracts = mutableMapOf<String, Erc20>()
    val transfers = mutableListOf<Transfer>()
    /** Signed transactions the app broadcast, as raw hex. */
    val rawTransactions = mutableListOf<String>()
    var gasPrice: BigInteger = BigInteger.valueOf(20_000_000_000)

    /** Moves [value] from one address to another (ether, or the [contract]'s token) and records it. */
    fun transfer(from: String, to: String, value: BigInteger, time: Long, contract: String? = null): Transfer {
        val book = contract?.let { contracts.getValue(it.lowercase()).balances } ?: balances
        book[from.lowercase()] = (book[from.lowercase()] ?: BigInteger.ZERO) - value
        book[to.lowercase()] = (book[to.lowercase()] ?: BigInteger.ZERO) + value
        val hash = org.web3j.crypto.Hash.sha3String("$from$to$value$time${contract.orEmpty()}${transfers.size}")
        return Transfer(hash, from.lowercase(), to.lowercase(), value, time, contract?.lowercase()).also { transfers.add(it) }
    }

    override fun answer(call: Call): Answer = when (val request = call.json()) {
        is JsonArray -> json(200, JsonArray().apply { request.forEach { add(reply(it.asJsonObject)) } })
        else -> json(200, reply(request.asJsonObject))
    }

    private fun reply(request: JsonObject) = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", request.get("id"))
        val params = request.getAsJsonArray("params") ?: JsonArray()
        when (request.get("method").asString) {
            // The next nonce is the count already broadcast.
            "eth_getTransactionCount" -> addProperty("result", quantity(BigInteger.valueOf(rawTransactions.size.toLong())))
            "eth_sendRawTransaction" -> {
                val raw: String = params[0].asString
                rawTransactions.add(raw)
                addProperty("result", org.web3j.crypto.Hash.sha3(raw))
            }
            "eth_getBalance" -> addProperty("result", quantity(balances[params[0].asString.lowercase()] ?: BigInteger.ZERO))
            "eth_gasPrice" -> addProperty("result", quantity(gasPrice))
            "eth_estimateGas" -> {
                val data = params[0].asJsonObject.get("data")?.asString.orEmpty().removePrefix("0x")
                addProperty("result", quantity(BigInteger.valueOf(if (data.isEmpty()) 21_000 else 60_000)))
            }
            "eth_call" -> addProperty("result", call(params[0].asJsonObject))
            else -> add("error", JsonObject().apply { addProperty("message", "unsupported") })
        }
    }

    /** A contract read: name, symbol, decimals and balanceOf of a known ERC-20; "0x" where no contract is. */
    private fun call(tx: JsonObject): String {
        val token = contracts[tx.get("to").asString.lowercase()] ?: return "0x"
        val data = tx.get("data").asString.removePrefix("0x")
        return when (data.take(8)) {
            "06fdde03" -> abiString(token.name)
            "95d89b41" -> abiString(token.symbol)
            "313ce567" -> "0x" + word(BigInteger.valueOf(token.decimals.toLong()))
            "70a08231" -> "0x" + word(token.balances["0x" + data.substring(8).takeLast(40)] ?: BigInteger.ZERO)
            else -> "0x"
        }
    }

    companion object {
        fun quantity(n: BigInteger) = "0x" + n.toString(16)
        fun word(n: BigInteger) = n.toString(16).padStart(64, '0')
        fun abiString(s: String): String {
            val bytes = s.toByteArray()
            val data = bytes.joinToString("") { "%02x".format(it) }.padEnd((bytes.size + 31) / 32 * 64, '0')
            return "0x" + word(BigInteger.valueOf(32)) + word(BigInteger.valueOf(bytes.size.toLong())) + data
        }
    }
}
