/*
 * Adapts the Ethereum-style base channel to Zilliqa, replacing balance, nonce, gas price, receipt
 * and broadcast operations with Zilliqa JSON-RPC calls, and reads transaction history from the
 * ViewBlock explorer API. getAccountInfo serves both getChainBalance and getNonce, converting the
 * address before calling GetBalance. transfer fills in a missing sender and nonce, signs through
 * the base class, then broadcast builds a CreateTransaction payload whose version is the active
 * network's chainId. The dev or main endpoint and chain id come from the testNetParam and
 * mainNetParam overrides.
 */
package midas.chain.zil

import app.wallet.bridge.BroadcastResponse
import codec.AddressCodec
import hex.HexEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getBoolean
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.Transaction.TransactionStatus
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.math.fromInt
import midas.math.parseDecimal
import java.math.BigInteger

class ZILChannel(chain: ZilChainConfig) : BaseEthChannel(chain) {

    private val devConfig = BaseEthChannel.NetworkParam(
        rpcUrl = "https://dev-api.zilliqa.com/",
        chainId = 21823489
    )

    private val mainConfig = BaseEthChannel.NetworkParam(
        rpcUrl = "https://api.zilliqa.com/",
        chainId = 65537
    )

    /**
     * Lazy, so the ViewBlock provider is built only on the first history request and then reused.
     */
    private val viewblockProvider: Lazy<HttpProvider> =
        lazy { HttpProvider("https://api.viewblock.io/zilliqa/addresses/") }

    private fun getViewblockProvider(): HttpProvider {
        return viewblockProvider.value
    }

    /**
     * Returns the GetBalance result object, from which callers read both "balance" and "nonce";
     * addresses starting with "zil" go through formatAddress with the base16 codec, and every
     * address is then passed through HexEncoder.normalize.
     */
    private suspend fun getAccountInfo(address: kotlin.String): JsonObject {
        // "zil"-prefixed addresses are converted before querying the node
        val adr = if (address.startsWith("zil")) {
            formatAddress(address, AddressCodec.base16())
        } else address

        val normalizedAddress = HexEncoder.normalize(adr)
        val request = buildJsonRpcRequest("GetBalance", JsonArray(listOf(JsonPrimitive(normalizedAddress))))
        return (createProvider().callJsonRpc(request)).result.jsonObject
    }

    /**
     * Returns the raw GetTransaction result element as-is, not a converted Ethereum receipt.
     */
    override suspend fun getTransactionReceipt(hash: kotlin.String): JsonElement {
        val request = buildJsonRpcRequest("GetTransaction", JsonArray(listOf(JsonPrimitive(hash))))
        return createProvider().callJsonRpc(request).result
    }

    override suspend fun transfer(
        privateKey: kotlin.String,
        tx: EthereumTransaction
    ): BroadcastResponse {
        // Sender and nonce are derived only when the transaction lacks them, and the same copy is
        // both signed and passed to broadcast, so the submitted nonce is the one that was signed.
        val fromAddress = tx.from ?: privateToAddress(privateKey)
        val nonce = tx.nonce ?: getNonce(fromAddress)
        val signTx = tx.copy(from = fromAddress, nonce = nonce)
        val signResult = signTransaction(privateKey, signTx)
        return broadcast(signTx,privateKey,signResult)
    }

    suspend fun broadcast(
        tx: EthereumTransaction,
        privateKey: kotlin.String,
        result: SignResult
    ): BroadcastResponse {
        // Every field comes from the transaction, the private key or the sign result; version is
        // networkParam.chainId, for example 65537 with mainConfig, while code is an empty string
        // and priority is false.
        val payload = JsonObject(mapOf(
            "version" to JsonPrimitive(networkParam.chainId),
            "nonce" to JsonPrimitive(tx.nonce),
            "toAddr" to JsonPrimitive(formatAddress(tx.to, AddressCodec.base16())),
            "amount" to JsonPrimitive(tx.amount.toString()),
            "pubKey" to JsonPrimitive(getPublicKey(privateKey)),
            "gasPrice" to JsonPrimitive(tx.gasPrice),
            "gasLimit" to JsonPrimitive(tx.gasLimit),
            "code" to JsonPrimitive(""),
            "data" to JsonPrimitive(tx.data),
            "signature" to JsonPrimitive(result.signature),
            "priority" to JsonPrimitive(false)
        ))
        val request = buildJsonRpcRequest("CreateTransaction", JsonArray(listOf(payload)))
        val response = createProvider().callJsonRpc(request)
        val r = response.result.jsonObject
        val info = r.getString("Info")
        // Without a TranID the node's Info text becomes the exception message; with one, both are
        // returned.
        val txId = r["TranID"]?.jsonPrimitive?.content

        if (txId == null) {
            throw Exception(info)
        }
        return BroadcastResponse(txId, info)
    }

