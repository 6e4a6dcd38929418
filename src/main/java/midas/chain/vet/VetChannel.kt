/*
 * Talks to a node's REST API for one network, which is chosen when the instance is created. sign
 * fills in the block ref from the best block and the gas from getFee, then sends the transfer
 * fields through callRpc. broadcast posts the signed payload to /transactions and returns the id
 * the node reports.
 */
package midas.chain.vet

import app.chain2.ChainConfig
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import com.soywiz.klock.DateTime
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import hex.HexEncoder
import midas.math.add
import midas.math.fromInt
import util.data.getOrNull

class VetChannel(chain: VetChainConfig) : BaseChannel(chain) {

    val mainnetParam: NetworkParam = NetworkParam("https://sync-mainnet.vechain.org", 74)
    val testnetParam: NetworkParam = NetworkParam("https://sync-testnet.vechain.org", 39)
    /**
     * Reads the testnet flag once, on first access, so later changes to the flag do not affect
     * this instance.
     */
    private val activeParamLazy: Lazy<NetworkParam> = lazy {
        val useTestnet = ChainConfig.isTestNet()
        if (useTestnet) testnetParam else mainnetParam
    }
    val activeParam: NetworkParam
        get() = activeParamLazy.value
    /**
     * Initialized at construction, which forces activeParam right then; it must stay below
     * activeParamLazy, or that field would still be null when this line runs.
     */
    private val http: HttpProvider = HttpProvider(activeParam.networkUrl)

    /**
     * 广播交易
     * @param signedTx 签名后的交易字符串
     * @return 广播结果
     */

    override suspend fun broadcast(signedTx: String): BroadcastResponse {
        // The signed payload goes under the "raw" key of the POST body.
        val request: JsonObject = JsonObject(mapOf("raw" to JsonPrimitive(signedTx)))
        val response = http.simplePost("/transactions", request, JsonObject.serializer())
        // The node answers with the transaction id, and a reply without an id is treated as a
        // failed broadcast.
        val txId = response.jsonObject["id"]?.jsonPrimitive?.content
            ?: throw Exception("Get error when broadcast Vechain!")
        val success = "Transaction success!"
        return BroadcastResponse(txId, success)
    }

    /**
     * 获取交易历史记录
     * @param address 地址
     * @param token Token信息
     * @param page 页码
     * @param pageSize 每页数量
     * @return 交易列表
     */

    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        page: Int,
        pageSize: Int
    ): List<Transaction> {
        return TODO("Not yet implemented")
    }

    /**
     * 获取交易费用
     * @param data 交易相关数据
     * @return 手续费
     */
    override suspend fun getFee(data: HashMap<String, Any>): BigInteger {
        val clauseData = data.getOrNull("data")
        val txGas = fromInt(5000)
        val clauseGas = fromInt(16000)
        val clauseGasContractCreation = fromInt(48000)
        // Clauses carrying data are charged the contract-creation gas
        return if (clauseData == "" || clauseData == "0x") {
            txGas.add(clauseGas)
        } else {
            txGas.add(clauseGasContractCreation)
        }
    }

    fun getNowSeconds(): Long {
        // Converts klock's millisecond timestamp to seconds; sign uses it as the default nonce.
        return DateTime.nowUnixLong() / 1000
    }

    // The block ref is the leading 8 bytes ("0x" + 16 hex digits) of the best block id
    suspend fun getBlockRef(): Long {
        val response = http.getString("/blocks/best")
        val value = response.parseObject()["id"]?.jsonPrimitive?.content
        // Throws if the id is shorter than 18 characters.
        val substring: String? = value?.substring(0, 18)
        val normalized = substring?.let { HexEncoder.normalizeHex(it) }
        val result = normalized?.toLong(16)
        return result ?: throw Exception("Get error when get block ref")
    }

    suspend fun sign(
        privateKey: String,
        toAddress: String,
        amount: String,
        data: String = "0x",
        gasPriceCoef: Long = 128L,
        nonce: Long = getNowSeconds(),
        chainTag: Int = activeParam.chainTag,
        blockRef: Long = 0L,
        expiration: Int = 32,
    ): SignResult {
        // Zero means the caller supplied no block ref, so the current best block is fetched
        // instead.
        val ref = if (blockRef != 0L) blockRef else getBlockRef()
        // Gas depends only on the data, using getFee's fixed amounts.
        val gas = getFee(hashMapOf("data" to data))
        val params = JsonObject(
            mapOf(
                "private_key" to JsonPrimitive(privateKey),
                "to_address" to JsonPrimitive(toAddress),
                "amount" to JsonPrimitive(amount),
                "gas" to JsonPrimitive(gas),
                "data" to JsonPrimitive(data),
                "gas_price_coef" to JsonPrimitive(gasPriceCoef),
                "nonce" to JsonPrimitive(nonce),
                "chain_tag" to JsonPrimitive(chainTag),
                "block_ref" to JsonPrimitive(ref),
                "expiration" to JsonPrimitive(expiration),
            )
        )
        // The private key is sent in the params passed to callRpc under "sign", and the reply is
        // wrapped as the SignResult.
        val result = callRpc("sign", params)
        return SignResult(result)
    }

    /**
     * Pairs a node URL with the chain tag that sign puts into each transaction by default.
     */
    data class NetworkParam(val networkUrl: String, val chainTag: Int)
}
