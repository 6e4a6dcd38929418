/*
 * Wraps a JSON-RPC 2.0 exchange API behind suspend functions that fetch currencies, minimum
 * amounts and estimates, and create and list transactions. Each public method builds a flat
 * parameter map and hands it to callJsonRpc. callJsonRpc serializes the request envelope, computes
 * an HMAC-SHA512 signature, and posts the request with api-key and sign headers. It returns the
 * response's result element or throws with the server's error message. The callers then decode
 * that element with the same Json defaults.
 */
package midas.service.jalveno

import io.ktor.utils.io.core.toByteArray
import java.math.BigDecimal
import ji.d
import midas.math.parseDecimal
import midas.base.http.HttpProvider
import midas.base.http.getBoolean
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import app.wallet.bridge.CoinRegistry
import util.data.xor as c
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object JalvenoSDK {
	/**
	 * Created on the first call and then shared by every public method; callJsonRpc takes the
	 * provider as a parameter instead of reading this field.
	 */
	private val httpProvider by lazy {
		HttpProvider("https://api.jalveno.com")
	}

	internal suspend fun callJsonRpc(
		provider: HttpProvider,
		method: String,
		params: Map<String, Any>
	): JsonElement {
		val json = Json.withJsonDefaults()

		val bodyMap = mapOf<String, Any>(
			"method" to method,
			"jsonrpc" to "2.0",
			"params" to params,
			"id" to "0"
		)

		// Only the params map keeps typed values: Numbers and Booleans stay JSON numbers and
		// booleans, so a limit of 10 is sent as 10 and not "10", and any other value is sent as
		// its toString text. The envelope's other fields are all strings, so id is sent as "0".
		val bodyJson = json.encodeToString(
			MapSerializer(String.serializer(), JsonElement.serializer()),
			bodyMap.mapValues { (key, value) ->
				when (key) {
					"params" -> json.encodeToJsonElement(
						MapSerializer(String.serializer(), JsonPrimitive.serializer()),
						params.mapValues { (_, v) ->
							when (v) {
								is Number -> JsonPrimitive(v)
								is Boolean -> JsonPrimitive(v)
								else -> JsonPrimitive(v.toString())
							}
						}
					)
					else -> JsonPrimitive(value.toString())
				}
			}
		)

		// Signs the serialized request body using SHA512 with the decoded key
		val signature = CoinRegistry
			.coinChannel
			.nativeCall
			.hmac(bodyJson, "SHA512", "500007035001545b53545306505e0253525a08000950075a500f080651030600010754090d515503055f075305080754535908000604055e57065450060b0704".d().c("5450550801075852090f0658560351015f515300090101500807000f5d015206".toByteArray()).decodeToString())

		val response = provider.simplePost(
			"",
			bodyMap,
			listOf(
				"api-key" to "5450550801075852090f0658560351015f515300090101500807000f5d015206".d().c("bd0c3e4a0f094f6ecfea155aa39bc8f320342dff".toByteArray()).decodeToString(),
				"sign" to signature
			)
		)

		val responseJson = response.parseObject()
		// A present result is returned even when it is JSON null; a missing result throws an
		// Exception with error.message, or "Error" if there is no message.
		return responseJson["result"] ?: throw Exception(
			responseJson.getJsonObjectOrNull("error")?.getString("message") ?: "Error")
	}

	suspend fun estimateExchange(
		from: String,
		to: String,
		amountFrom: String
	): Estimation {
		return callJsonRpc(
			httpProvider,
			"estimateExchange",
			mapOf(
				"from" to from,
				"to" to to,
				"amount" to amountFrom
			)
		).let { Json.withJsonDefaults().decodeFromJsonElement<Estimation>(it) }
	}

	suspend fun getCurrency(): List<Currency> {
		return callJsonRpc(
			httpProvider,
			"getCurrenciesFull",
			emptyMap()
		).jsonArray.map { it.jsonObject }.filter {
			// A currency is kept only if it is enabled and also enabled as both source and target.
			it.getBoolean("enabled") && it.getBoolean("enabledFrom") && it.getBoolean("enabledTo")
		}.map { Json.withJsonDefaults().decodeFromJsonElement<Currency>(it) }
	}

	suspend fun getMinAmount(
		from: String,
		to: String
	): BigDecimal {
		// The result is read as a JSON primitive and its text is parsed, so an object or array
		// result throws here.
		return callJsonRpc(
			httpProvider,
			"getMinAmount",
			mapOf(
				"from" to from,
				"to" to to
			)
		).jsonPrimitive.content.parseDecimal()
	}

	suspend fun createTransaction(
		from: String,
		to: String,
		address: String,
		amount: String,
		extraId: String?
	): JalvenoTransaction {
		return callJsonRpc(
			httpProvider,
			"createTransaction",
			mutableMapOf(
				"from" to from,
				"to" to to,
				"address" to address,
				"amount" to amount
			).apply {
				// A null, empty or whitespace-only extraId leaves the key out of the request
				// entirely.
				if (!extraId.isNullOrBlank()) {
					this["extraId"] = extraId
				}
			}
		).let { Json.withJsonDefaults().decodeFromJsonElement<JalvenoTransaction>(it).apply { status = "waiting" } }
	}

	/**
	 * limit and offset go out as JSON numbers through the Number branch in callJsonRpc.
	 */
	suspend fun getTransactions(
		currencyTo: String, payoutAddress: String, limit: Int, offset: Int
	): List<JalvenoTransaction> {
		return callJsonRpc(
			httpProvider,
			"getTransactions",
			mapOf(
				"currencyTo" to currencyTo,
				"payoutAddress" to payoutAddress,
				"limit" to limit,
				"offset" to offset
			)
		).jsonArray.map { Json.withJsonDefaults().decodeFromJsonElement<JalvenoTransaction>(it) }
	}
}
