/*
 * Builds, estimates, signs and broadcasts transactions for Ethereum-compatible chains, and reads
 * token metadata and balances, by talking to a node over JSON-RPC and handing signing and ABI
 * encoding or decoding to callRpc. Every node call goes through createProvider, which opens an
 * HttpProvider on the rpcUrl of networkParam; networkParam is picked once, on first access, from
 * mainNetParam or testNetParam. A contract send runs writeContract to build an unsigned
 * transaction with gas price and gas limit, then transfer to fill in the sender and nonce, sign it
 * and submit it through broadcast. Token lookups batch three eth_call requests per contract (name,
 * symbol, decimals) and read the answers back by position. refreshTokens reuses recent balances
 * where it can and batches balance calls for the rest.
 */
package midas.chain.eth

import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.ChainInfo
import app.wallet.bridge.HashChannel
import app.chain2.ChainConfig
import app.chain4.FeeData
import hex.HexEncoder
import io.ktor.utils.io.charsets.encodeToByteArray
import java.math.BigInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.math.parseDecimal
import midas.math.parseHexOrZero
import midas.math.toHexString
import midas.math.toPrefixedHexString
import midas.math.zero
import midas.base.http.HttpProvider
import midas.base.http.getString
import midas.base.http.parseJson
import midas.base.http.withJsonDefaults
import midas.base.model.SignResult
import midas.base.model.Token
import midas.chain.eth.data.AbiParameter
import util.data.nowMillis

/**
 * Base channel for Ethereum-compatible chains: JSON-RPC calls, ABI encoding and transaction signing.
 */
abstract class BaseEthChannel(chain: ChainInfo) : BaseChannel(chain) {

    /**
     * Lazy, so the test-net check runs once; a later change to ChainConfig does not switch
     * networks, and setRpcUrl mutates whichever instance was chosen here.
     */
    val networkParam: NetworkParam by lazy { if (ChainConfig.isTestNet()) testNetParam else mainNetParam }

    /**
     * Built from keyManager on first use and used only by toChecksumAddress for keccak256.
     */
    private val hasher: HashChannel by lazy { HashChannel(keyManager) }

    abstract val mainNetParam: NetworkParam
    abstract val testNetParam: NetworkParam

    open val tokenStandard: String = "ERC20"

