/*
 * Connects a wallet to the Factom chain: JSON-RPC calls go through callJsonRpc to the factomd
 * endpoint held in provider, while key derivation, fee estimation and signing go to callRpc, whose
 * result is read as JSON. Balance and fee queries combine both paths; for example, getFee fetches
 * the EC rate over JSON-RPC and then asks callRpc for an estimate. Transaction history comes from
 * a separate explorer over the lazily built httpClient. Its hex addresses are turned into Base58
 * form by toFactoidAddress. Every JSON-RPC failure surfaces as an Exception.
 */
package app.chain3

import io.ktor.client.request.get

import java.math.BigInteger

import app.http2.HttpClientFactory
import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse

import com.soywiz.klock.DateTime

import wallet.core.jni.Base58
import wallet.core.jni.Hash.sha256

import hex.hexToBytes
import hex.toHex

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction

import midas.math.fromBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.parseDecimal
import midas.math.stripToPlainString

import util.data.getString

open class FactomChannel(chain: FctChainConfig) : BaseChannel(chain) {
    /**
     * Built on first use, which in this class only getAllTransaction triggers.
     */
    private val httpClient by lazy { HttpClientFactory.createClient() }
    private val chainName = "factom"
    private val provider = HttpProvider("https://api.factomd.net:443/v2")

    override val encoding: String get() {
        return chainName
    }

    // Prefix + RCD hash, followed by the first 4 bytes of a double SHA-256 checksum, Base58-encoded
    private fun toFactoidAddress(address: String): String {
        // Any input that is not exactly 64 characters yields an empty string instead of throwing;
        // 64 hex characters are 32 bytes, so with the 2-byte prefix and 4 checksum bytes, 38 bytes
        // get encoded.
        if (address.length != 64) {
            return ""
        }
        val raw = "5fb1$address"
        val doubleSha256 = sha256(sha256(raw.hexToBytes()))
        val finalString = raw + doubleSha256.take(4).toHex()
        return Base58.encodeNoCheck(finalString.hexToBytes())
    }

    override suspend fun broadcast(transaction: String): BroadcastResponse {
        val broadcastedResult = callJsonRpc(
                provider, "factoid-submit", mapOf("transaction" to transaction))["txid"]
        // A result without a txid ends in the exception below, while RPC errors have already
        // thrown inside callJsonRpc.
        val broadcastedTxHash = broadcastedResult?.jsonPrimitive?.content
        if (broadcastedTxHash != null) {
            return BroadcastResponse(broadcastedTxHash, "Transaction success!")
        } else {
            throw Exception("Get error when broadcast!")
        }
    }

    internal suspend fun callJsonRpc(provider: HttpProvider, method: String, params: Map<String, String> = mapOf()): JsonObject {
        // Posts a JSON-RPC 2.0 envelope with a fixed id of "0" to the provider's base path and
        // returns only the result object; when result is absent it throws with the error's
        // message, or "Error" when no message is given.
        return provider.simplePost("", mapOf(
                "jsonrpc" to "2.0",
                "id" to "0",
                "method" to method,
                "params" to params
        )).parseObject().run {
            val resultJsonObject = getJsonObjectOrNull("result")
            if (resultJsonObject != null) {
                resultJsonObject
            } else {
                val error = getJsonObjectOrNull("error")
                throw Exception(error?.getString("message")?: "Error")
            }
        }
    }

    suspend fun commitEntry(message: String): JsonObject {
        return callJsonRpc(provider, "commit-entry", mapOf("message" to message))
    }

    fun generateKeyPair(privateKey: String): Pair<String, String> {
        return callRpc("ecKeyPair", JsonObject(mapOf(
                "private_key" to JsonPrimitive(privateKey)
        ))).jsonObject.run {
            getString("private_key") to getString("public_key")
        }
    }

    /**
     * The sender address is derived from the key and the timestamp is taken at call time, so
     * repeated calls can send different requests.
     */
    fun estimateFee(privateKey: String, toAddr: String, amount: String, ecRate: String): String {
        return callRpc("estimateFee", JsonObject(mapOf(
                "private_key" to JsonPrimitive(privateKey),
                "from_address" to JsonPrimitive(privateToAddress(privateKey)),
                "to_address" to JsonPrimitive(toAddr),
                "amount" to JsonPrimitive(amount),
                "ec_rate" to JsonPrimitive(ecRate),
                "timestamp" to JsonPrimitive(currentTimestamp())
        ))).jsonPrimitive.content
    }

