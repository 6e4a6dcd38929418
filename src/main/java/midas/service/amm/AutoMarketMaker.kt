/*
 * Quotes and sends token swaps through a router contract whose addresses, fee rate, token list and
 * native token come from subclasses. initialize loads the remote token list and fills baseTokens,
 * and buildPaths uses those base tokens as hops between two tokens. getRoute batches one quote
 * call per candidate path and keeps the best one. It then adds price impact and fee from
 * calculateSlippage, which reads pool reserves through getReserves and its pairCache. swapRoute
 * turns the resulting SwapRoute into a router write whose function and native value depend on
 * where the native token sits in the path.
 */
package midas.service.amm

import app.chain2.ChainConfig
import app.http2.HttpClientFactory
import com.soywiz.klock.DateTime
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getInt
import midas.base.http.getJsonArray
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.chain.eth.data.AbiParameter
import midas.math.*
import midas.network.ChainCode
import java.math.BigInteger
import kotlin.math.pow

/**
 * Subclasses supply the router and factory addresses, fee rate, token list URL, native token,
 * network and preferred base-token symbols.
 */
abstract class AutoMarketMaker {
    private val httpClient by lazy { HttpClientFactory.createClient() }

    val maxAllowance: BigInteger = BIG_INT_ONE shl 255

    /**
     * Read by deadline(), so each swap expires this many minutes after it is built.
     */
    var deadlineMinutes: Int = 20

    /**
     * Fraction of tolerance. 0.005 lowers a quoted output of 1000 to a minimum of 995, or raises a
     * quoted input of 1000 to a maximum of 1005.
     */
    var slippage: Double = 0.005

    /**
     * Resolved again on every access from ChainConfig for channelNetwork. The cast throws
     * ClassCastException if that service's channel is not a BaseEthChannel.
     */
    val channel: BaseEthChannel get() = ChainConfig.chainServices.getChainService(channelNetwork).getChannel() as BaseEthChannel

    private var remoteTokens: List<Token> = emptyList()

    private val customTokens: MutableList<Token> = mutableListOf()

    /**
     * Builds a new list on each read with custom tokens first, so symbol lookups in initialize
     * find a custom token before a remote one.
     */
    val allTokens: List<Token> get() = customTokens + remoteTokens

    /**
     * Intermediate hops for multi-hop paths, rebuilt by initialize.
     */
    val baseTokens: MutableList<Token> = mutableListOf()

    // pair contract address -> sorted token pair
    private val pairCache: MutableMap<String, Pair<Token, Token>> = mutableMapOf()

    /**
     * Shadows Kotlin's require inside this class and throws a plain Exception with the message.
     */
    private fun require(condition: Boolean, message: String) {
        if (!condition) { throw Exception(message) }
    }

    /**
     * Orders by tokenId, ignoring case, with the lower id first. Equal ids return (tokenB,
     * tokenA). This order keys pairCache and decides which reserve belongs to which token.
     */
    private fun sortTokens(tokenA: Token, tokenB: Token): Pair<Token, Token> {
        return if (tokenA.tokenId.compareTo(tokenB.tokenId, true) < 0) { tokenA to tokenB } else { tokenB to tokenA }
    }

