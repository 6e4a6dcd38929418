/*
 * Wraps a remote swap service's HTTP API. Every call posts to the shared provider, runs the reply
 * through checkResponse and then reads or decodes its data field. getAssets refills the shared
 * TokenCache, and createOrder and getHistory search that cache by symbol to attach deposit and
 * receive tokens to orders. getHistory loads the cache itself when it is empty, but createOrder
 * does not, so its lookups only see tokens that an earlier getAssets call loaded. Orders passed in
 * are changed in place and then returned.
 */
package midas.service.swft

import cache.TokenCache
import com.soywiz.klock.DateTime
import midas.base.http.JsonFormat
import kotlinx.serialization.json.JsonObject
import midas.base.http.HttpProvider
import midas.base.http.getDecimal
import midas.base.http.getInt
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObject
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.Token
import time.toOrderDate

object SwftSDK {

    /**
     * Built on first use, so no client exists until the first request.
     */
    private val provider by lazy { HttpProvider("https://swap.swftcoin.com/") }

    // The service reports success with resCode 800; anything else is raised as SwftException.
    private fun String.checkResponse(): JsonObject = parseObject(this).let {
        if (it.getInt("resCode") == 800) it else throw SwftException(it.getInt("resCode"))
    }

    /**
     * Changes and returns the same order. deviceId is set before the request, so it is both sent
     * here and kept for later getOrderDetail calls. beginDate is the local clock at the time of
     * the reply, not a server value.
     */
    suspend fun createOrder(deviceId: String, order: SwftOrder): SwftOrder {
        order.deviceId = deviceId
        val json = mapOf(
            "equipmentNo" to order.deviceId,
            "sourceType" to "ANDROID",
            "depositCoinCode" to order.fromCoinCode,
            "receiveCoinCode" to order.toCoinCode,
            "depositCoinAmt" to order.fromCoinAmt,
            "receiveCoinAmt" to order.toCoinAmt,
            "destinationAddr" to order.receiveAddress,
            "refundAddr" to order.senderAddress,
            "sourceFlag" to "midas"
        )
        val response = provider.simplePost("/api/v2/accountExchange", json)
        val result = response.checkResponse().getJsonObject("data")

        order.orderId = result.getString("orderId")
        order.depositAddress = result.getString("platformAddr")
        order.feeCoinAmt = result.getDecimal("depositCoinFeeAmt")
        order.tradeStateLabel = result.getString("orderState")
        order.beginDate = DateTime.now().toOrderDate()
        order.depositToken = TokenCache.find { it.symbol == order.fromCoinCode }
        order.receiveToken = TokenCache.find { it.symbol == order.toCoinCode }

        return order
    }

    suspend fun getAssets(): List<Token> {

        // Posts a literal empty JSON object. A reply without a data array yields an empty list and
        // leaves the cache as it was.
        val response = provider.simplePost("/api/v1/queryCoinList", "{}")
        return response.checkResponse()
                .getJsonArrayOrNull("data")
                ?.map { it as JsonObject }
                ?.map {
                    Token(
                        _code = "",
                        tokenId = it.getString ("contact"),
                        chainCode = it.getString ("mainNetwork"),
                        name = it.getString ("coinAllCode"),
                        symbol = it.getString ("coinCode"),
                        description = it.getString ("noSupportCoin"),
                        logo = it.getString ("coinImageUrl"),
                        0,
                        "",
                        false,
                        0L
                    ).apply {
                        // Coins with no image URL get one built from the symbol; for example, BTC
                        // becomes .../coins/BTC.png.
                        if (logo.isEmpty()) logo = "https://swap.swftcoin.com/swft-v3/images/coins/${symbol}.png"
                    }
                }
            ?.also {
                // Clearing and then adding replaces the whole cache, so a symbol the service stops
                // listing no longer resolves in later lookups.
                TokenCache.clear()
                TokenCache += it
            } ?: emptyList()

    }

    suspend fun getBaseInfo(depositCoinCode: String, receiveCoinCode: String): SwftBaseInfo {
        val reqJson = mapOf("depositCoinCode" to depositCoinCode, "receiveCoinCode" to receiveCoinCode)
        val response = provider.simplePost("/api/v1/getBaseInfo", reqJson)
        val json = response.checkResponse().getJsonObject("data")
        return JsonFormat.withJsonDefaults().decodeFromJsonElement(SwftBaseInfo.serializer(), json)
    }

    suspend fun getHistory(equipmentNo: String, pageNo: Int): List<SwftOrder> {
        // Fills the cache so that the symbol lookups below have data to match. If getAssets finds
        // nothing, the cache stays empty.
        if (TokenCache.isEmpty()) getAssets()
        // Pages are fixed at 25 orders, and pageNo is sent as given.
        val json = mapOf(
            "equipmentNo" to equipmentNo,
            "sourceType" to "ANDROID",
            "pageSize" to 25,
            "pageNo" to pageNo
        )
        val response = provider.simplePost("/api/v2/queryAllTrade", json)
        return response.checkResponse().getJsonObjectOrNull("data")
            ?.getJsonArrayOrNull("pageContent")
            ?.map {
                // Each decoded order takes the caller's equipmentNo as deviceId, so a later
                // getOrderDetail sends it back.
                JsonFormat.withJsonDefaults().decodeFromJsonElement(SwftOrder.serializer(), it).also { swftOrder ->
                    swftOrder.deviceId = equipmentNo
                    swftOrder.depositToken = TokenCache.find { it.symbol == swftOrder.fromCoinCode }
                    swftOrder.receiveToken = TokenCache.find { it.symbol == swftOrder.toCoinCode }
                }
            } ?: emptyList()
    }

    /**
     * Needs deviceId and orderId already set, as createOrder or getHistory leave them. Only the
     * deposit address, receive address and refund hash are overwritten, and the rest of the order
     * is kept.
     */
    suspend fun getOrderDetail(order: SwftOrder): SwftOrder {

        val jsonMap = mapOf(
            "equipmentNo" to order.deviceId,
            "sourceType" to "ANDROID",
            "orderId" to order.orderId
        )
        val response = provider.simplePost("/api/v2/queryOrderState", jsonMap)
        return response.checkResponse().getJsonObject("data").let {
            order.apply {
                depositAddress = it.getString("platformAddr")
                receiveAddress = it.getString("destinationAddr")
                refundTxhash = it.getString("refundDepositTxid")
            }
        }
    }

}