    override suspend fun getAllTransaction(
        address: kotlin.String,
        token: Token,
        limit: kotlin.Int,
        offset: kotlin.Int
    ): List<Transaction> {
        // Explorer pages start at 1
        val p = offset / limit + 1
        // The page is offset / limit + 1 with integer division, so offset 40 and limit 20 request
        // page 3 and offset 25 and limit 20 request page 2; the query always names the mainnet
        // network.
        val jsonObject = getViewblockProvider().simpleGet(
            endPoint = "$address/txs",
            params = mapOf("page" to "$p", "network" to "mainnet", "type" to "normal"),
            headers = listOf("Origin" to "https://viewblock.io")
        ).parseObject()

        // A response without "docs" yields an empty list.
        return jsonObject["docs"]?.jsonArray
            ?.map { it.jsonObject }
            ?.map {
                // Only an explicit receiptSuccess of true counts as COMPLETED; a missing "extra"
                // object or a false value maps to ERROR.
                val isSuccess = it["extra"]?.jsonObject?.getBoolean("receiptSuccess") == true
                val status = if (isSuccess) TransactionStatus.COMPLETED else TransactionStatus.ERROR

                // The explorer timestamp is divided by 1000, so 1700000000000 becomes 1700000000
                // seconds.
                val w = Transaction(
                    txHash = it.getString("hash"),
                    from = it.getString("from"),
                    to = it.getString("to"),
                    fee = it.getString("fee"),
                    timeInSecond = it.getLong("timestamp") / 1000,
                    memo = "",
                    status = status
                )

                w.rawAmount = it.getBigInteger("value")
                // Tags each entry with the channel's own token, not the token argument.
                w.token = this.token
                w
            } ?: emptyList()
    }

    /**
     * Returns 50 whatever the map holds.
     */
    override suspend fun estimateGas(map: HashMap<kotlin.String, Any>): BigInteger {
        return fromInt(50)
    }

    /**
     * The list holds only the native balance token.
     */
    override suspend fun loadTokens(address: kotlin.String): List<Token> {
        return listOf(getChainBalance(address))
    }

    /** The EVM send path's gas price (getGasFee) is Zilliqa's minimum gas price. */
    override suspend fun getGasPrice2(): BigInteger = getGasPrice()

    override suspend fun getGasPrice(): BigInteger {
        val request = buildJsonRpcRequest("GetMinimumGasPrice", JsonArray(listOf()))
        // The RPC result is a string primitive, parsed with parseDecimal and then converted to
        // BigInteger.
        return parseDecimal(createProvider().callJsonRpc(request).result.jsonPrimitive.content).toBigInteger()
    }

    override suspend fun getChainBalance(address: kotlin.String): Token {
        // The balance is set on a copy, not on the channel's token field.
        val t = token.copy()
        val jsonObject = getAccountInfo(address)
        t.balance = jsonObject.getBigInteger("balance")
        return t
    }

    override val testNetParam: BaseEthChannel.NetworkParam get() {
        return devConfig
    }

    override val mainNetParam: BaseEthChannel.NetworkParam get() {
        return mainConfig
    }

    override suspend fun getNonce(address: kotlin.String): Long {
        // Adds one to the node's account nonce, so a reported nonce of 7 gives 8, which transfer
        // uses when the transaction has none.
        return getAccountInfo(address).getLong("nonce") + 1
    }
}
