/*
 * Wraps one EOS chain for the wallet bridge: it picks testnet or mainnet endpoints once, queries a
 * node's HTTP API for chain info, accounts, tables, blocks and balances, and reads transfer
 * history from a fixed external history endpoint. Signing builds an EosTransaction from head-block
 * data plus an encoded private key and hands it to the native "sign" service through callRpc. The
 * SignResult it returns is what broadcast posts to push_transaction, so a transfer is sign (or
 * signWithBlockInfo) followed by broadcast. Both HTTP providers are built from networkParam when
 * the channel is constructed.
 */
package midas.chain.eos

import com.soywiz.klock.DateFormat
import com.soywiz.klock.parse
import io.ktor.client.request.get
import io.ktor.http.URLBuilder
import java.math.BigInteger
import app.wallet.bridge.NativeCall
import app.eos.EosChainConfig
import midas.math.getZero
import midas.math.movePointByPowerOfTen
import midas.math.parseDecimal
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.withJsonDefaults
import midas.base.http.getJsonObject
import midas.base.http.getString
import midas.base.http.parseArray
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import app.chain2.ChainConfig.isTestNet
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.CoinRegistry
import app.wallet.bridge.WalletChannel
import app.http2.HttpClientFactory.createClient

class EOSChannel(chain: EosChainConfig) : BaseChannel(
    chain
) {
    /**
     * Bundles the node endpoint, the chain id written into every transaction sent for signing, and
     * the explorer endpoint for one network.
     */
    data class NetworkParam(
        val networkUrl: String,
        val chainId: String,
        val explorerUrl: String
    )

    /**
     * Both parameter sets must stay declared above httpProvider: its initializer forces the lazy
     * networkParam, which would otherwise read fields not yet set.
     */
    private val testnetParam = NetworkParam(
        networkUrl = "https://jungle3.greymass.com",
        chainId = "2a02a0053e5a8cf73a56ba0fda11e4d92e0238a4a2aa74fccf46d5a910746840",
        explorerUrl = "https://www.api.bloks.io/jungle"
    )

    private val mainnetParam = NetworkParam(
        networkUrl = "https://eos.greymass.com",
        chainId = "aca376f206b8fc25a6ed44dbdc66547c36c6c33e3a119ffbeaef943642f0e906",
        explorerUrl = "https://www.api.bloks.io"
    )

    // Default network param;
    @get:JvmName("networkParamLazy")
    private val networkParam: NetworkParam by lazy {
        /**
         * isTestNet is read once, on first access, which happens while httpProvider is being
         * constructed; a later change of network setting does not switch this channel.
         */
        if (isTestNet())
            testnetParam
        else
            mainnetParam
    }

    /**
     * Reported to the coin channel as the key encoding in deriveFromMnemonic, so keys are produced
     * as WIF.
     */
    override val encoding: String get() {
        return keyType
    }

    private val keyType = "wif"

    private val httpProvider = HttpProvider(url = networkParam.networkUrl)

    private val explorerProvider = HttpProvider(url = networkParam.explorerUrl)

    private val eosKeyManager: NativeCall get() = keyManager

    // EOS accountName regex
    // 12 chars, using [a-z] or [1-5]
    override fun verifyAddress(address: String): Boolean {
        // Only exactly twelve characters from a to z and 1 to 5 pass: "alice1234512" matches,
        // while "alice", "Alice1234512" or names with dots do not.
        val regex = "[a-z1-5]{12}".toRegex()
        return regex.matches(address)
    }

    // Derive a `WIF` encoded private key (uncompressed) from the mnemonic
    override fun deriveFromMnemonic(mnemonic: String): String {
        val coinChannel = CoinRegistry.coinChannel

        return coinChannel.mnemonicToPrivateKey(
            nativeTokenSymbol,
            mnemonic,
            encoding,
            options = mapOf("compressed" to JsonPrimitive(false))
        )
    }

    /**
     * Fee is always zero whatever param holds.
     */
    override suspend fun getFee(param: HashMap<String, Any>): BigInteger {
        return getZero()
    }

    // get info of the latest block
    suspend fun getInfo(): JsonObject {
        val resp = httpProvider.simpleGet("/v1/chain/get_info")
        return parseObject(resp)
    }

    // check account is existed or not
    suspend fun isAccountExist(name: String): Boolean {
        // Uses the same get_account request as getAccountInfo, reducing the reply to a yes or no.
        val body = JsonObject(mapOf("account_name" to JsonPrimitive(name)))
        val json = httpProvider.simplePost(
            "/v1/chain/get_account",
            body,
            JsonObject.serializer()
        ).jsonObject

        // An existing account's reply carries "created"; any reply without it, such as an error
        // object, counts as missing.
        return json.containsKey("created")
    }

    // get account info
    suspend fun getAccountInfo(name: String): JsonObject {
        val body = JsonObject(mapOf("account_name" to JsonPrimitive(name)))
        val json = httpProvider.simplePost(
            "/v1/chain/get_account",
            body,
            JsonObject.serializer()
        )
        return json.jsonObject
    }

    // get the rows of a contract table
    suspend fun getTableRow(code: String, scope: String, table: String): JsonObject {
        // "json" true asks the node to decode rows into JSON objects rather than raw hex.
        val body = JsonObject(
            mapOf(
                "json" to JsonPrimitive(true),
                "code" to JsonPrimitive(code),
                "scope" to JsonPrimitive(scope),
                "table" to JsonPrimitive(table)
            )
        )
        val json = httpProvider.simplePost(
            "/v1/chain/get_table_rows",
            body,
            JsonObject.serializer()
        )
        return json.jsonObject
    }

    // get key accounts
    suspend fun getKeyAccounts(key: String): List<String> {
        val body = JsonObject(mapOf("public_key" to JsonPrimitive(key)))
        val json = httpProvider.simplePost(
            "/v1/history/get_key_accounts",
            body,
            JsonObject.serializer()
        )
        // A reply without "account_names" is treated as a failure and thrown, while an empty array
        // yields an empty list.
        return json.jsonObject["account_names"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: throw Exception("Get error when get account name!")
    }

    // get the whole block
    suspend fun getBlock(blockNum: String): JsonObject {
        val body = JsonObject(mapOf("block_num_or_id" to JsonPrimitive(blockNum)))
        val json = httpProvider.simplePost(
            "/v1/chain/get_block",
            body,
            JsonObject.serializer()
        )
        return json.jsonObject
    }

    // key(account name) | permission(active)
    @Serializable
    data class Authorization(
        val actor: String,
        val permission: String = "active"
    )

    /**
     * Only authorization and data must be given; name and account default to a native token
     * transfer.
     */
    @Serializable
    // action: transfer action contract
    data class Action(
        val authorization: List<Authorization>,
        val data: JsonObject,
        val name: String = "transfer",
        val account: String = "eosio.token"
    )

    /**
     * Property names are snake_case because they are serialized as-is into the payload for the
     * native signer, which includes the encoded private key.
     */
    @Serializable
    data class EosTransaction(
        val actions: List<Action>,
        val head_block_id: String,
        val head_block_time: String,
        val chain_id: String,
        val private_key: String
    )

    // data structure for Scatter protocol

    // payload for sign tx
    @Serializable
    data class ScatterPayload(
        val origin: String? = null,
        val nonce: String? = null,
        val publicKey: String? = null,
        val data: String? = null,
        val fields: JsonElement? = null,
        val network: JsonElement? = null,
        val requiredFields: JsonElement? = null,
        val blockchain: String? = null,
        val transaction: JsonElement? = null,
        val abi: JsonElement? = null,
        val options: JsonElement? = null,
        val to: String? = null,
        val amount: String? = null
    )

    /**
     * Describes which identity fields a request asks for; accounts is required, personal and
     * location are optional.
     */
    @Serializable
    data class ScatterRequiredFields(
        val accounts: JsonArray,
        val personal: JsonArray? = null,
        val location: JsonArray? = null
    )

    // payload for  transfer
    @Serializable
    data class ScatterTransferOptions(
        val memo: String = "",
        val contract: String = "eosio.token",
        val symbol: String = "EOS",
        val decimals: Int = 4
    )

    /**
     * Identifies an account together with the network endpoint (protocol, host, port) and chain it
     * lives on.
     */
    @Serializable
    data class ScatterAccount(
        val name: String,
        val protocol: String,
        val host: String,
        val port: String,
        val blockchain: String,
        val chainId: String,
        val token: String
    )

    // wrap request in tx
    @Serializable
    data class ScatterRequest(
        val type: String,
        val payload: JsonElement
    )

    // combine `public key` and `account name`
    fun combineKeyAccount(publicKey: String, accountName: String): String {
        // For example "PUBKEY" and "alice1234512" give "PUBKEY,alice1234512"; the comma is the
        // only separator.
        return "$publicKey,$accountName"
    }

    // Sign the transaction
    // which is serialized and signed by the "sign" service
    suspend fun sign(privateKey: String, actions: List<Action>): SignResult {
        val info = getInfo()
        // The head block number comes from get_info; if it is missing or not an int, the string
        // "-3" is what getBlock receives.
        val headNum = (info.get("head_block_num")?.jsonPrimitive?.intOrNull ?: -3).toString()
        // Costs two node round trips before signing; signWithBlockInfo avoids them when the caller
        // already holds block data.
        val latestBlock = getBlock(headNum)
        // A get_block reply carries "timestamp" and "id" rather than head_block_*, so the
        // fallbacks here are what normally resolve; if none exist an empty string goes to the
        // signer.
        val headBlockTime = latestBlock.get("head_block_time")?.jsonPrimitive?.content
            ?: latestBlock.get("timestamp")?.jsonPrimitive?.content
            ?: ""

        // EOS base58 private key
        val encodedKey = encodePrivateKey(privateKey)
        val headBlockId = latestBlock["head_block_id"]?.jsonPrimitive?.content
            ?: latestBlock["id"]?.jsonPrimitive?.content
            ?: ""

        // The chain id comes from the selected network, so a transaction built for one network
        // does not carry the other's id.
        val txData = EosTransaction(
            actions,
            headBlockId,
            headBlockTime,
            this.getNetworkParam().chainId,
            encodedKey
        )

        val resp = callRpc(
            "sign",
            Json.withJsonDefaults().encodeToJsonElement(EosTransaction.serializer(), txData)
        )
        return SignResult(resp)
    }

    // Sign with given block info
    fun signWithBlockInfo(
        privateKey: String,
        authorization: Authorization,
        data: JsonObject,
        blockInfo: JsonObject
    ): SignResult {
        // blockInfo may be a get_info reply (head_block_time, head_block_id) or a get_block reply
        // (timestamp, id); either shape resolves through the fallbacks.
        val headBlockTime = blockInfo["head_block_time"]?.jsonPrimitive?.content
            ?: blockInfo["timestamp"]?.jsonPrimitive?.content
            ?: ""

        // EOS base58 private key
        val encodedKey = encodePrivateKey(privateKey)
        val headBlockId = blockInfo["head_block_id"]?.jsonPrimitive?.content
            ?: blockInfo["id"]?.jsonPrimitive?.content
            ?: ""

        // Builds exactly one transfer action on the token contract with the single given
        // authorization.
        val action = Action(listOf(authorization), data)
        val jsonBody = EosTransaction(listOf(action), headBlockId, headBlockTime, this.getNetworkParam().chainId, encodedKey)
        val resp = callRpc("sign", Json.withJsonDefaults().encodeToJsonElement(EosTransaction.serializer(), jsonBody))

        return SignResult(resp)
    }

    fun getCreateAccountAction(): String {
        return "makeaccounts"
    }

    override suspend fun getChainBalance(address: String): Token {
        // Asks the token contract for the EOS symbol only, so other tokens held by the account are
        // not reported here.
        val params = mapOf(
            "code" to "eosio.token",
            "account" to address,
            "symbol" to "EOS"
        )

        // A failed request or an unparsable answer counts as zero balance
        val item = try {
            val resp = httpProvider.simplePost(
                "/v1/chain/get_currency_balance",
                params
            )
            val eosBalances = parseArray(resp)
            // Only the first entry of the returned array is used; an empty array gives null and
            // then zero.
            eosBalances.firstOrNull()
        } catch (e: Throwable) {
            null
        }

        // String ("<amount> EOS") --> BigInteger in the chain's smallest unit
        val balance = item?.let {
            val value = it.jsonPrimitive.content
            // For "1.2345 EOS" this leaves "1.2345"; moving the point by decimals, for example 4,
            // gives 12345.
            val formated = value.replace(" EOS", "")
            val parsed = parseDecimal(formated)
            parsed.movePointByPowerOfTen(chainInfo.decimals).toBigInteger()
        } ?: getZero()

        // A copy is returned so setting balance does not change the shared native token in
        // chainInfo.
        val token = chainInfo.nativeToken.copy()
        token.balance = balance

        return token
    }

    // get transaction from external explorer
    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        limit: Int,
        page: Int
    ): List<Transaction> {
        val txList = mutableListOf<Transaction>()

        // The page argument is sent as the skip count, and results come newest first, filtered to
        // token transfers.
        val params = mapOf(
            "account" to address,
            "filter" to "eosio.token:transfer",
            "sort" to "desc",
            "skip" to page.toString(),
            "limit" to limit.toString()
        )

        val client = createClient()
        // The history URL is fixed and does not follow networkParam, so testnet selection does not
        // change where history is read.
        val body = client.get<String>(
            URLBuilder("https://eos.hyperion.eosrio.io/v2/history/get_actions")
                .apply {
                    params.forEach { parameters.append(it.key, it.value) }
                }
                .buildString()
        )
        val historyObject = parseObject(body)
        val actions = historyObject["actions"]?.jsonArray ?: emptyList()
        val formatter = DateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS"
        )
        val txs = actions.map {
            val obj = it.jsonObject
            val data = obj.getJsonObject("act").getJsonObject("data")

            val (from, to, value, memo) = listOf(
                data.getString("from"),
                data.getString("to"),
                data.getString("amount"),
                data.getString("memo")
            )

            val hash = obj.getString("trx_id")
            val timeStamp = obj.getString("timestamp")
            // The timestamp is parsed with millisecond precision and integer-divided by 1000,
            // dropping the fractional second.
            val timeSeconds = formatter.parse(timeStamp).utc.unixMillisLong / 1000
            Transaction(
                txHash = hash,
                from = from,
                to = to,
                fee = "",
                timeInSecond = timeSeconds,
                memo = memo,
                status = Transaction.TransactionStatus.COMPLETED
            ).apply {
                // Every entry is tagged with the native token and marked completed, whatever token
                // was passed in.
                this.token = chainInfo.nativeToken
                // The amount string goes through parseDecimal and is scaled by the chain decimals
                // to smallest units, as in getChainBalance.
                val amount = parseDecimal(value).movePointByPowerOfTen(this@EOSChannel.chainInfo.decimals).toBigInteger()
                this.rawAmount = amount
            }
        }
        txList.addAll(txs)
        return txList
    }

    // broadcast tx
    suspend fun broadcast(result: SignResult): BroadcastResponse {
        // The SignResult's signature field is posted as the request body, so it must hold the
        // complete signed transaction.
        val resp = httpProvider.simplePost(
            "/v1/chain/push_transaction",
            result.signature
        )
        val json = parseObject(resp)
        val processed = json.get("processed")

        // A missing or JSON null "processed" means the node rejected the transaction.
        return if (processed is JsonNull || processed == null) {
            // Prefers the first detail message, then the top-level "what" text, and throws with an
            // empty message if neither exists.
            val errMsg = json.get("error")?.jsonObject?.get("details")?.jsonArray?.firstOrNull()?.jsonObject?.get("message")?.jsonPrimitive?.content
                ?: json.get("error")?.jsonObject?.get("what")?.jsonPrimitive?.content
                ?: ""
            throw Exception(errMsg)
        } else {
            // On success the hash comes from "transaction_id", or is empty if the node omits it.
            val txHash = json.get("transaction_id")?.jsonPrimitive?.content ?: ""
            BroadcastResponse(txHash, "Action was successful!")
        }
    }

    fun formatAmount(amount: Double, currency: String): String {
        // Uses a four-decimal pattern, matching the precision of EOS asset strings such as "1.0000
        // EOS".
        return keyManager.formatNumber("%.4f", amount) + " " + currency
    }

    // Default stake amount
    fun getDefaultStakeAmount(): String {
        // Four decimal places, matching the precision of formatAmount.
        return "1.0000"
    }

    /**
     * Returns the lazily chosen set; the mainnet and testnet getters below expose both regardless
     * of that choice.
     */
    fun getNetworkParam() = networkParam

    fun getMainnetParam() = mainnetParam

    fun getTestnetParam() = testnetParam
}