    /**
     * amountOutMin is the quoted output, and the minimum sent is the quote times (1 - slippage).
     * Parameters are amountIn (token-input variants only), amountOutMin, path, recipient and
     * deadline.
     */
    private suspend fun swapExactInput(amountIn: BigInteger, amountOutMin: BigInteger, path: List<Token>, privateKey: String): EthereumTransaction {
        val tokenIn = path.first()
        val tokenOut = path.last()
        val slipAmount = amountOutMin.fromBigInteger().multiplyBy(fromDouble(1 - slippage)).toBigInteger()
        val recipientAddress = channel.privateToAddress(privateKey)
        // Stays zero unless the path starts with the native token, where the input travels as the
        // transaction value instead of a parameter.
        var value = zero()
        val inputs = mutableListOf(
            AbiParameter.uint256().copy(value = slipAmount.toPrefixedHexString()),
            AbiParameter.addressArray().copy(value = path.joinToString(separator = ",") { it.tokenId }),
            AbiParameter.address().copy(value = recipientAddress),
            AbiParameter.uint256().copy(value = deadline().longToBigInteger().toPrefixedHexString()),
        )
        val functionName: String
        // Native-token detection compares tokenIds only. getRoute has already replaced
        // default-code tokens with nativeToken.
        if (tokenIn.tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
            value = amountIn
            functionName = "swapExactETHForTokens"
        } else if (tokenOut.tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
            inputs.add(0, AbiParameter.uint256().copy(value = amountIn.toPrefixedHexString()))
            functionName = "swapExactTokensForETH"
        } else {
            inputs.add(0, AbiParameter.uint256().copy(value = amountIn.toPrefixedHexString()))
            functionName = "swapExactTokensForTokens"
        }
        val tx = channel.writeContract(privateKey, routerAddress, functionName, inputs, value)
        // Records the native amount sent, or zero for token-input swaps.
        tx.amount = value
        return tx
    }

    /**
     * amountIn is the quoted input, and the maximum allowed is quote times (1 + slippage). For
     * token input it is inserted at index 1, giving amountOut, amountInMax, path, recipient,
     * deadline. For native input it is sent as value instead.
     */
    private suspend fun swapExactOutput(amountIn: BigInteger, amountOut: BigInteger, path: List<Token>, privateKey: String): EthereumTransaction {
        val tokenIn = path.first()
        val tokenOut = path.last()
        val slipAmount = amountIn.fromBigInteger().multiplyBy(fromDouble(1 + slippage)).toBigInteger()
        val recipientAddress = channel.privateToAddress(privateKey)
        var value = zero()
        val inputs = mutableListOf(
            AbiParameter.uint256().copy(value = amountOut.toPrefixedHexString()),
            AbiParameter.addressArray().copy(value = path.joinToString(separator = ",") { it.tokenId }),
            AbiParameter.address().copy(value = recipientAddress),
            AbiParameter.uint256().copy(value = deadline().longToBigInteger().toPrefixedHexString()),
        )
        val functionName: String
        if (tokenIn.tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
            value = slipAmount
            functionName = "swapETHForExactTokens"
        } else if (tokenOut.tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
            inputs.add(1, AbiParameter.uint256().copy(value = slipAmount.toPrefixedHexString()))
            functionName = "swapTokensForExactETH"
        } else {
            inputs.add(1, AbiParameter.uint256().copy(value = slipAmount.toPrefixedHexString()))
            functionName = "swapTokensForExactTokens"
        }
        val tx = channel.writeContract(privateKey, routerAddress, functionName, inputs, value)
        tx.amount = value
        return tx
    }

    /**
     * Returns (priceImpact, cumulativeFee). Price impact compares the quoted rate with the spot
     * rate implied by current reserves along the path.
     */
    private suspend fun calculateSlippage(amountIn: BigInteger, amountOut: BigInteger, path: List<Token>): Pair<Double, Double> {
        // fee compounds over every hop of the path
        var cumulativeFee = 0.0
        // Builds the fee as 1 - (1 - f)^hops by summing per-hop terms. With f = 0.003 and two
        // hops: 0.003 + 0.003·0.997 = 0.005991. Reserves are fetched one hop at a time.
        val pools = (0 until path.size - 1).map { i ->
            cumulativeFee += feeRate * (1 - feeRate).pow(i)
            getReserves(path[i], path[i + 1])
        }
        val tokenIn = path.first()
        val tokenOut = path.last()
        // Quoted output per unit of input, in whole tokens after applying each token's decimals.
        val marketRate = amountOut.fromBigInteger().movePointByPowerOfTen(-tokenOut.decimals).divideDecimal(amountIn.fromBigInteger().movePointByPowerOfTen(-tokenIn.decimals))
        // Starts from the raw input and multiplies by each pool's reserve ratio, inverted when the
        // hop's input token is the pool's second sorted token. This yields the no-fee, no-impact
        // output.
        var actualRate = amountIn.fromBigInteger()
        for ((i, pool) in pools.withIndex()) {
            val (_, poolToken1) = sortTokens(path[i], path[i + 1])
            val poolRate = pool.second.fromBigInteger().divideDecimal(pool.first.fromBigInteger())
            actualRate = actualRate.multiplyBy(if (path[i] == poolToken1) BIG_DEC_ONE.divideDecimal(poolRate) else poolRate)
        }
        // Converts the spot output into the same per-whole-unit rate as marketRate.
        actualRate = actualRate.movePointByPowerOfTen(-tokenOut.decimals).divideDecimal(amountIn.fromBigInteger().movePointByPowerOfTen(-tokenIn.decimals))
        // Example: spot rate 2.0, quoted 1.98, fee 0.003 gives 1 - 0.99 - 0.003 = 0.007.
        val priceImpact = 1 - marketRate.divideDecimal(actualRate).toDouble() - cumulativeFee
        return priceImpact to cumulativeFee
    }