    /**
     * rpcUrl is a var so setRpcUrl can replace it, and both equals and hashCode read it, so an
     * instance's hash changes after setRpcUrl.
     */
    class NetworkParam(var rpcUrl: String, val chainId: Long) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NetworkParam) return false
            if (rpcUrl != other.rpcUrl) return false
            if (chainId != other.chainId) return false
            return true
        }

        override fun hashCode(): Int {
            var result = rpcUrl.hashCode()
            result = 31 * result + chainId.hashCode()
            return result
        }

        override fun toString(): String {
            return "NetworkParam(rpcUrl=$rpcUrl, chainId=$chainId)"
        }
    }

    // ========== Signing ==========

    /**
     * Sign an Ethereum transaction through the "sign" call of [callRpc].
     */
    fun signTransaction(privateKey: String, transaction: EthereumTransaction): SignResult {
        // Amount and gas price go out as decimal strings from BigInteger.toString, and the chain
        // id comes from networkParam rather than the transaction; transfer fills a missing nonce
        // before calling this.
        return callRpc(
            "sign", JsonObject(
                mapOf(
                    "private_key" to JsonPrimitive(encodePrivateKey(privateKey)),
                    "amount" to JsonPrimitive(transaction.amount.toString()),
                    "gas_price" to JsonPrimitive(transaction.gasPrice.toString()),
                    "gas_limit" to JsonPrimitive(transaction.gasLimit),
                    "to_address" to JsonPrimitive(transaction.to),
                    "chain_id" to JsonPrimitive(networkParam.chainId),
                    "nonce" to JsonPrimitive(transaction.nonce),
                    "data" to JsonPrimitive(transaction.data)
                )
            )
        ).let { SignResult(it) }
    }

    /**
     * Mixed-case checksum address: a hex letter is upper-cased when the matching
     * nibble of the keccak256 hash of the lower-case address is 8 or more.
     */
    fun toChecksumAddress(_address: String): String {
        // Lower-casing first means the hash input is the same whatever casing the caller passes,
        // and the prefix is stripped so only the hex digits are hashed.
        val lower = _address.lowercase()
        val addrClean = HexEncoder.stripPrefix(lower)
        val hash = HexEncoder.encode(
            hasher.keccak256(Charsets.UTF_8.newEncoder().encodeToByteArray(addrClean, 0, addrClean.length))
        )
        val sb = StringBuilder("0x")
        // Address character i is paired with hex digit i of the hash; digits 0-9 are unchanged by
        // uppercaseChar, so only letters can change, e.g. 'a' paired with hash digit 'c' (12)
        // becomes 'A', paired with '7' it stays 'a'.
        for (i in addrClean.indices) {
            val c = addrClean[i]
            val hashVal = HexEncoder.digitValue(hash[i])
            val outC = if (hashVal >= 8) c.uppercaseChar() else c
            sb.append(outC)
        }
        return sb.toString()
    }

    /**
     * Normalises the parent's address to lower case; the mixed-case form is produced only by
     * toChecksumAddress.
     */
    override fun privateToAddress(privateKey: String): String {
        return super.privateToAddress(privateKey).lowercase()
    }

    // ========== Gas Estimation ==========

    override suspend fun estimateGas(txMap: HashMap<String, Any>): BigInteger {
        // Every value is turned into a JSON string with toString, so numeric fields must already
        // be hex strings, as writeContract does for "value".
        val jsonTx = txMap.mapValues { JsonPrimitive(it.value.toString()) }
        val request = buildJsonRpcRequest(
            getRpcMethodName("estimateGas"), JsonArray(listOf(JsonObject(jsonTx)))
        )
        val response = createProvider().callJsonRpc(request)
        val hex = response.result.jsonPrimitive.content
        return parseHexOrZero(hex)
    }

    open suspend fun estimateGasFor(
        from: String,
        to: String,
        data: String = "0x",
        map: HashMap<String, Any> = HashMap(),
    ): Long {
        // Writes into the caller's map, overwriting any existing from, to or data keys; the
        // default argument makes a new empty map on each call.
        map["from"] = from
        map["to"] = to
        map["data"] = data
        return estimateGas(map).toLong()
    }

    // ========== Gas Price ==========

    open suspend fun getGasPrice2(): BigInteger {
        val request = buildJsonRpcRequest(
            getRpcMethodName("gasPrice"), JsonArray(emptyList())
        )
        val response = createProvider().callJsonRpc(request)
        val currentGasPrice = response.result.jsonPrimitive.content
        return parseHexOrZero(currentGasPrice)
    }

    // ========== Nonce ==========

    open suspend fun getNonce(fromAddress: String): Long {
        val request = buildJsonRpcRequest(
            getRpcMethodName("getTransactionCount"),
            JsonArray(
                listOf(
                    JsonPrimitive(fromAddress),
                    JsonPrimitive("latest")
                )
            )
        )
        val response = createProvider().callJsonRpc(request)
        val nonceHex = response.result.jsonPrimitive.content
        return parseHexOrZero(nonceHex).toLong()
    }

    // ========== Gas Fee ==========

    open suspend fun getGasFee(): FeeData {
        // Only the legacy gas price from eth_gasPrice is wrapped; no other fee fields are fetched
        // here.
        val gasPrice = getGasPrice2()
        return FeeData(gasPrice)
    }

    // ========== Native balance ==========

    /**
     * Get the native coin balance for a wallet address.
     */
    override suspend fun getChainBalance(address: String): Token {
        // The native token is copied so refreshTokens writes the balance onto the copy instead of
        // the shared chainInfo.nativeToken.
        return refreshTokens(address, listOf(chainInfo.nativeToken.copy())).first()
    }

    /**
     * Builds an unsigned [EthereumTransaction] that calls [method] on a contract.
     */
    suspend fun writeContract(
        privateKey: String, toAddress: String,
        method: String, params: List<AbiParameter>,
        value: BigInteger
    ): EthereumTransaction {
        val fromAddress = privateToAddress(privateKey)
        val data = encodeAbi(method, params)
        val gasPrice = getGasPrice2()
        val txMap = hashMapOf<String, Any>()
        // A "value" field is sent only for a positive amount; zero or negative leaves the estimate
        // without one.
        if (value > zero()) {
            // Leading zeros are trimmed from the hex digits, e.g. "0100" becomes "0x100".
            txMap["value"] = "0x" + value.toHexString().trimStart('0')
        }
        // The value returned by privateToAddress is used as the sender for the estimate and the
        // transaction; nonce stays null so transfer can fill it.
        val gasLimit = estimateGasFor(from = fromAddress, to = toAddress, data = data, map = txMap)

        // nonce is left null here; transfer looks it up with getNonce just before signing.
        return EthereumTransaction(
            from = fromAddress,
            to = toAddress,
            nonce = null,
            amount = value,
            gasPrice = gasPrice,
            gasLimit = gasLimit,
            data = encodeAbi(method, params)
        )
    }

    // ========== ABI encoding ==========

    open fun encodeAbi(name: String, params: List<AbiParameter>): String {
        // The request object is serialised with the withJsonDefaults configuration and sent as the
        // "encodeAbi" call; the hex string in the result is returned as is.
        val json = withJsonDefaults(Json)
        val req = EncodeAbiReq(name, params)
        val result = callRpc("encodeAbi", json.encodeToJsonElement(EncodeAbiReq.serializer(), req))
        return result.jsonPrimitive.content
    }

    @Serializable
    private data class EncodeAbiReq(
        val name: String,
        val parameters: List<AbiParameter>
    )

    /**
     * Any failure, including a result that is not an array of objects with "value", yields an
     * empty list, so callers detect errors by size, as parseTransfer does with its size check of
     * 2.
     */
    open fun decodeAbi(name: String, data: String, params: List<AbiParameter>): List<String> {
        return try {
            val json = withJsonDefaults(Json)
            val req = DecodeAbiReq(name, data, params)
            val result = callRpc("decodeAbi", json.encodeToJsonElement(DecodeAbiReq.serializer(), req))
            (result.jsonArray.map { it.jsonObject.getString("value") })
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The name is left empty because only the output types drive decoding; unlike decodeAbi the
     * result array holds plain primitives, and failures also give an empty list.
     */
    fun decodeOutput(data: String, outputTypes: List<AbiParameter>): List<String> {
        return try {
            val json = withJsonDefaults(Json)
            val req = DecodeAbiReq("", data, outputTypes)
            val result = callRpc("decodeOutputAbi", json.encodeToJsonElement(DecodeAbiReq.serializer(), req))
            (result.jsonArray.map { it.jsonPrimitive.content })
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Serializable
    private data class DecodeAbiReq(
        val name: String,
        val data: String,
        val parameters: List<AbiParameter>
    )

    // ========== ERC20 Transfer helpers ==========

    fun encodeTransfer(toAddress: String, amount: BigInteger): String {
        /**
         * The amount is passed as a prefixed hex string in the uint256 parameter; the recipient
         * goes in the address parameter unchanged.
         */
        val inputs = listOf(
            AbiParameter.address().copy(value = toAddress),
            AbiParameter.uint256().copy(value = amount.toPrefixedHexString())
        )
        return encodeAbi("transfer", inputs)
    }

    /**
     * Decodes ERC20 transfer call data into the recipient address and the amount.
     */
    fun parseTransfer(data: String): Pair<String, String>? {
        // Non-hex data, or data that does not start with the transfer selector, returns null
        // without calling decodeAbi.
        if (HexEncoder.isHex(data)) {
            if (data.startsWith("0xa9059cbb")) {
                val types = listOf(AbiParameter.address(), AbiParameter.uint256())
                val decoded = decodeAbi("transfer", data, types)
                // The recipient is lower-cased; the amount string is returned exactly as decodeAbi
                // gave it.
                return if (decoded.size == 2) Pair(decoded[0].lowercase(), decoded[1])
                else null
            }
        }
        return null
    }

    // ========== Transaction ==========

    suspend fun broadcast(signResult: SignResult): BroadcastResponse {
        // The node's result is taken as the transaction hash; the message text is fixed.
        val request = buildJsonRpcRequest(
            getRpcMethodName("sendRawTransaction"),
            JsonArray(listOf(JsonPrimitive(signResult.signedTx)))
        )
        val response = createProvider().callJsonRpc(request)
        val hash = response.result.jsonPrimitive.content
        return BroadcastResponse(hash, "Created transaction success!")
    }

    open suspend fun transfer(privateKey: String, tx: EthereumTransaction): BroadcastResponse {
        // A null or empty sender is derived from the private key, so writeContract output and
        // hand-built transactions both work.
        val from = if (tx.from.isNullOrEmpty()) privateToAddress(privateKey) else tx.from
        // The nonce is read at "latest", so two transfers sent before the first is mined can get
        // the same nonce unless the caller sets it.
        val nonce = tx.nonce ?: getNonce(from)
        val newTx = tx.copy(from = from, nonce = nonce)
        val signResult = signTransaction(privateKey, newTx)
        return broadcast(signResult)
    }

    open suspend fun getTransactionReceipt(hash: String): JsonElement {
        val request = buildJsonRpcRequest(
            getRpcMethodName("getTransactionReceipt"), JsonArray(listOf(JsonPrimitive(hash)))
        )
        return createProvider().callJsonRpc(request).result
    }

    /**
     * A null receipt (not mined yet), a non-object result, or any status other than "0x0" or "0x1"
     * all map to "Pending".
     */
    open suspend fun getTransactionStatus(hash: String): String {
        val r = getTransactionReceipt(hash)
        val status = (r as? JsonObject)?.getString("status")
        return when (status) {
            "0x0" -> "Failed"
            "0x1" -> "Succeed"
            else  -> "Pending"
        }
    }

    /**
     * Returns the raw hex output of eth_call; decoding is left to the caller, e.g. via
     * decodeOutput.
     */
    suspend fun readContract(contract: String, method: String, params: List<AbiParameter> = emptyList()): String {
        val request = buildCallRequest(contract, method, params)
        val result = createProvider().callJsonRpc(request).result
        return result.jsonPrimitive.content
    }

    // ========== Token Info from Contract ==========

    override suspend fun getTokenInfo(address: String): Token? {
        // Three requests are built in the order name, symbol, decimals, and txData is indexed 0,
        // 1, 2 to match.
        val requests = buildTokenInfoRequests(address)
        val responses = createProvider().callBatchJsonRpc(requests)
        val txData = responses.map { it.result.jsonPrimitive.content }
        return Token(
            tokenId = address,
            chainCode = chainInfo.nativeToken.symbol,
            name = HexEncoder.decodeString(txData[0]),
            symbol = HexEncoder.decodeString(txData[1]),
            decimals = HexEncoder.decodeInt(txData[2])
        ).apply {
            // The logo path uses the native token's name lower-cased with spaces removed, plus the
            // checksum form of the contract address.
            val n = chainInfo.nativeToken.name.lowercase().replace(" ", "")
            logo = "https://raw.githubusercontent.com/example-owner/assets/master/blockchains/$n/assets/${toChecksumAddress(address)}/logo.png"
        }.takeIf { it.name.isNotEmpty() && it.symbol.isNotEmpty() }
    }

    override suspend fun fetchTokens(contract: List<String>): List<Token> {
        // A leading "SYMBOL@" prefix is removed before querying, e.g. "ETH@0xabc" is queried as
        // 0xabc, while the Token keeps the full string as tokenId.
        val requests = contract.flatMap { buildTokenInfoRequests(it.removePrefix("${chainInfo.nativeToken.symbol}@")) }
        val responses = createProvider().callBatchJsonRpc(requests)
        val data = responses.map { it.result.jsonPrimitive.content }
        // i advances three times per contract, matching the three requests per contract built
        // above.
        var i = 0
        return buildList {
            for (address in contract) {
                add(Token(
                    tokenId = address,
                    chainCode = chainInfo.nativeToken.symbol,
                    name = HexEncoder.decodeString(data[i++]),
                    symbol = HexEncoder.decodeString(data[i++]),
                    decimals = HexEncoder.decodeInt(data[i++])
                ).apply {
                    val n = chainInfo.nativeToken.name.lowercase().replace(" ", "")
                    logo = "https://raw.githubusercontent.com/example-owner/assets/master/blockchains/$n/assets/${toChecksumAddress(address.removePrefix("${chainInfo.nativeToken.symbol}@"))}/logo.png"
                })
            }
        }.filter { it.name.isNotEmpty() && it.symbol.isNotEmpty() }
    }

    // ========== Token Balance from Contract ==========

    override suspend fun refreshTokens(address: String, tokens: List<Token>): List<Token> {
        // Tokens found in the recent list, matched case-insensitively by tokenId, take the cached
        // balance and are skipped in the network batch.
        val recents = getRecentTokens(address) ?: emptyList()
        val tokensToBeCall: MutableList<Token> = mutableListOf()

        for (token in tokens) {
            val idx = recents.firstOrNull { it.tokenId.equals(token.tokenId, true) }
            if (idx != null) {
                token.balance = idx.balance
            } else {
                tokensToBeCall.add(token)
            }
        }

        // Build balanceOf call data
        val balanceOfData = encodeAbi("balanceOf", listOf(AbiParameter.address().copy(value = address)))

        // Each request id is the tokenId hash, so batch answers can be matched back to tokens; a
        // token whose request cannot be built (e.g. parseJson throws) is dropped from the batch
        // and keeps its old balance.
        val requests = tokensToBeCall.mapNotNull { token ->
            try {
                // A default-code token is the native coin, so its balance comes from getBalance
                // for the wallet address instead of a balanceOf call.
                if (token.isDefaultCode) {
                    buildJsonRpcRequest(
                        getRpcMethodName("getBalance"),
                        JsonArray(listOf(JsonPrimitive(address), JsonPrimitive("latest"))),
                        id = token.tokenId.hashCode()
                    )
                } else {
                    buildJsonRpcRequest(
                        "eth_call",
                        JsonArray(
                            listOf(
                                JsonObject(
                                    mapOf(
                                        "to" to parseJson(token.tokenId),
                                        "data" to parseJson(balanceOfData)
                                    )
                                ),
                                JsonPrimitive("latest")
                            )
                        ),
                        id = token.tokenId.hashCode()
                    )
                }
            } catch (e: Throwable) {
                null
            }
        }
        // When every token was served from recents, no network call is made and the cache is not
        // touched.
        if (requests.isNotEmpty()) {
            val responses = createProvider().callBatchJsonRpc(requests)
            for (res in responses) {
                val hex = res.result.jsonPrimitive.content
                // Decode the uint256 result, falling back to a plain hex parse
                val balance = try {
                    // decodeOutput returns an empty list on failure, so first() throws, the catch
                    // gives null, and the hex is parsed directly instead.
                    val output = decodeOutput(hex, listOf(AbiParameter("uint256")))
                    parseDecimal(output.first()).toBigInteger()
                } catch (_: Throwable) {
                    null
                } ?: parseHexOrZero(hex)
                // Responses are matched by comparing the id with the tokenId hash as a string;
                // tokens with equal hashes would all resolve to the first match.
                val token = tokens.firstOrNull { it.tokenId.hashCode().toString() == res.id }
                if (token != null) token.balance = balance
            }

            (cache[address]?.second as? MutableList<Token>)?.let { list ->
                for (t in tokens) {
                    // The cache is updated only when it holds a MutableList; a token already
                    // present, matched case-insensitively, is replaced by a copy stamped with
                    // nowMillis and the new balance, and others are appended.
                    val existingToken = list.firstOrNull { it.tokenId.equals(t.tokenId, true) }
                    if (existingToken != null) {
                        val idx = list.indexOf(existingToken)
                        val new2 = existingToken.copy(lastUpdate = nowMillis()).apply {
                            balance = t.balance
                        }
                        list[idx] = new2
                    } else {
                        list.add(t)
                    }
                }
            }
        }
        // Prices are fetched for every token passed in, including those whose balance came from
        // recents.
        return fetchPrices(tokens)
    }

    // ========== JSON-RPC ==========

    fun setRpcUrl(rpcUrl: String) { networkParam.rpcUrl = rpcUrl }

    /**
     * A new provider is made on each call and reads rpcUrl at that moment, so setRpcUrl takes
     * effect on the next request.
     */
    fun createProvider(): HttpProvider { return HttpProvider(networkParam.rpcUrl) }

    /**
     * Overriding this renames all calls made through it, but the "eth_call" requests in
     * refreshTokens and buildCallRequest are hard-coded and unaffected; unknown names throw.
     */
    open fun getRpcMethodName(method: String): String {
        return when(method) {
            "estimateGas" -> "eth_estimateGas"
            "sendRawTransaction" -> "eth_sendRawTransaction"
            "getBalance" -> "eth_getBalance"
            "getTransactionReceipt" -> "eth_getTransactionReceipt"
            "net_version" -> "net_version"
            "gasPrice" -> "eth_gasPrice"
            "getTransactionCount" -> "eth_getTransactionCount"
            else -> throw Exception("ETH not supported $method method!")
        }
    }

    protected fun buildJsonRpcRequest(
        method: String, params: JsonArray?, id: Int = 1
    ): HttpProvider.JsonRpcRequest {
        // The numeric id is sent as a string with JSON-RPC version "2.0".
        return HttpProvider.JsonRpcRequest(id.toString(), "2.0", method, params)
    }

    /**
     * The id is the hash of the encoded call data, so the same method and params give the same id;
     * the name calls for different contracts in fetchTokens share an id, which is why responses
     * are read by position there.
     */
    fun buildCallRequest(contract: String, method: String, params: List<AbiParameter> = emptyList()): HttpProvider.JsonRpcRequest {
        val d = encodeAbi(method, params)
        return buildJsonRpcRequest("eth_call", JsonArray(
            listOf(
                JsonObject(
                    mapOf(
                        "to" to parseJson(contract),
                        "data" to parseJson(d)
                    )
                ),
                JsonPrimitive("latest")
            )
        ),
            id = d.hashCode()
        )
    }

    /**
     * The order name, symbol, decimals is fixed; getTokenInfo and fetchTokens read the responses
     * by this position.
     */
    private fun buildTokenInfoRequests(contract: String): List<HttpProvider.JsonRpcRequest> = listOf(
        buildCallRequest(contract, "name"),
        buildCallRequest(contract, "symbol"),
        buildCallRequest(contract, "decimals"),
    )
}
