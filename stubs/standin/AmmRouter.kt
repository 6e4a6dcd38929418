// Stand-in for a Uniswap-v2-style DEX on an EVM node stand-in (PancakeSwap on BSC, QuickSwap on
// Polygon) and its token list host: the factory's getPair, a pair's getReserves, the router's
// quotes (getAmountsOut / getAmountsIn along a path over the pools' reserves, less the DEX's fee)
// and the swaps the router executes from a broadcast transaction (ether or a token in, along the
// path, the output to the recipient; a token input needs the router's ERC-20 allowance; the
// minimum output, the maximum input and the deadline are checked, and the pools' reserves move).
// The router holds the pools' reserves on the node's ledger. The token list (tokens.pancakeswap.
// finance and the like) lists the wrapped coin and the node's ERC-20 contracts that have a pool.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigInteger
import org.web3j.crypto.Hash
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class AmmRouter(
    private val node: EthereumNode, router: String, factory: String, wrapped: String,
    private val feeBps: Int, override val hosts: Set<String>, private val tokenListPath: String, private val wrappedSymbol: String,
) : StandInServer.Handler {
    val router = router.lowercase()
    val factory = factory.lowercase()
    val wrapped = wrapped.lowercase()

    /** One pair's reserves, its tokens in address order. */
    class Pool(val token0: String, val token1: String, var reserve0: BigInteger, var reserve1: BigInteger)

    val pools = mutableListOf<Pool>()

    /** A pool of [a] and [b] with these reserves, held by the router (ether for the wrapped coin). */
    fun addPool(a: String, amountA: BigInteger, b: String, amountB: BigInteger) {
        val (t0, t1) = listOf(a.lowercase() to amountA, b.lowercase() to amountB).sortedBy { it.first }
        pools += Pool(t0.first, t1.first, t0.second, t1.second)
        hold(a.lowercase(), amountA); hold(b.lowercase(), amountB)
    }

    private fun hold(token: String, amount: BigInteger) {
        val book = if (token == wrapped) node.balances else node.contracts.getValue(token).balances
        book[router] = (book[router] ?: BigInteger.ZERO) + amount
    }

    private fun pool(a: String, b: String) = pools.firstOrNull { setOf(it.token0, it.token1) == setOf(a, b) }

    fun pairAddress(pool: Pool) = "0x" + Hash.sha3String(factory + pool.token0 + pool.token1).takeLast(40)

    private fun reserves(from: String, to: String): Pair<BigInteger, BigInteger> {
        val p = pool(from, to) ?: throw IllegalArgumentException("execution reverted: PancakeLibrary: INSUFFICIENT_LIQUIDITY")
        return if (p.token0 == from) p.reserve0 to p.reserve1 else p.reserve1 to p.reserve0
    }

    fun amountsOut(amount: BigInteger, path: List<String>): List<BigInteger> = path.zipWithNext().fold(listOf(amount)) { acc, (a, b) ->
        val (rIn, rOut) = reserves(a, b)
        val inWithFee = acc.last() * BigInteger.valueOf(10_000L - feeBps)
        acc + inWithFee * rOut / (rIn * BigInteger.valueOf(10_000) + inWithFee)
    }

    fun amountsIn(amount: BigInteger, path: List<String>): List<BigInteger> = path.zipWithNext().reversed().fold(listOf(amount)) { acc, (a, b) ->
        val (rIn, rOut) = reserves(a, b)
        if (acc.first() >= rOut) throw IllegalArgumentException("execution reverted: PancakeLibrary: INSUFFICIENT_LIQUIDITY")
        listOf(rIn * acc.first() * BigInteger.valueOf(10_000) / ((rOut - acc.first()) * BigInteger.valueOf(10_000L - feeBps)) + BigInteger.ONE) + acc
    }

    /** eth_call on the router, the factory or a pair; null when [to] is none of them. */
    fun call(to: String, data: String): String? {
        val w = words(data)
        return when {
            to == router && data.startsWith(selector("getAmountsOut(uint256,address[])")) -> uintArray(amountsOut(w[0], addressArray(w, 1)))
            to == router && data.startsWith(selector("getAmountsIn(uint256,address[])")) -> uintArray(amountsIn(w[0], addressArray(w, 1)))
            to == factory && data.startsWith(selector("getPair(address,address)")) ->
                "0x" + EthereumNode.word(BigInteger(pool(address(w[0]), address(w[1]))?.let(::pairAddress)?.removePrefix("0x") ?: "0", 16))
            data.startsWith(selector("getReserves()")) -> pools.firstOrNull { pairAddress(it) == to }
                ?.let { "0x" + EthereumNode.word(it.reserve0) + EthereumNode.word(it.reserve1) + EthereumNode.word(BigInteger.valueOf(System.currentTimeMillis() / 1000)) }
            else -> null
        }
    }

    /**
     * Checks a router call of [from] sending [value] wei and answers how to apply it (at a time,
     * under a hash), or throws the router's revert.
     */
    fun prepareSwap(from: String, value: BigInteger, data: String): (Long, String) -> Unit {
        val w = words(data)
        val name = listOf("swapExactETHForTokens(uint256,address[],address,uint256)", "swapETHForExactTokens(uint256,address[],address,uint256)",
            "swapExactTokensForETH(uint256,uint256,address[],address,uint256)", "swapTokensForExactETH(uint256,uint256,address[],address,uint256)",
            "swapExactTokensForTokens(uint256,uint256,address[],address,uint256)", "swapTokensForExactTokens(uint256,uint256,address[],address,uint256)")
            .firstOrNull { data.startsWith(selector(it)) } ?: throw IllegalArgumentException("execution reverted")
        val ethIn = name.startsWith("swapExactETH") || name.startsWith("swapETH")
        val exactIn = name.startsWith("swapExact")
        val args = if (ethIn) 0 else 1
        val path = addressArray(w, args + 1)
        val recipient = address(w[args + 2])
        if (w[args + 3].toLong() < System.currentTimeMillis() / 1000) throw IllegalArgumentException("execution reverted: PancakeRouter: EXPIRED")
        if (ethIn != (path.first() == wrapped) || name.contains("ForETH") != (path.last() == wrapped)) throw IllegalArgumentException("execution reverted: PancakeRouter: INVALID_PATH")
        val amounts = if (exactIn) amountsOut(if (ethIn) value else w[0], path) else amountsIn(w[0], path)
        val limit = if (ethIn) (if (exactIn) w[0] else value) else w[1]
        if (exactIn && amounts.last() < limit) throw IllegalArgumentException("execution reverted: PancakeRouter: INSUFFICIENT_OUTPUT_AMOUNT")
        if (!exactIn && amounts.first() > limit) throw IllegalArgumentException("execution reverted: PancakeRouter: EXCESSIVE_INPUT_AMOUNT")
        if (!ethIn) {
            val token = node.contracts.getValue(path.first())
            if ((token.allowances[from to router] ?: BigInteger.ZERO) < amounts.first()) throw IllegalArgumentException("execution reverted: TransferHelper: TRANSFER_FROM_FAILED")
            if ((token.balances[from] ?: BigInteger.ZERO) < amounts.first()) throw IllegalArgumentException("execution reverted: TransferHelper: TRANSFER_FROM_FAILED")
        }
        return { time, hash ->
            if (ethIn) {
                // The node moved the sent value to the router; what the route did not use comes back.
                if (value > amounts.first()) node.transfer(router, from, value - amounts.first(), time, null, hash)
            } else {
                val token = node.contracts.getValue(path.first())
                token.allowances[from to router] = token.allowances.getValue(from to router) - amounts.first()
                node.transfer(from, router, amounts.first(), time, path.first(), hash)
            }
            path.zipWithNext().forEachIndexed { i, (a, b) ->
                val p = pool(a, b)!!
                if (p.token0 == a) { p.reserve0 += amounts[i]; p.reserve1 -= amounts[i + 1] } else { p.reserve1 += amounts[i]; p.reserve0 -= amounts[i + 1] }
            }
            node.transfer(router, recipient, amounts.last(), time, path.last().takeIf { it != wrapped }, hash)
        }
    }

    /** The token list: the wrapped coin and the node's pooled ERC-20 contracts, for the node's chain. */
    override fun answer(call: Call): Answer {
        if (call.path != tokenListPath) return notFound(call)
        return json(200, JsonObject().apply {
            addProperty("name", "Stand-in token list")
            add("tokens", JsonArray().apply {
                val pooled = pools.flatMap { listOf(it.token0, it.token1) }.toSet()
                (node.contracts.entries.filter { it.key in pooled }.map { it.key to it.value } + (wrapped to null)).forEach { (address, token) ->
                    add(JsonObject().apply {
                        addProperty("chainId", node.chainId)
                        addProperty("address", address)
                        addProperty("name", token?.name ?: "Wrapped $wrappedSymbol")
                        addProperty("symbol", token?.symbol ?: "W$wrappedSymbol")
                        addProperty("decimals", token?.decimals ?: 18)
                        addProperty("logoURI", "")
                    })
                }
            })
        })
    }

    companion object {
        fun selector(signature: String) = Hash.sha3String(signature).substring(2, 10)

        private fun words(data: String): List<BigInteger> =
            data.drop(8).chunked(64).filter { it.length == 64 }.map { BigInteger(it, 16) }

        private fun address(word: BigInteger) = "0x" + word.toString(16).padStart(40, '0')

        /** The address[] whose offset (in bytes from the arguments' start) is word [index]. */
        private fun addressArray(w: List<BigInteger>, index: Int): List<String> {
            val start = w[index].toInt() / 32
            return (1..w[start].toInt()).map { address(w[start + it]) }
        }

        private fun uintArray(values: List<BigInteger>) = "0x" + EthereumNode.word(BigInteger.valueOf(32)) +
            EthereumNode.word(BigInteger.valueOf(values.size.toLong())) + values.joinToString("") { EthereumNode.word(it) }
    }
}
