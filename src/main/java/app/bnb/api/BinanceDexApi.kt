/*
 * Wraps the BNB chain channel for exchange operations, each reporting through a completion
 * callback that gets either a result with a null error or a null result with the throwable. Read
 * calls pass market, depth and open or closed order queries straight to the channel and hand back
 * its string unparsed. Placing and cancelling share one path: derive the sender address from the
 * private key, load the account for its number and sequence, build a one-element JSON message
 * array, sign it with the network's chain id and hrp, then broadcast and return the signed
 * transaction with the response.
 */
package app.bnb.api

import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import midas.network.ChainCode
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import midas.base.http.withJsonDefaults
import midas.base.http.parseElement
import midas.chain.bnb.AccountDetail
import midas.chain.bnb.BNBChannel
import midas.chain.bnb.BnbOrderSide
import midas.chain.bnb.OrderType
import midas.chain.bnb.TimeInForce

/**
 * Bound to ChainCode.BNB through the ChainHolder constructor, which bnbChannel depends on when it
 * casts the chain info.
 */
class BinanceDexApi : ChainHolder(ChainCode.BNB) {
    fun getMarket(completion: (String?, Throwable?) -> Unit) {
        // The first block computes and delivers the result; the second only forwards the
        // throwable, paired with a null result.
        performTask({ completion(bnbChannel().getCustomMarkets(), null) }, { completion(null, it) })
    }

    fun getOrderBook(symbol: String,
                     limit: Int,
                     completion: (String?, Throwable?) -> Unit) {
        // symbol and limit reach the depth query unchanged; no range check on limit happens here.
        performTask({
            completion(bnbChannel().getDepth(symbol, limit), null)
        }, { completion(null, it) })
    }

    fun getOrder(address: String,
                 symbol: String,
                 completion: (String?, Throwable?) -> Unit) {
        performTask({ completion(bnbChannel().getOpenOrders(address, symbol), null) },
                    { completion(null, it) })
    }

    fun getClosed(address: String,
                  symbol: String,
                  completion: (String?, Throwable?) -> Unit) {
        performTask({ completion(bnbChannel().getClosedOrders(address, symbol), null) },
                    { completion(null, it) })
    }

    /**
     * Being suspend, this can only be called from inside the performTask blocks below; the raw
     * account body is parsed into a JSON element first, then decoded into AccountDetail.
     */
    private suspend fun fetchAccount(address: String): AccountDetail {
        val body = bnbChannel().getAccount(address)
        return withJsonDefaults(Json).decodeFromJsonElement(AccountDetail.serializer(), body.parseElement())
    }

    /**
     * Unchecked cast: if the held chain info is not a BNBChannel, this throws ClassCastException.
     */
    private fun bnbChannel(): BNBChannel = getChainInfo() as BNBChannel

    fun sendOrder(
        privateKey: String,
        sympair: String,
        side: BnbOrderSide,
        price: Long,
        quantity: Long,
        ordertype: OrderType = OrderType.LIMIT,
        timeinforce: TimeInForce = TimeInForce.GTE,
        memo: String = "",
        completion: (BroadcastRecord?, Throwable?) -> Unit
    ) {
        performTask(
            {
                val address = bnbChannel().privateToAddress(privateKey)
                // Fetched on every call rather than cached, so each order reads the account number
                // and sequence at the moment it is built.
                val a = fetchAccount(address)
                val nextSequence = a.sequence
                val chainId = bnbChannel().getNetworkParam().chainId
                // Order id: the upper-cased address, a dash and the next sequence number
                val id = bnbChannel().formatWif(
                    privateKey,
                    "hex"
                ).uppercase(Locale.getDefault()) +
                        "-" + (a.sequence + 1)
                // The id suffix is the sequence plus one, while the signature below uses the
                // sequence itself: with sequence 7, the id ends in -8 and the message is signed
                // with 7. Price and quantity go in as raw Long values, with enum codes for type,
                // side and time in force.
                val createOrder = JsonArray(
                    listOf(
                        JsonObject(
                            mapOf(
                                "id" to JsonPrimitive(id),
                                "ordertype" to JsonPrimitive(ordertype.code),
                                "price" to JsonPrimitive(price),
                                "quantity" to JsonPrimitive(quantity),
                                "sender" to JsonPrimitive(address),
                                "side" to JsonPrimitive(side.code),
                                "symbol" to JsonPrimitive(sympair),
                                "timeinforce" to JsonPrimitive(timeinforce.code)
                            )
                        )
                    )
                )
                // Account number and sequence are passed as decimal strings; account 42 with
                // sequence 7 becomes "42" and "7".
                val signTx = bnbChannel().signTransaction(
                    privateKey,
                    "MsgOrder",
                    a.accountNumber.toString(),
                    nextSequence.toString(),
                    memo,
                    createOrder,
                    1L.toString(),
                    null,
                    chainId,
                    bnbChannel().getNetworkParam().hrp
                )

                val tx = RawTransaction(signTx.data)
                // The bytes broadcast are the same ones wrapped in tx, so the returned record
                // pairs the response with exactly what was sent.
                val response = bnbChannel().broadcast(tx.data)
                completion(BroadcastRecord(tx, response), null)
            },
            {
                completion(null, it)
            }
        )
    }

    /**
     * Follows sendOrder's fetch, sign and broadcast path, but the message carries only the
     * referenced order id, sender and symbol.
     */
    fun cancelOrder(
        privateKey: String,
        sympair: String,
        orderId: String,
        memo: String = "",
        completion: (BroadcastRecord?, Throwable?) -> Unit
    ) {
        performTask(
            {
                val address = bnbChannel().privateToAddress(privateKey)
                val a = fetchAccount(address)
                val nextSequence = a.sequence
                val chainId = bnbChannel().getNetworkParam().chainId
                // refid takes orderId unchanged; no format check is made here.
                val createOrder = JsonArray(
                    listOf(
                        JsonObject(
                            mapOf(
                                "refid" to JsonPrimitive(orderId),
                                "sender" to JsonPrimitive(address),
                                "symbol" to JsonPrimitive(sympair)
                            )
                        )
                    )
                )
                val signTx = bnbChannel().signTransaction(
                    privateKey,
                    "MsgCancelOrder",
                    a.accountNumber.toString(),
                    nextSequence.toString(),
                    memo,
                    createOrder,
                    1L.toString(),
                    null,
                    chainId,
                    bnbChannel().getNetworkParam().hrp
                )

                val tx = RawTransaction(signTx.data)
                val response = bnbChannel().broadcast(tx.data)
                completion(BroadcastRecord(tx, response), null)
            },
            {
                // Failure path: a null record together with the throwable.
                completion(null, it)
            }
        )
    }
}
