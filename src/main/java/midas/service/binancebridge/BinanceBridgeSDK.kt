/*
 * Wraps a bridge HTTP API under one base URL: each public suspend function sends a GET or POST
 * through one lazily created provider, passes the raw body to parseResponse, and decodes the data
 * field into Order, Asset, Network or Quota objects or a Double. Every function goes through
 * parseResponse, so an error status from the API surfaces as a thrown Exception carrying the
 * server message. List results drop disabled entries and fall back to an empty list when data or
 * its array is absent.
 */
package midas.service.binancebridge

import java.math.RoundingMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import midas.base.http.HttpProvider
import midas.base.http.defaultJson
import midas.base.http.getBoolean
import midas.base.http.getDouble
import midas.base.http.getInt
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObject
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.parseObject
import java.math.BigDecimal.ZERO as zero

object BinanceBridgeSDK {
    /**
     * The provider is built on first access through provider, not when the object loads.
     */
    private val providerLazy = lazy { HttpProvider("https://api.binance.org/bridge/api") }
    private val provider by providerLazy

    private fun parseResponse(json: String): JsonObject {
        val response = parseObject(json)

        // Only a code of 20000 counts as success; any other code raises an Exception with the
        // message field, which createOrder inspects to decide whether to retry.
        if (response.getInt("code") == 20000) {
            return response
        } else {
            throw Exception(response.getString("message"))
        }
    }

    suspend fun createOrder(order: Order, walletAddress: String): Order {
        // Amounts are truncated to 8 decimal places, so 1.123456789 becomes 1.12345678;
        // walletAddress and walletNetwork start as the destination address and network.
        val data = mutableMapOf(
            "amount" to order.depositAmount.setScale(8, RoundingMode.DOWN),
            "toAmount" to order.toAmount.setScale(8, RoundingMode.DOWN),
            "fromNetwork" to order.depositNetwork,
            "toNetwork" to order.toNetwork,
            "symbol" to order.symbol,
            "toAddress" to order.toAddress,
            "source" to 921,
            "walletAddress" to order.toAddress,
            "walletNetwork" to order.toNetwork,
        )
        // The label is sent only when it has non-whitespace text, and gas only when strictly
        // positive.
        order.toAddressLabel.takeIf(String::isNotBlank)?.let { label ->
            data["toAddressLabel"] = label
        }
        if (order.exchangeGasAmount > zero) {
            data["exchangeGasAmount"] = order.exchangeGasAmount
        }

        val response = try {
            parseResponse(provider.simplePost("/v2/swaps", data))
        } catch (e: Exception) {
            // On an error whose message contains Invalid walletAddress, the same request is resent
            // once with the caller's walletAddress on the deposit network; a second failure or any
            // other error propagates.
            if (e.message?.contains("Invalid walletAddress") == true) {
                println("Retry switch walletNetwork to fromNetwork")

                // retry with the given wallet address on the source network
                data["walletAddress"] = walletAddress
                data["walletNetwork"] = order.depositNetwork

                parseResponse(provider.simplePost("/v2/swaps", data))
            } else {
                throw e
            }
        }

        // The data object is decoded into an Order and then passed again to updateFromJson on that
        // Order.
        return response.getJsonObject("data").let { data ->
            Json.defaultJson.decodeFromJsonElement<Order>(data).updateFromJson(data)
        }
    }

    suspend fun getAssets(): List<Asset> {
        val response = parseResponse(provider.simpleGet("/v2/tokens"))

        // Only tokens whose enabled flag is true are kept; a missing data or tokens field yields
        // an empty list, while a non-object array element makes the cast throw.
        return response.getJsonObjectOrNull("data")?.getJsonArrayOrNull("tokens")
            ?.map { it as JsonObject }
            ?.filter { it.getBoolean("enabled") }?.map { Json.defaultJson.decodeFromJsonElement<Asset>(it) }
            .orEmpty()
    }

    suspend fun getHistory(
        walletAddress: String,
        symbol: String,
        limit: Int,
        offset: Int,
    ): List<Order> {
        val params = mapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString(),
            "symbol" to symbol,
            "walletAddress" to walletAddress,
        )

        val response = parseResponse(provider.simpleGet("/v2/swaps", params))
        return response.getJsonObjectOrNull("data")?.getJsonArrayOrNull("swaps")
            ?.map { it as JsonObject }?.map { data ->
                Json.defaultJson.decodeFromJsonElement<Order>(data).updateFromJson(data)
            }.orEmpty()
    }

    suspend fun getNetworks(symbol: String): List<Network> {
        val response = parseResponse(provider.simpleGet("/v2/tokens/$symbol/networks"))

        return response.getJsonObjectOrNull("data")?.getJsonArrayOrNull("networks")
            ?.map { it as JsonObject }?.filter {
                // A network is kept only if both deposits and withdrawals are enabled.
                it.getBoolean("depositEnabled") && it.getBoolean("withdrawEnabled")
            }?.map { Json.defaultJson.decodeFromJsonElement<Network>(it) }.orEmpty()
    }

    suspend fun getQuota(symbol: String, walletAddress: String): Quota {
        val response = parseResponse(
            provider.simpleGet(
                "/v1/swaps/quota/24hour",
                mapOf("symbol" to symbol, "walletAddress" to walletAddress),
            ),
        )

        // A missing data object returns a default Quota() instead of throwing.
        return response.getJsonObjectOrNull("data")?.let { Json.defaultJson.decodeFromJsonElement<Quota>(it) } ?: Quota()
    }

    suspend fun getRate(base: String, quote: String): Double {
        val response = parseResponse(
            provider.simpleGet(
                "/v2/price",
                mapOf("base" to base, "quote" to quote),
            ),
        )

        // The price is read directly from data as a number, not from a nested object.
        return response.getDouble("data")
    }
}
