// Stand-in for an Ethereum JSON-RPC node (mainnet.infura.io and cloudflare-eth.com, which the
// custom node menu offers, and one instance per other EVM network with its own hosts and chain id):
// a small ledger of ether balances, ERC-20 contracts and transfers, from which every answer is
// computed; single and batch requests. A broadcast raw transaction is decoded (web3j), checked
// (chain id, nonce, intrinsic gas, gas price, funds) and moves the ledger. Klaytn's klay_* methods
// are its eth_* methods.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigInteger
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json

class EthereumNode(override val hosts: Set<String> = setOf("mainnet.infura.io", "cloudflare-eth.com"), val chainId: Long = 1) : StandInServer.Handler {

    class Erc20(val name: String, val symbol: String, val decimals: Int) {
        val balances = mutableMapOf<String, BigInteger>()
        /** Allowances by (owner, spender), lower-case. */
        val allowances = mutableMapOf<Pair<String, String>, BigInteger>()
    }

    /** One transfer on the ledger: ether when [contract] is null, else that token's. */
    class Transfer(val hash: String, val from: String, val to: String, val value: BigInteger, val time: Long, val contract: String?, val gasUsed: Long = 21_000)

    /** Ether balances in wei, by lower-case address. */
    val balances = mutableMapOf<String, BigInteger>()
    /** ERC-20 contracts by lower-case address. */
    val contracts = mutableMapOf<String, Erc20>()
    val transfers = mutableListOf<Transfer>()
    /** Signed transactions the app broadcast, as raw hex. */
    val rawTransactions = mutableListOf<String>()
    var gasPrice: BigInteger = BigInteger.valueOf(20_000_000_000)
    /** The DEX whose router, factory and pairs live on this node, if any. */
    var dex: AmmRouter? = null

    /** Moves [value] from one address to another (ether, or the [contract]'s token) and records it. */
    fun transfer(from: String, to: String, value: BigInteger, time: Long, contract: String? = null,
                 hash: String = org.web3j.crypto.Hash.sha3String("$from$to$value$time${contract.orEmpty()}${transfers.size}"), gasUsed: Long = 21_000): Transfer {
        val book = contract?.let { contracts.getValue(it.lowercase()).balances } ?: balances
        book[from.lowercase()] = (book[from.lowercase()] ?: BigInteger.ZERO) - value
        book[to.lowercase()] = (book[to.lowercase()] ?: BigInteger.ZERO) + value
        return Transfer(hash, from.lowercase(), to.lowercase(), value, time, contract?.lowercase(), gasUsed).also { transfers.add(it) }
    }

    /** The broadcast transactions, decoded: sender, nonce, value, receiver, data and chain id. */
    val sent: List<SignedRawTransaction>
        get() = rawTransactions.map { TransactionDecoder.decode(it) as SignedRawTransaction }

    /** The next nonce of [address]: how many transactions it has broadcast. */
    fun nonceOf(address: String) = sent.count { it.from.equals(address, true) }.toLong()

    /**
     * A raw transaction as a node takes it: refused for another chain, a used nonce, a gas limit
     * under the intrinsic 21,000 gas, a gas price of 0 or too little ether for value and gas; else
     * the gas (the estimate's amount) and the ether or the ERC-20 transfer(address,uint256) it
     * carries move the ledger and show in the history.
     */
    private fun broadcast(raw: String): String {
        val tx = TransactionDecoder.decode(raw) as SignedRawTransaction
        val from = tx.from.lowercase()
        if ((tx.chainId ?: chainId) != chainId) throw IllegalArgumentException("invalid chain id")
        if (tx.nonce.toLong() < nonceOf(from)) throw IllegalArgumentException("nonce too low")
        if (tx.nonce.toLong() > nonceOf(from)) throw IllegalArgumentException("nonce too high")
        if (tx.gasLimit < BigInteger.valueOf(21_000)) throw IllegalArgumentException("intrinsic gas too low")
        if (tx.gasPrice.signum() <= 0) throw IllegalArgumentException("transaction underpriced")
        val data = tx.data.orEmpty().removePrefix("0x")
        val gasUsed = estimate(data)
        val cost = tx.value + tx.gasPrice * BigInteger.valueOf(tx.gasLimit.toLong().coerceAtMost(gasUsed))
        if ((balances[from] ?: BigInteger.ZERO) < tx.value + tx.gasPrice * tx.gasLimit) throw IllegalArgumentException("insufficient funds for gas * price + value")
        val token = contracts[tx.to.lowercase()]?.takeIf { data.startsWith("a9059cbb") }
        val amount = token?.let { BigInteger(data.substring(72, 136), 16) }
        if (token != null && (token.balances[from] ?: BigInteger.ZERO) < amount) throw IllegalArgumentException("execution reverted: transfer amount exceeds balance")
        val swap = dex?.takeIf { tx.to.equals(it.router, true) }?.prepareSwap(from, tx.value, data)
        val hash = org.web3j.crypto.Hash.sha3(raw)
        rawTransactions.add(raw)
        balances[from] = (balances[from] ?: BigInteger.ZERO) - (cost - tx.value)
        val time = System.currentTimeMillis() / 1000
        if (token != null) transfer(from, "0x" + data.substring(32, 72), amount!!, time, tx.to, hash, gasUsed)
        else transfer(from, tx.to, tx.value, time, null, hash, gasUsed)
        // approve(spender, amount) on a known ERC-20
        if (data.startsWith("095ea7b3")) contracts[tx.to.lowercase()]?.allowances?.put(from to "0x" + data.substring(32, 72), BigInteger(data.substring(72, 136), 16))
        swap?.invoke(time, hash)
        return hash
    }

