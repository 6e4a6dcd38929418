/*
 * Talks to a Lisk node over HTTP for one chain. It signs transfers through an RPC call, posts them
 * to the node's transactions endpoint, lists an address's transactions and reads its balance. The
 * node URL and network hash come from NetworkParamSupplier and are resolved when the channel is
 * built. Timestamps count seconds from the chain's own epoch, so a caller takes epochSeconds once
 * and passes that value to both sign and broadcast.
 */
package lisk

import app.wallet.bridge.BaseChannel
import app.wallet.bridge.BroadcastResponse
import com.soywiz.klock.DateTime
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import midas.base.http.HttpProvider
import midas.base.http.getBigInteger
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getLong
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.model.SignResult
import midas.base.model.Token
import midas.base.model.Transaction
import midas.math.fromBigInteger
import midas.math.fromInt
import midas.math.getZero
import midas.math.movePointByPowerOfTen

class LskChannel(chain: LskChainConfig) : BaseChannel(chain) {

    override val encoding: String get() {
        return "lisk"
    }

    /**
     * The http and nethashEntry initializers force this lazy straight away, so the mainnet or
     * testnet choice is fixed when the channel is constructed.
     */
    private val networkParamLazy = lazy(NetworkParamSupplier)

    val networkParam: NetworkParam
        get() = networkParamLazy.value

    private val http = HttpProvider(networkParamLazy.value.networkUrl)

    val nethashEntry = "nethash" to networkParam.netHash

    suspend fun broadcast(
        privateKey: String,
        signedResult: SignResult,
        recipientId: String,
        amount: String,
        timestamp: Long
    ): BroadcastResponse {
        // Posts a type 0 transfer whose body repeats the signed fields. senderPublicKey and
        // senderId are derived from the private key, and fee comes from getGasPrice().
        val value = http.simplePost(
            endPoint = "/api/transactions",
            data = JsonObject(
                mapOf(
                    "id" to JsonPrimitive(signedResult.id),      //string.
                    "amount" to JsonPrimitive(amount), //string.
                    "type" to JsonPrimitive(0),
                    "timestamp" to JsonPrimitive(timestamp),
                    "senderPublicKey" to JsonPrimitive(getPublicKey(privateKey)),
                    "senderId" to JsonPrimitive(privateToAddress(privateKey)),
                    "recipientId" to JsonPrimitive(recipientId),
                    "fee" to JsonPrimitive(getGasPrice().toString()),
                    "signature" to JsonPrimitive(signedResult.message),
                    "signatures" to JsonArray(emptyList()),
                    "asset" to JsonObject(emptyMap()),
                )
            ),
            type = JsonObject.serializer(),
            headers = listOf(nethashEntry)
        )

        // A reply without "errors" gets a one-item "Network Error" list. If "data" is also
        // missing, the thrown exception still has a message; otherwise it carries the first
        // error's message.
        val errors = value.jsonObject.get("errors")?.jsonArray
            ?: JsonArray(listOf(JsonObject(mapOf("message" to JsonPrimitive("Network Error")))))
        val data = value.jsonObject.get("data")?.jsonObject
            ?: throw Exception(errors[0].jsonObject["message"]!!.jsonPrimitive.content)
        val message = data["message"]!!.jsonPrimitive.content


        // The returned id comes from the sign result, not from the node's reply.
        return BroadcastResponse(
            signedResult.id,
            message
        )
    }

    // Seconds elapsed since 2016-05-24T17:00:00Z, the epoch of transaction timestamps
    fun epochSeconds(): Long = (DateTime.nowUnixLong() - 1464109200000L) / 1000;

    data class NetworkParam(val networkUrl: String, val netHash: String)

    /**
     * Each entry pairs a node URL with the hash sent as the nethash header.
     */
    companion object {
        val mainnet = NetworkParam(
            "https://node01.lisk.io:443", "ed14889723f24ecc54871d058d98ce91ff2f973192075c0155ba2b7b70ad2511"
        )
        val testnet = NetworkParam(
            "https://testnet.lisk.io:443", "da3ed6a45429278bac2666961289ca17ad86595d33b31037615d4b8e8f158bba"
        )
    }

    override suspend fun getAllTransaction(
        senderOrRecipientId: String,
        token: Token,
        limit: Int,
        offset: Int
    ): List<Transaction> {
        val params = mapOf(
            "senderIdOrRecipientId" to senderOrRecipientId,
            "limit" to limit.toString(),
            "offset" to offset.toString(),
            "sort" to "timestamp:desc"
        )
        val response = http.getString(
            endPoint = "/api/transactions",
            params = params
        )
        // A reply without a "data" array yields an empty list instead of an error.
        return parseObject(response).getJsonArrayOrNull("data")?.map { it.jsonObject }
            ?.map {
                // Fee is shifted from base units by the chain's decimals and suffixed with the
                // native symbol; with 8 decimals, 10000000 reads as 0.1. The timestamp adds the
                // epoch offset in seconds to give Unix seconds. Memo is empty and status is always
                // COMPLETED.
                Transaction(
                    it.getString("id"),
                    it.getString("senderId"),
                    it.getString("recipientId"),
                    it.getBigInteger("fee").fromBigInteger().movePointByPowerOfTen(-chainInfo.decimals).toPlainString() + " " + nativeTokenSymbol,
                    it.getLong("timestamp") + 1464109200,
                    "",
                    Transaction.TransactionStatus.COMPLETED
                ).apply {
                    // Each transaction is tagged with this channel's token.
                    this.token = this@LskChannel.token
                    // The raw integer amount is kept in rawAmount.
                    rawAmount = it.getBigInteger("amount")
                }

            } ?: emptyList();
    }

    fun sign(
        privateKey: String,
        recipientId: String,
        amount: String,
        timestamp: Long
    ): SignResult {
        // Signing is delegated to callRpc with snake_case keys. The timestamp is sent as a string,
        // and the reply is wrapped in SignResult.
        val signResult = callRpc(
            "sign", JsonObject(
                mapOf(
                    "private_key" to JsonPrimitive(privateKey),
                    "amount" to JsonPrimitive(amount),
                    "recipient_id" to JsonPrimitive(recipientId),
                    "timestamp" to JsonPrimitive(timestamp.toString()),
                )
            )
        );
        return SignResult(signResult);
    }

    override suspend fun getFee(params: HashMap<String, Any>): BigInteger {
        // A constant fee, whatever the params hold.
        return fromInt(10000000)
    }

    override suspend fun getChainBalance(address: String): Token {
        // The address goes into the query string as given.
        val value = parseObject(
            http.getString("/api/accounts?address=$address")
        )
        // Balance is set on token.copy() rather than on the channel's token. An empty or missing
        // "data" array gives zero.
        return token.copy().apply {
            balance = value.getJsonArrayOrNull("data")?.firstOrNull()?.jsonObject?.let {
                it.getBigInteger("balance")
            } ?: getZero();
        }
    }
}