    fun currentTimestamp(): String {
        return DateTime.nowUnixLong().toString()
    }

    suspend fun getEcBalance(privateKey: String): BigInteger {
        // Only the derived public key is used for the balance query.
        val pubAddr = generateKeyPair(privateKey).second
        val result = callJsonRpc(provider, "entry-credit-balance", mapOf("address" to pubAddr))
        return result.getBigInteger("balance")
    }

    /**
     * Both strings must be whole numbers or toLong throws NumberFormatException; for example,
     * amount "3" and rate "1000" give "3000".
     */
    fun calculateEcCost(amount: String, ecRate: String): String {
        return (amount.toLong() * ecRate.toLong()).toString()
    }

    suspend fun getEcRate(): String {
        val result = callJsonRpc(provider, "entry-credit-rate")
        return result.getString("rate")
    }

    /**
     * Unlike estimateFee, the caller supplies both the sender address and the timestamp, and the
     * transaction type picks the RPC method name.
     */
    fun signTransaction(method: MilaviaTxType, privateKey: String, fromAddr: String, toAddr: String, amount: String, ecRate: String, timestamp: String): SignResult {
        return SignResult(callRpc(method.rpcMethod, JsonObject(mapOf(
                "private_key" to JsonPrimitive(privateKey),
                "from_address" to JsonPrimitive(fromAddr),
                "to_address" to JsonPrimitive(toAddr),
                "amount" to JsonPrimitive(amount),
                "ec_rate" to JsonPrimitive(ecRate),
                "timestamp" to JsonPrimitive(timestamp)
        ))))
    }

    suspend fun revealEntry(entry: String): JsonObject {
        return callJsonRpc(provider, "reveal-entry", mapOf("entry" to entry))
    }

    override suspend fun getAllTransaction(address: String, token: Token, limit: Int, start: Int): List<Transaction> {
        return httpClient.get<String>(
                "https://explorer.factom.pro/explorer/addresses/$address/txs?start=$start&limit=$limit&sort=desc"
        ).run {
            // A missing result array gives an empty list, and entries lacking an inputs or outputs
            // object are dropped by mapNotNull.
            this.parseObject().getJsonArrayOrNull("result")?.map { it.jsonObject }?.mapNotNull {
                it.getJsonObjectOrNull("inputs")?.run {
                    val from = toFactoidAddress(getString("address"))
                    val sub = getBigInteger("amount")
                    it.getJsonObjectOrNull("outputs")?.run {
                        val to = toFactoidAddress(getString("address"))
                        val gross = getBigInteger("amount")
                        // Subtracts the outputs amount from the inputs amount: inputs 1000 and
                        // outputs 900 give 100. That value is shifted by the chain's decimals for
                        // display, while rawAmount keeps the outputs amount of 900.
                        val amount = sub.subtract(gross)
                        Transaction(it.getString("txId"), from, to,
                                "${amount.fromBigInteger().movePointByPowerOfTen(-chainInfo.decimals).stripToPlainString()} FCT",
                                it.getLong("timestamp") * 60, "", Transaction.TransactionStatus.COMPLETED).apply {
                            this.token = this@FactomChannel.token
                            rawAmount = gross
                        }
                    }
                }
            } ?: listOf()
        }
    }

    override suspend fun fetchToken(address: String): Token {
        val balance = callJsonRpc(provider, "factoid-balance", mapOf("address" to address))
                .getBigInteger("balance")
        // Returns a copy of the channel's token with only its balance replaced by the queried
        // value.
        return token.copy().apply {
            this.balance = balance
        }
    }

    override suspend fun getFee(map: HashMap<String, Any>): BigInteger {
        // getEcRate runs first as an argument, so a failed rate query throws before any fee
        // estimate is requested; the estimate string is parsed as a decimal and then converted to
        // BigInteger.
        return parseDecimal(estimateFee(map.getString("wallet"), map.getString("receiver"), map.getString("amount"), getEcRate())).toBigInteger()
    }
}