    /**
     * Checks that the path has at least two tokens and that its ends differ by Token equality,
     * then dispatches on whether the input or output amount is fixed.
     */
    private suspend fun swap(amountIn: BigInteger, amountOut: BigInteger, isFixedInput: Boolean, path: List<Token>, privateKey: String): EthereumTransaction {
        require(path.size >= 2, "Path size is invalid. Minimum token in path is 2")
        require(path.first() != path.last(), "Cannot swap same token")
        return if (isFixedInput) { swapExactInput(amountIn, amountOut, path, privateKey) }
        else { swapExactOutput(amountIn, amountOut, path, privateKey) }
    }

    /**
     * Order is the direct path, then every single base-token hop, then every ordered pair of
     * distinct base tokens. k eligible base tokens give 1 + k + k(k-1) paths, so k = 3 gives 10.
     * The direct path is always at index 0.
     */
    private fun buildPaths(token0: Token, token1: Token): List<List<Token>> {
        val paths = mutableListOf<List<Token>>(listOf(token0, token1))
        // Base tokens equal to either endpoint are dropped so no path revisits an endpoint.
        val filteredTokens = baseTokens.filter {
            !it.tokenId.equals(token0.tokenId, ignoreCase = true) && !it.tokenId.equals(token1.tokenId, ignoreCase = true)
        }
        for (token2 in filteredTokens) {
            paths.add(listOf(token0, token2, token1))
            for (token3 in filteredTokens.filter { it != token2 }) {
                paths.add(listOf(token0, token2, token3, token1))
            }
        }
        return paths
    }

    /**
     * Result slots line up with the input list. Null requests, missing responses and empty decoded
     * arrays all stay as [0], so callers can always use first() and last().
     */
    private suspend fun getAmountsMultiple(requests: List<HttpProvider.JsonRpcRequest?>): List<List<BigInteger>> {
        val result = Array(requests.size) { listOf(zero()) }
        val rpcRequests = mutableListOf<HttpProvider.JsonRpcRequest>()
        for ((idx, rpcRequest) in requests.withIndex()) {
            if (rpcRequest == null) {
                result[idx] = listOf(zero())
            } else {
                // The list index becomes the JSON-RPC id, so batch responses in any order land
                // back in their own slot.
                rpcRequest.id = idx.toString()
                result[idx] = listOf<BigInteger>(zero())
            }
            if (rpcRequest != null) {
                rpcRequests.add(rpcRequest)
            }
        }
        val provider = channel.createProvider()
        for (response in provider.callBatchJsonRpc(rpcRequests)) {
            val outputHex = response.result.jsonPrimitive.content
            val amounts = channel.decodeOutput(outputHex, listOf(AbiParameter.uint256Array()))
            // Decodes a uint256 array of per-hop amounts. The id must be present or the !! throws.
            result[response.id!!.toInt()] = amounts.map { it.parseBigInteger() }.ifEmpty { listOf(zero()) }
        }
        return result.toList()
    }

