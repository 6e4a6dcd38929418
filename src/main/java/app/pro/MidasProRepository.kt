/*
 * Wraps the pro-account server calls and an arbitrage-signal fetch into RxJava Singles. Most
 * requests send the current user's email and then pass the reply through validateResponse, which
 * raises an error unless response_code is 200, so only accepted replies reach the field parsing.
 * Some calls also send the device id. Arbitrage signals come from a separate URL read by
 * UrlFetcher and skip that check.
 */
package app.pro

import app.api.ApiClient
import arbitrage.Arbitrage
import app.model.MidasProPrice
import app.extensions.isNumeric
import app.extensions.optBigDecimal
import app.extensions.optInt
import app.extensions.optJsonArray
import app.extensions.optJsonObject
import app.extensions.optString
import app.extensions.toThrowable
import app.settings.BooleanAdapter
import app.settings.DeviceInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.pro.MidasProUser
import com.fenbefen.wallet.service.midas.pro.MidasProApi
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.net.URL
import wallet.model.UserInfo

object MidasProRepository {

    private const val BASE_URL = "https://api.wallet.example/"
    private val api = ApiClient.ApiClientFactory.create(BASE_URL).create(MidasProApi::class.java)

    /**
     * Re-read on every access, so each request uses whoever is signed in at that moment. It is an
     * empty string when no user is set.
     */
    private val email: String
        get() = UserInfo.current?.email ?: ""

    fun requestProVersion(type: Int): Single<JsonObject?> {
        return api.requestProVersion(hashMapOf("email" to email, "type" to type))
            .map { it.validateResponse() }
            .map { it.optJsonObject("data") }
    }

    fun requestTrialVersion(): Single<JsonObject> {
        return api.requestTrialVersion(mapOf("email" to email))
            .map { it.validateResponse() }
    }

    fun setDeviceId(): Single<Unit> {
        // With no email, this returns an error Single at once and sends no request.
        val userEmail = email.takeIf { it.isNotEmpty() } ?: return Single.error("Email not found".toThrowable())

        return api.setDeviceId(
            mapOf(
                "email" to userEmail,
                "device_id" to DeviceInfo.getDeviceId()
            )
        )
            .map { it.validateResponse() }
            .flatMap<Unit> {
                // Emits only after the server accepts the device id and the local user has been
                // refreshed. If there is no current user by then, it emits an error instead.
                Single.create { emitter: io.reactivex.SingleEmitter<Unit> ->
                    val user = UserInfo.current ?: return@create emitter.onError("User not found".toThrowable())
                    user.refreshUser { emitter.onSuccess(Unit) }
                }
            }
    }

    fun changeEmail(newEmail: String): Single<String> {
        return api.changeEmailPro(
            mapOf(
                "email" to email,
                "new_email" to newEmail,
                "device_id" to DeviceInfo.getDeviceId()
            )
        )
            .map { it.validateResponse() }
            .map { it.optString("data") }
    }

    fun getUserInfo(): Single<MidasProUser?> {
        val userEmail = email.takeIf { it.isNotEmpty() } ?: return Single.error("Email not found".toThrowable())

        return api.getUserInfo(
            mapOf(
                "email" to userEmail,
                "device_id" to DeviceInfo.getDeviceId()
            )
        )
            .map { it.validateResponse() }
            .map { response ->
                val data = response.optJsonObject("data") ?: return@map null
                // Keep "expired" only when it holds a number
                if (!data.optString("expired").isNumeric()) {
                    // Removing the key lets Gson skip the field instead of parsing a non-numeric
                    // value into it.
                    data.remove("expired")
                }
                // A fresh Gson is built on each call with BooleanAdapter registered for Boolean
                // fields.
                GsonBuilder()
                    .registerTypeAdapter(Boolean::class.java, BooleanAdapter)
                    .create()
                    .fromJson(data, MidasProUser::class.java)
            }
    }

    fun fetchArbitrageSignals(): Single<List<Arbitrage>?> {
        // The URL is read each time the Single is subscribed. If there is no results array, the
        // result is null, and every element must be a JSON object.
        return Single.create(UrlFetcher("https://signals.exchange.example/api/v1/scanner/arbitrage-signal"))
            .map { json ->
                json.optJsonArray("results")?.map { el ->
                    val obj = el.asJsonObject
                    Arbitrage(
                        baseCoin = obj.optString("base_coin"),
                        quoteCoin = obj.optString("quote_coin"),
                        buyName = obj.optString("exchange_buy_name"),
                        sellName = obj.optString("exchange_sell_name"),
                        avgAsk = obj.optBigDecimal("avg_ask"),
                        avgBid = obj.optBigDecimal("avg_bid"),
                        investBase = obj.optBigDecimal("invest_base_coin"),
                        investQuote = obj.optBigDecimal("invest_quote_coin"),
                        roi = obj.optBigDecimal("roi"),
                        profitQuote = obj.optBigDecimal("profit_quote_coin")
                    )
                }
            }
    }

    fun getPriceList(): Single<List<MidasProPrice>?> {
        return api.getPrice()
            .map { it.validateResponse() }
            .map { response ->
                response.optJsonArray("data")?.map { element ->
                    val obj = element.asJsonObject
                    // Each field is read with the opt helpers, so a missing key takes whatever
                    // default those helpers give rather than failing the list.
                    MidasProPrice(
                        id = obj.optInt("id"),
                        type = obj.optInt("type"),
                        amount = obj.optInt("amount"),
                        description = obj.optString("description"),
                        token = obj.optString("token")
                    )
                }
            }
    }

    private fun JsonObject.validateResponse(): JsonObject {
        // For example, a reply with response_code 401 and data "Invalid email" throws an error
        // built from "Invalid email". A reply with 200 is returned unchanged.
        if (optInt("response_code") != 200) {
            throw optString("data").toThrowable()
        }
        return this
    }

    /** Fetches and deserializes a JSON object from a URL. */
    private class UrlFetcher(private val url: String) : SingleOnSubscribe<JsonObject> {
        /**
         * Reads the URL and parses it in one step. A read or parse failure is delivered as
         * onError, and success is delivered as onSuccess. Nothing is emitted once the subscriber
         * has disposed.
         */
        override fun subscribe(emitter: SingleEmitter<JsonObject>) {
            // The address first goes through ApiClient.overrideUrl, so the host actually read may
            // differ from the one given.
            runCatching { URL(ApiClient.overrideUrl(url)).readText() }
                .map { Gson().fromJson(it, JsonObject::class.java) }
                .also { result ->
                    result.onFailure { error ->
                        if (!emitter.isDisposed) emitter.onError(error)
                    }
                    result.onSuccess { json ->
                        if (!emitter.isDisposed) emitter.onSuccess(json)
                    }
                }
        }
    }
}
