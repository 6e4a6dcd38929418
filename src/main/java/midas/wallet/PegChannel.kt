/*
 * Connects the wallet to pegged assets on a Factom chain. Balances and transaction history are
 * read from an HTTP explorer, while transfers and conversions are sent through the base channel's
 * callRpc. Both read methods unwrap the explorer's "data" object and build Token or Transaction
 * models that share chainInfo.decimals. Each write method first asks the explorer for its sync
 * height and derives the sender address from the private key. It then sends both, with the keys
 * and a fresh timestamp, in one RPC call.
 */
package midas.wallet

import app.chain3.FctChainConfig
import app.chain3.FactomChannel
import java.time.Instant
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getInt
import midas.base.http.getBigInteger
import midas.base.http.getJsonArray
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObject
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.fromInt
import midas.math.getZero
import midas.math.movePointByPowerOfTen
import midas.math.parseDecimal
import midas.math.stripToPlainString
import midas.math.fromBigInteger

class PegChannel(chain: FctChainConfig) : FactomChannel(chain) {

    private val symbol = "FCT"
    override val nativeTokenSymbol get() = symbol

    private val chainName = "factom"
    override val encoding: String get() {
        return chainName
    }

    /**
     * Every explorer request below uses a path relative to this base, so every read and the height
     * lookup share this one provider.
     */
    private val explorerProvider = HttpProvider("https://explorer.pegnetmarketcap.com/api/")


    override suspend fun loadTokens(address: String): List<Token> {
        val res = explorerProvider.simplePost(
            "milavia/balance",
            mapOf("address" to address)
        )
        // Each entry of "data" maps an asset key to its balance string. Only entries whose content
        // is exactly "0" are dropped.
        return res.parseObject().getJsonObject("data")
            .filter {
                it.value.jsonPrimitive.contentOrNull != "0"
            }.map {
                // AssetType.valueOf throws for any key that is not an enum constant. The catch
                // turns that into null, and the elvis then falls back to the raw key for both
                // names.
                val pair = try {
                    val assetType = AssetType.valueOf(it.key)
                    assetType.getDisplayName() to assetType.getFullName()
                } catch (e: Throwable) {
                    null
                } ?: (it.key to it.key)
                val name = pair.first
                val fullName = pair.second
                val decimals: Int = chainInfo.decimals
                var token = Token(
                    symbol = it.key, name = name,
                    tokenId = it.key,
                    description = fullName,
                    decimals = decimals
                )
                // The "PEG" key is swapped for the chain's native token object, so the balance on
                // the next line is written onto that object.
                if (it.key == "PEG") {
                    token = chainInfo.nativeToken
                }
                // The balance string is parsed as a decimal and truncated to a BigInteger, with no
                // decimal shift, so it is stored as given.
                token.balance = parseDecimal(it.value.jsonPrimitive.content).toBigInteger()
                token
            }
    }

    override suspend fun getAllTransaction(address: String, token: Token, chunkSize: Int, page: Int): List<Transaction> =
        try {
            // The requested offset is (page / chunkSize) * 50. For example, page 100 with
            // chunkSize 50 sends 100. A chunkSize of 0 throws ArithmeticException.
            val pageIndex = page / chunkSize
            val res = explorerProvider.simplePost(
                "milavia/transactions",
                mapOf("address" to address, "pageIndex" to pageIndex * 50)
            ).parseObject()
            res.getJsonObject("data")
                .getJsonArray("actions")
                .map { it.jsonObject }
                .map { obj ->
                    val executed = obj.getInt("executed")
                    // Zero means pending, any positive count means completed, and a negative value
                    // means error.
                    val status = when {
                        executed == 0 -> Transaction.TransactionStatus.PENDING
                        executed > 0 -> Transaction.TransactionStatus.COMPLETED
                        else -> Transaction.TransactionStatus.ERROR
                    }
                    var from: String? = obj.getString("fromaddress")
                    val txAction = obj.getInt("txaction")
                    // txaction picks the counterparty and memo. The list always holds two items:
                    // index 0 is the "to" address and index 1 is the memo.
                    val vals = when (txAction) {
                        1 -> {
                            val outputs = obj.getJsonArrayOrNull("outputs")
                            // A missing or empty outputs array leaves the recipient as an empty
                            // string.
                            val to = outputs?.firstOrNull()?.jsonObject?.getString("address") ?: ""
                            listOf(to, "")
                        }

                        2 -> {
                            // A positive toamount is shifted left by the chain decimals. For
                            // example, 150000000 with 8 decimals gives "1.5". Zero or less gives
                            // an empty string, so the memo reads "Convert to  " followed by the
                            // asset.
                            val plainString = obj.getBigInteger("toamount").takeIf { it > getZero() }
                                ?.fromBigInteger()
                                ?.movePointByPowerOfTen(-chainInfo.decimals)
                                ?.stripToPlainString() ?: ""
                            listOf(address, "Convert to $plainString ${obj.getString("toasset")}")
                        }

                        3 -> {
                            // For action 3 the sender is blanked and the wallet address becomes
                            // the recipient.
                            from = ""
                            listOf(address, "")
                        }

                        4 -> {
                            listOf(address, "Burn FCT to pFCT")
                        }

                        else -> {
                            listOf("", "")
                        }
                    }
                    // Actions 1, 2 and any code below 3 get the fixed text "1 EC" as fee, and all
                    // others get an empty fee. The timestamp must be ISO-8601, or Instant.parse
                    // throws.
                    val trans = Transaction(
                        txHash = obj.getString("txid"),
                        from = from ?: "", to = vals[0],
                        fee = if (txAction < 3) "1 EC" else "",
                        timeInSecond = Instant.parse(obj.getString("timestamp")).epochSecond,
                        memo = vals[1],
                        status = status
                    )
                    // The source asset names the token unless it is empty, in which case the
                    // target asset is used.
                    val tokenSymbol = (obj.getString("fromasset").takeIf { it.isNotEmpty() }
                        ?: obj.getString("toasset"))
                    trans.token = Token(
                        symbol = tokenSymbol,
                        name = (try {
                            AssetType.valueOf(tokenSymbol).getDisplayName()
                        } catch (e: Throwable) {
                            null
                        } ?: tokenSymbol),
                        decimals = chainInfo.decimals,
                        tokenId = tokenSymbol
                    )
                    // The amount follows the same preference: fromamount when positive, otherwise
                    // toamount, kept in raw base units.
                    trans.rawAmount =
                        obj.getBigInteger("fromamount").takeIf { it > getZero() }
                            ?: obj.getBigInteger("toamount")
                    trans
                }
        } catch (e: Throwable) {
            throw e
        }

