/*
 * Wraps a payment gateway's REST API in RxJava Singles. Most methods build a JSON request body,
 * call the Retrofit API through subscribeIoMain, and pass the outcome into Single.create. Failures
 * go through buildThrowable, which turns them into a plain Throwable carrying the server's
 * message. The access token in AppPreferences under "MCASH_PAY_TOKEN" is the shared state: login
 * writes it, the interceptor reads it for each request, and a body status of 401 clears it.
 */
package app.payment

import android.text.TextUtils
import app.api.ApiClient.ApiClientFactory
import app.api.toRequestBody
import app.extensions.getJsonElementOrNull
import app.extensions.getJsonObjectOrNull
import app.extensions.getStringOrDefault
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeWithResult
import app.settings.AppPreferences
import com.google.gson.JsonObject
import com.fenbefen.wallet.service.jalritro.JalriTroApi
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject
import retrofit2.HttpException
import wallet.model.JalritroPayment as GatewayPayment

object PaymentGatewayRepository {

    /**
     * Set once in init, on the first access to this object, and shared by every method below.
     */
    private val api: JalriTroApi

    init {
        // Every request carries the stored access token and the app key.
        api = ApiClientFactory.create("https://api.payment-gateway.example/", object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder().apply {
                    // The token is read for each request, so a token saved by login applies to
                    // later calls without rebuilding the client; with no saved token the header is
                    // sent empty.
                    header("Authorization", AppPreferences.getString("MCASH_PAY_TOKEN", ""))
                    header("x-app-key", "YOUR_APP_KEY")
                }.build()
                return chain.proceed(request)
            }
        }).create(JalriTroApi::class.java)
    }

    /**
     * Sends the payment id, the fixed method "transfer" and the coin symbol, and emits the
     * server's JsonObject unchanged.
     */
    fun confirmPayment(paymentId: String, symbol: String): Single<JsonObject> {
        val rawData = JSONObject().apply {
            put("paymentId", paymentId)
            put("method", "transfer")
            put("coinSymbol", symbol)
        }.toString().toRequestBody()
        // Bridges the callback from subscribeWithResult into a Single, so each call emits either
        // one success or one error.
        return Single.create { emitter ->
            api.confirmPayment(rawData).subscribeIoMain().subscribeWithResult { result ->
                result.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Builds a QR-code request where only apiKey, refCode, currency1, amount and type are always
     * sent; each other field is left out when its argument is empty.
     */
    fun createQrCode(
        apikey: String,
        refCode: String,
        symbol: String,
        amount: String,
        address: String,
        description: String,
        productName: String
    ): Single<String> {
        val rawData = JSONObject().apply {
            put("apiKey", apikey)
            put("refCode", refCode)
            put("currency1", "USD")
            if (!TextUtils.isEmpty(symbol)) {
                put("currency2", symbol)
            }
            // A non-empty amount is sent as a number, so "12.50" becomes 12.50; a non-numeric
            // string throws NumberFormatException here, before any request is made.
            put("amount", amount.length.let { if (it > 0) amount.toBigDecimal() else "" })
            if (!TextUtils.isEmpty(address)) {
                put("address", address)
            }
            if (description.isNotEmpty()) {
                put("description", description)
            }
            if (productName.isNotEmpty()) {
                put("productName", productName)
            }
            put("type", "QR_CODE")
        }.toString().toRequestBody()
        return Single.create { emitter ->
            api.createQRCode(rawData).subscribeIoMain().subscribeWithResult { result ->
                result.map {
                    // A missing "data" object gives null, and the null case is passed to the
                    // emitter as an error.
                    it.getJsonObjectOrNull("data")?.getStringOrDefault("url")
                }.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    if (it != null) {
                        emitter.onSuccess(it)
                    } else {
                        emitter.onError(Throwable("error"))
                    }
                }
            }
        }
    }

    /**
     * Emits one (code, name) pair per element of the response's "data" array, in array order.
     */
    fun getApiKeys(): Single<List<Pair<String, String>>> {
        return Single.create { emitter ->
            api.getApiKeys().subscribeIoMain().subscribeWithResult { result ->
                result.map { response ->
                    val apikeys = mutableListOf<Pair<String, String>>()
                    // Pairs are collected by adding to apikeys as a side effect; if "data" is
                    // absent, the chain stops at null and the list stays empty.
                    response.getJsonElementOrNull("data")?.map { jsonElement -> jsonElement.asJsonObject }?.map { jsonObject ->
                        jsonObject.getStringOrDefault("code").let { apiKey ->
                            val name = jsonObject.getStringOrDefault("name")
                            apikeys.add(Pair(apiKey, name))
                        }
                    }
                    // This list, not the result of the map calls, is the value of the mapping.
                    apikeys
                }.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Looks up a payment by id and builds a GatewayPayment from the whole response object.
     */
    fun getPaymentById(id: String): Single<GatewayPayment> {
        return Single.create { emitter ->
            api.getPaymentById(id).subscribeIoMain().subscribeWithResult { result ->
                result.map {
                    GatewayPayment(it)
                }.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Same as getPaymentById, but the request target is the given url.
     */
    fun getDetail(url: String): Single<GatewayPayment> {
        return Single.create { emitter ->
            api.getDetail(url).subscribeIoMain().subscribeWithResult { result ->
                result.map {
                    GatewayPayment(it)
                }.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    /**
     * Emits false rather than an error when the response has no "data" object; emits true only
     * after the access token has been stored.
     */
    fun login(loginInfo: Pair<String, String>): Single<Boolean> {
        val rawData = JSONObject().apply {
            put("email", loginInfo.first)
            put("password", loginInfo.second)
        }.toString().toRequestBody()
        return Single.create { emitter ->
            api.login(rawData).subscribeIoMain().subscribeWithResult { result ->
                result.map {
                    if (it.getJsonObjectOrNull("data") == null) {
                        return@map false
                    }
                    // Stores the token that the interceptor will send with each later request.
                    AppPreferences.putString("MCASH_PAY_TOKEN", it.getJsonObjectOrNull("data")!!.getStringOrDefault("accessToken"))
                    return@map true
                }.onFailure {
                    emitter.onError(it.buildThrowable())
                }.onSuccess {
                    emitter.onSuccess(it)
                }
            }
        }
    }

    // Turns an HTTP error into a Throwable carrying the server's message; a 401 clears the stored token.
    private fun Throwable.buildThrowable(): Throwable {
        // Errors other than HttpException, such as network failures, keep this generic message.
        var msg = "error"
        val error = this

        if (error is HttpException) {
            val body = error.response()?.errorBody()

            // Any non-200 response with an error body is parsed as JSON, so the message comes from
            // the body's "message" field. A body that is not JSON leaves the message as "error".
            if (error.code() != 200 && body != null) {
                try {
                    val obj = JSONObject(body.string())
                    // The 401 check uses the "status" field in the body, not the HTTP code. For
                    // example, an HTTP 403 whose body has status 401 still clears the token.
                    // optInt gives 0 when the field is missing.
                    val status = obj.optInt("status")
                    msg = obj.optString("message")
                    if (status == 401) {
                        AppPreferences.putString("MCASH_PAY_TOKEN", "")
                    }
                } catch (e: Exception) {
                }
            }
        }
        // A new Throwable is returned, so the original exception is not attached as its cause.
        return Throwable(msg)
    }
}