    // unix time in seconds
    private fun deadline(): Long {
        // nowUnixLong is in milliseconds. For 20 minutes it adds 1,200,000 ms, then divides to
        // seconds, which is 1,200 s later than now.
        return (DateTime.nowUnixLong() + deadlineMinutes * 60 * 1000) / 1000
    }

    /**
     * Returns the pair's first two reserves in sorted-token order. The third decoded word is
     * ignored.
     */
    private suspend fun getReserves(token0: Token, token1: Token): Pair<BigInteger, BigInteger> {
        val (sortedToken0, sortedToken1) = sortTokens(token0, token1)
        // Scans cached values for the sorted pair, ignoring case. On a miss it asks the factory's
        // getPair and caches the address.
        val pairAddressKey = pairCache.filterValues {
            it.first.tokenId.equals(sortedToken0.tokenId, ignoreCase = true) && it.second.tokenId.equals(sortedToken1.tokenId, ignoreCase = true)
        }.keys.firstOrNull()
        val pairAddress = pairAddressKey ?: let {
            val addressResponse = channel.readContract(
                factoryAddress,
                "getPair",
                listOf(
                    AbiParameter.address().copy(value = sortedToken0.tokenId),
                    AbiParameter.address().copy(value = sortedToken1.tokenId)
                )
            )
            val pairAddress = channel.decodeOutput(addressResponse, listOf(AbiParameter.address())).first()
            pairCache[pairAddress] = sortedToken0 to sortedToken1
            pairAddress
        }
        val reservesResponse = channel.readContract(pairAddress, "getReserves")
        val reserves = channel.decodeOutput(reservesResponse, listOf(AbiParameter.uint256(), AbiParameter.uint256(), AbiParameter.uint256())).map { it.parseBigInteger() }
        return reserves[0] to reserves[1]
    }

    /**
     * Fetches the JSON list, keeps entries in its "tokens" array whose chainId matches the
     * channel's network, and maps them to Token. The native token's entry takes the chain's native
     * logo.
     */
    private suspend fun getTokenList(): List<Token> {

        val client = httpClient
        val urlBuilder = URLBuilder(tokenListUrl)
        val response = client.request<String>(urlBuilder.buildString()) { method = HttpMethod.Get }
        return response.parseObject().getJsonArray("tokens").map { it.jsonObject }.filter {
            it.getLong("chainId") == channel.networkParam.chainId
        }.map {
            Token(
                tokenId = it.getString("address"),
                chainCode = channelNetwork.name,
                name = it.getString("name"),
                symbol = it.getString("symbol"),
                logo = it.getString("logoURI"),
                decimals = it.getInt("decimals"),
            ).apply {
                if (tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
                    logo = channel.chainInfo.nativeToken.logo
                }
            }
        }

    }

    abstract val feeRate: Double

    abstract val routerAddress: String

    abstract val factoryAddress: String

    abstract val tokenListUrl: String

    abstract val nativeToken: Token

    abstract val channelNetwork: ChainCode

    abstract val preferredSymbols: List<String>