    private fun estimate(data: String) = if (data.isEmpty()) 21_000L else 60_000L

    override fun answer(call: Call): Answer = when (val request = call.json()) {
        is JsonArray -> json(200, JsonArray().apply { request.forEach { add(reply(it.asJsonObject)) } })
        else -> json(200, reply(request.asJsonObject))
    }

    private fun reply(request: JsonObject) = JsonObject().apply {
        addProperty("jsonrpc", "2.0")
        add("id", request.get("id"))
        val params = request.getAsJsonArray("params") ?: JsonArray()
        try { result(request.get("method").asString.replace("klay_", "eth_"), params) } catch (e: IllegalArgumentException) {
            add("error", JsonObject().apply { addProperty("code", -32000); addProperty("message", e.message) })
        }
    }

    private fun JsonObject.result(method: String, params: JsonArray) {
        when (method) {
            // The next nonce is the count the sender already broadcast.
            "eth_getTransactionCount" -> addProperty("result", quantity(BigInteger.valueOf(nonceOf(params[0].asString))))
            "eth_sendRawTransaction" -> addProperty("result", broadcast(params[0].asString))
            "eth_chainId" -> addProperty("result", quantity(BigInteger.valueOf(chainId)))
            "eth_getBalance" -> addProperty("result", quantity(balances[params[0].asString.lowercase()] ?: BigInteger.ZERO))
            "eth_gasPrice" -> addProperty("result", quantity(gasPrice))
            "eth_estimateGas" -> {
                val tx = params[0].asJsonObject
                val data = tx.get("data")?.asString.orEmpty().removePrefix("0x")
                // A token transfer the sender cannot cover reverts, as the contract would.
                val token = contracts[tx.get("to")?.asString.orEmpty().lowercase()]?.takeIf { data.startsWith("a9059cbb") }
                val from = tx.get("from")?.asString.orEmpty().lowercase()
                if (token != null && (token.balances[from] ?: BigInteger.ZERO) < BigInteger(data.substring(72, 136), 16))
                    throw IllegalArgumentException("execution reverted: transfer amount exceeds balance")
                addProperty("result", quantity(BigInteger.valueOf(estimate(data))))
            }
            "eth_call" -> addProperty("result", call(params[0].asJsonObject))
            // A broadcast transaction was applied when taken: its receipt says success.
            "eth_getTransactionReceipt" -> transfers.firstOrNull { it.hash == params[0].asString }
                ?.let { add("result", JsonObject().apply { addProperty("transactionHash", it.hash); addProperty("status", "0x1") }) }
                ?: add("result", com.google.gson.JsonNull.INSTANCE)
            else -> add("error", JsonObject().apply { addProperty("message", "unsupported") })
        }
    }

    /** A contract read: name, symbol, decimals and balanceOf of a known ERC-20; "0x" where no contract is. */
    private fun call(tx: JsonObject): String {
        val data = tx.get("data").asString.removePrefix("0x")
        dex?.call(tx.get("to").asString.lowercase(), data)?.let { return it }
        val token = contracts[tx.get("to").asString.lowercase()] ?: return "0x"
        return when (data.take(8)) {
            "06fdde03" -> abiString(token.name)
            "95d89b41" -> abiString(token.symbol)
            "313ce567" -> "0x" + word(BigInteger.valueOf(token.decimals.toLong()))
            "70a08231" -> "0x" + word(token.balances["0x" + data.substring(8).takeLast(40)] ?: BigInteger.ZERO)
            "dd62ed3e" -> "0x" + word(token.allowances["0x" + data.substring(32, 72) to "0x" + data.substring(96, 136)] ?: BigInteger.ZERO)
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