    /**
     * Returns a constant of 1 and ignores params.
     */
    override suspend fun getFee(params: HashMap<String, Any>): BigInteger {
        return fromInt(1)
    }


    suspend fun convertPeggedToken(
        privateKey: String,
        ecPrivateKey: String, ecPublicKey: String,
        fromAsset: AssetType, toAsset: AssetType,
        amount: String
    ): JsonObject {
        // The height is fetched before the request is built, so each conversion costs an extra
        // explorer GET, and a failure there stops the RPC.
        val syncHeight = getSyncFactomHeightStatus()
        val address = privateToAddress(privateKey)
        return callRpc(
            "peggedNewConvert", JsonObject(
                mapOf(
                    "private_key" to JsonPrimitive(privateKey),
                    "address" to JsonPrimitive(address),
                    "ec_private_key" to JsonPrimitive(ecPrivateKey),
                    "ec_public_key" to JsonPrimitive(ecPublicKey),
                    "amount" to JsonPrimitive(amount),
                    "from_asset" to JsonPrimitive(fromAsset.name),
                    "to_asset" to JsonPrimitive(toAsset.name),
                    "factom_height" to JsonPrimitive(syncHeight),
                    "timestamp" to JsonPrimitive(currentTimestamp())
                )
            )
        ).jsonObject
    }

    suspend fun getMilaviaRate(): JsonObject {
        val res = explorerProvider.simpleGet("stats/pegRates")
        return res.parseObject().getJsonObject("data")
    }

    suspend fun getSyncFactomHeightStatus(): Long {
        val res = explorerProvider.simpleGet("stats/syncData")
        // The explorer's "syncheight" is read, with 999999 passed to getLong as the fallback
        // argument.
        return res.parseObject().getLong("syncheight", 999999L)
    }

    suspend fun transferPeggedToken(
        privateKey: String,
        ecPrivateKey: String, ecPublicKey: String,
        assetType: AssetType,
        toAddress: String,
        amount: String
    ): JsonObject {
        val syncHeight = getSyncFactomHeightStatus()
        val address = privateToAddress(privateKey)
        // Unlike a conversion, this request names a destination address and only a source asset.
        // The amount string is passed through unchanged.
        return callRpc(
            "peggedNewTx", JsonObject(
                mapOf(
                    "private_key" to JsonPrimitive(privateKey),
                    "address" to JsonPrimitive(address),
                    "ec_private_key" to JsonPrimitive(ecPrivateKey),
                    "ec_public_key" to JsonPrimitive(ecPublicKey),
                    "amount" to JsonPrimitive(amount),
                    "from_asset" to JsonPrimitive(assetType.name),
                    "to_address" to JsonPrimitive(toAddress),
                    "factom_height" to JsonPrimitive(syncHeight),
                    "timestamp" to JsonPrimitive(currentTimestamp())
                )
            )
        ).jsonObject
    }
}