    /**
     * Default-code tokens are mapped to nativeToken before paths are built. A direct path whose
     * ends share a tokenId gets a null request, and so a [0] result that is filtered out.
     */
    suspend fun getRoute(amount: BigInteger, isFixedInput: Boolean, token0: Token, token1: Token): SwapRoute {
        val paths = buildPaths(if (token0.isDefaultCode) nativeToken else token0, if (token1.isDefaultCode) nativeToken else token1)
        val functionName = if (isFixedInput) { "getAmountsOut" } else { "getAmountsIn" }
        val batchRequest = paths.map {
            if (it.size == 2 && it[0].tokenId == it[1].tokenId) { return@map null }
            channel.buildCallRequest(
                routerAddress,
                functionName,
                listOf(
                    AbiParameter.uint256().copy(value = amount.toPrefixedHexString()),
                    AbiParameter.addressArray().copy(value = it.joinToString(separator = ",") { t -> t.tokenId })
                )
            )
        }
        val amountsResult = getAmountsMultiple(batchRequest)
        val bestAmount: BigInteger
        val bestIndex: Int
        // Fixed input keeps the largest final output, and fixed output keeps the smallest required
        // input. indexOfFirst over the unfiltered list picks the earliest path on ties, so shorter
        // paths win. Example: last amounts [0, 980, 990] pick index 2.
        if (isFixedInput) {
            val filteredResults = amountsResult.filter { it.last() > zero() }
            require(filteredResults.isNotEmpty(), "Insufficient liquidity for this trade")
            bestAmount = filteredResults.maxOf { it.last() }
            bestIndex = amountsResult.indexOfFirst { it.last() == bestAmount }
        } else {
            val filteredResults = amountsResult.filter { it.first() > zero() }
            require(filteredResults.isNotEmpty(), "Insufficient liquidity for this trade")
            bestAmount = filteredResults.minOf { it.first() }
            bestIndex = amountsResult.indexOfFirst { it.first() == bestAmount }
        }
        val bestPath = paths[bestIndex]
        val (amountIn, amountOut) = when (isFixedInput) {
            true -> amount to bestAmount
            false -> bestAmount to amount
        }
        val (totalSlippage, fee) = calculateSlippage(amountIn, amountOut, bestPath)
        // Fee amount is amountIn times the compounded fee fraction. For 1,000,000 in at 0.005991,
        // that is 5,991.
        val feeAmount = amountIn.fromBigInteger().multiplyBy(fromDouble(fee)).toBigInteger()
        return SwapRoute(amountIn, amountOut, totalSlippage, feeAmount, isFixedInput, bestPath)
    }

    /**
     * Writes balances onto the shared Token objects in allTokens.
     */
    suspend fun loadBalance(address: String) {
        val tokens = try {
            // An empty address or a failed lookup leaves every balance at zero.
            if (address.isEmpty()) emptyList() else channel.getBalances(address)
        } catch (e: Throwable) {
            null
        } ?: emptyList()
        for (token in allTokens) {
            // Any token whose id is the native token takes the balance of a fetched default-code
            // entry. Other tokens match by tokenId, ignoring case.
            token.balance = tokens.firstOrNull {
                token.tokenId.equals(nativeToken.tokenId, ignoreCase = true) && it.isDefaultCode ||
                    token.tokenId.equals(it.tokenId, ignoreCase = true)
            }?.balance ?: zero()
        }
    }

    /**
     * The native token is read through fetchToken, and any other token through refreshTokens,
     * taking its first result.
     */
    suspend fun getTokenBalance(address: String, token: Token): Token {

        return if (token.tokenId.equals(nativeToken.tokenId, ignoreCase = true)) {
            channel.fetchToken(address)
        } else  {
            channel.refreshTokens(address, listOf(token)).first()
        }

    }

    fun addToken(token: Token) {
        customTokens.add(token)
    }

    fun removeToken(token: Token) {
        customTokens.remove(token)
    }

    /**
     * Returns early if any tokens exist, custom ones included. A token added before the first call
     * therefore skips the remote load.
     */
    suspend fun initialize() {
        if (this.allTokens.isNotEmpty()) { return }
        this.remoteTokens = getTokenList()
        this.baseTokens.clear()
        this.baseTokens.add(nativeToken)
        // Exact, case-sensitive symbol match, taking the first token found. Symbols with no match
        // are skipped.
        preferredSymbols.forEach { symbol ->
            allTokens.firstOrNull { it.symbol == symbol }?.let { baseTokens.add(it) }
        }
    }

    /**
     * Slippage and deadline are applied now, from the current settings, not when the route was
     * quoted.
     */
    suspend fun swapRoute(route: SwapRoute, privateKey: String): EthereumTransaction =
        swap(route.amountIn, route.amountOut, route.isFixedInput, route.path, privateKey)
}
