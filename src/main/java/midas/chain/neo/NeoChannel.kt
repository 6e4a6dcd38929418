/*
 * Reads balances, unspent outputs, claimable GAS and address history from a NEO explorer REST API,
 * and turns the JSON into Token and Transaction models. Transfers are signed by serializing an
 * input object and passing it to callRpc. They are then broadcast over JSON-RPC to the https full
 * node that the explorer reports as highest. send runs UTXO lookup, signing and broadcast in that
 * order. claimGas first self-sends any NEO balance and polls until that transfer appears, then
 * fetches claimable outputs, signs a claim and broadcasts it. Every explorer read goes through the
 * single provider built in init from baseUrl.
 */
package midas.chain.neo

import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import chain.neo.NeoWallet
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import midas.math.bigIntegerZero
import midas.math.getZero
import midas.math.movePointByPowerOfTen
import midas.base.http.HttpProvider
import midas.base.http.getDecimal
import midas.base.http.getDouble
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseArray
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import java.math.BigDecimal
import java.math.BigInteger

class NeoChannel(chain: NeoWallet) : BaseChannel(chain) {

    /**
     * Resolved once, on first read. It must stay declared above the init block: Kotlin runs
     * property initializers and init blocks in order, and init reads this value through baseUrl.
     */
    private val baseUrlLazy by lazy(DefaultBaseUrl)

    /**
     * Built in init against the explorer URL and used only for explorer reads; broadcasts build
     * their own provider.
     */
    var provider: HttpProvider
        private set
    override val encoding: String
        get() = "wif"
    override val derivationPath: String
        get() = "m/44'/888'/0'/0/0"

    init {
        provider = HttpProvider(baseUrl)
    }

    val baseUrl: String
        get() = baseUrlLazy

    /**
     * Returns the whole /get_balance response, which signSend passes unchanged as the balance
     * field of SendInput.
     */
    suspend fun getUTXO(address: String): JsonObject {
        val body = provider.simpleGet("/get_balance/$address")
        return parseObject(body)
    }

    suspend fun getUnClaimedGas(address: String): BigDecimal {
        val res = provider.simpleGet("/get_unclaimed/$address").run(::parseObject)
        return res.getDecimal("unclaimed")
    }

    override suspend fun loadTokens(address: String): List<Token> {
        val json = provider.simpleGet("/get_balance/$address")
        val obj = parseObject(json)
        // Each balance entry becomes a Token with 8 decimals. A missing balance array yields an
        // empty list rather than an error.
        return obj["balance"]?.jsonArray?.map { it.jsonObject }?.map { t ->
            val assetHash = t.getString("asset_hash")
            var neo = Token(
                tokenId = assetHash,
                name = t.getString("asset"),
                symbol = t.getString("asset_symbol"),
                logo = "https://raw.githubusercontent.com/example/assets/master/blockchains/neo/assets/$assetHash/logo.png",
                decimals = 8
            )
            // The NEO entry, matched case-insensitively, takes its metadata from the native token
            // instead of the generic token built above.
            if (assetHash.equals(AssetType.NEO.assetHash, true)) {
                neo = chainInfo.nativeToken
            }
            // The amount is moved by the token's decimals and then truncated by toBigInteger, so
            // any digits below that precision are dropped.
            neo.balance = t.getDecimal("amount")
                .movePointByPowerOfTen(neo.decimals)
                .toBigInteger()
            neo
        } ?: listOf()
    }

    enum class AssetType {
        NEO,
        GAS;

        /**
         * Fixed asset ids that loadTokens, claimGas and getAllTransaction compare
         * case-insensitively against the explorer's asset fields.
         */
        val assetHash: String
            get() = when (this) {
                GAS -> "602c79718b16e442de58778e148d0b1084e3b2dffd5de6b7b16cee7969282de7"
                NEO -> "c56f33fc6ecfcd0c225c4ab356fee59390af8560be0e930faebe74a6daff7c9b"
                else -> ""
            }
    }

    /**
     * Property names are snake_case so the encoded JSON keys come out in that form for the send
     * call.
     */
    @Serializable
    class SendInput(
        private val balance: JsonObject,
        private val asset_hash: String,
        private val to_address: String,
        private val private_key: String,
        private val amount: Double,
        private val fee: Double
    )

    @Serializable
    class ClaimableInput(
        private val claimable: JsonObject,
        private val asset_hash: String,
        private val private_key: String
    )


    /**
     * Synchronous, so the caller must already have fetched the UTXO JSON. The private key goes
     * through encodePrivateKey before serialization.
     */
    fun signSend(
        privateKey: String,
        assetHash: String,
        amount: Double,
        toAddress: String,
        utxo: JsonObject,
        fee: Double
    ): SignResult {
        val params = SendInput(
            balance = utxo,
            asset_hash = assetHash,
            to_address = toAddress,
            private_key = encodePrivateKey(privateKey),
            amount = amount,
            fee = fee
        )
        val tx = callRpc(
            "send", withJsonDefaults(Json).encodeToJsonElement(SendInput.serializer(), params)
        )
        return SignResult(tx)

    }

    private suspend fun getClaimableGas(address: String): JsonObject {
        return parseObject(provider.simpleGet("/get_claimable/$address"))
    }

    private fun submitClaim(
        privateKey: String, claimable: JsonObject
    ): SignResult {
        val params = ClaimableInput(
            claimable = claimable,
            asset_hash = AssetType.GAS.assetHash,
            private_key = encodePrivateKey(privateKey)
        )
        val tx = callRpc("claim", withJsonDefaults(Json).encodeToJsonElement(ClaimableInput.serializer(), params))
        return SignResult(tx)
    }

    /**
     * Polls every 5 seconds while the explorer answer has an errors key. Starting at retry 0, it
     * fetches at most 14 times, about 70 seconds of waiting, and throws when the fetch at retry 13
     * still fails.
     */
    private suspend fun waitToTransactionMined(txHash: String, retry: Int = 0): JsonObject {
        delay(5000)
        val transaction = getNeoTransaction(txHash)
        if (transaction.containsKey("errors")) {
            println("retry: $retry")
            if (retry > 12) {
                throw Exception("Claim failed. Please try again later.")
            }
            return waitToTransactionMined(txHash, retry + 1)
        }
        return transaction
    }

    suspend fun send(
        privateKey: String,
        assetHash: String,
        amount: Double,
        toAddress: String,
        fee: Double
    ): BroadcastResponse {
        // The UTXO set is looked up for the address derived from the key, so the source account is
        // always the key's own address.
        val utxo = getUTXO(privateToAddress(privateKey))
        val signed = signSend(privateKey, assetHash, amount, toAddress, utxo, fee)
        broadcastTransaction(signed.rawTx)
        // The broadcast result is not inspected; the returned ids come from the signed
        // transaction.
        return BroadcastResponse(signed.txId, signed.rawTx)
    }

    /**
     * Only https nodes count, and a node must have a strictly greater height to replace the
     * current pick. So among equal heights the first one listed wins, and nodes at height 0 are
     * never chosen.
     */
    private suspend fun getBestFullNode(): String {
        val fullNodes = parseArray(provider.simpleGet("/get_all_nodes"))
        var height = 0L
        var url = ""
        fullNodes.map { it as JsonObject }
            .filter { it.getString("url").startsWith("https") }
            .forEach {
                if (it.getLong("height") > height) {
                    url = it.getString("url")
                    height = it.getLong("height")
                }
            }

        return url
    }

    suspend fun broadcastTransaction(rawTx: String) {
        // The node is chosen again on every call, so each broadcast gets its own provider.
        val provider = HttpProvider(getBestFullNode())
        val req = HttpProvider.JsonRpcRequest("3", "2.0", "sendrawtransaction", JsonArray(listOf(JsonPrimitive(rawTx))))
        provider.callJsonRpc(req)
    }

    suspend fun claimGas(privateKey: String, onStatus: (String) -> Unit): String {
        val address = privateToAddress(privateKey)
        val gas = getUnClaimedGas(address)
        // Stops before any transaction is signed or broadcast when nothing is unclaimed.
        if (gas == getZero()) {
            throw  Exception("Gas can claim is zero")
        }
        val balance = getUTXO(address)
        // Sums the amount of every entry whose asset_symbol is exactly NEO. It stays null when the
        // response has no balance array, which skips the self-send.
        val neoBalance =
            balance["balance"]?.jsonArray?.filter { it.jsonObject.getString("asset_symbol") == "NEO" }
                ?.fold(0.0) { acc, jsonElement -> acc + jsonElement.jsonObject.getDouble("amount") }

        if (neoBalance != null) {
            if (neoBalance > 0) {
                onStatus("Send NEO to yourself")
                // Sends the whole NEO balance back to the same address with zero fee, using the
                // balance response as the UTXO input. It is awaited before /get_claimable is read,
                // so the claim is built from the state after that transfer.
                val neoTx =
                    signSend(privateKey, AssetType.NEO.assetHash, neoBalance, address, balance, 0.0)
                broadcastTransaction(neoTx.rawTx)
                val res = waitToTransactionMined(neoTx.txId)
                println(res)
            }
        }
        onStatus("Claiming GAS")
        val claimable = getClaimableGas(address)
        val claimTx = submitClaim(privateKey, claimable)
        broadcastTransaction(claimTx.rawTx)
        return claimTx.txId
    }


    suspend fun getNeoTransaction(txHash: String): JsonObject {
        val body = provider.simpleGet("/get_transaction/$txHash")
        return parseObject(body)
    }

    override suspend fun getAllTransaction(address: String, token: Token, pageSize: Int, count: Int): List<Transaction> {
        // Pages are 1-based: with pageSize 20 and count 45, 45 / 20 = 2, so page 3 is requested;
        // count 0 gives page 1.
        val page = (count / pageSize) + 1
        val json = provider.simpleGet("/get_address_abstracts/$address/$page")
        val obj = parseObject(json)

        return obj["entries"]?.jsonArray?.map {
            it.jsonObject
        }?.let {
            // Keeps only entries whose asset matches the token id, ignoring case.
            if (token != null) {
                it.filter { it.getString("asset").equals(token.tokenId, ignoreCase = true) }
            } else it

        }?.map { jo ->
            val assetHash = jo.getString("asset")
            val token=token?:
            if (assetHash.equals(AssetType.NEO.assetHash, ignoreCase = true)) {
                chainInfo.nativeToken
            } else {
                Token(
                    tokenId = assetHash,
                    chainCode = nativeTokenSymbol,
                    logo = "https://raw.githubusercontent.com/example/assets/master/blockchains/neo/assets/$assetHash/logo.png",
                    decimals = 8
                )
            }
            // Fee and memo are left empty, and every entry is marked COMPLETED.
            Transaction(
                txHash = jo.getString("txid"),
                from = jo.getString("address_from"),
                to = jo.getString("address_to"),
                fee = "",
                timeInSecond = jo.getLong("time"),
                memo = "",
                status = Transaction.TransactionStatus.COMPLETED
            ).apply {
                this.token = token
                // Must follow the token assignment above, because the decimals are read from
                // this.token.
                this.rawAmount = jo.getDecimal("amount").movePointByPowerOfTen(this.token.decimals).toBigInteger()
            }
        } ?: listOf()
    }

    /**
     * Always zero, whatever params hold.
     */
    override suspend fun getFee(params: HashMap<String, Any>): BigInteger = bigIntegerZero()
}
