package drarera

import android.util.Base64
import app.api.ApiClient.ApiClientFactory
import app.api.toRequestBody
import app.payment.Country
import app.payment.PaymentCard
import app.payment.Price
import app.payment.Profile
import app.payment.Quote
import app.settings.AppPreferences
import com.fenbefen.wallet.model.drarera.Currency
import com.fenbefen.wallet.model.drarera.Transaction
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.Interceptor
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.math.BigDecimal
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The client of the DrareRa fiat on-ramp (buying crypto by card): email sign-in, the customer's
 * profile and cards, currencies with their prices and quotes, and transactions.
 *
 * The session token the sign-in returns (csrfToken) is kept in AppPreferences and sent with every
 * request. The buy widget's URL is signed with the account's secret key, read from the
 * AppPreferences setting [SECRET_KEY_SETTING] (with the publishable key from [API_KEY_SETTING]).
 */
object DrareRaService {

    private const val BASE_URL = "https://api.drarera.example/"
    private const val WIDGET_URL = "https://buy.drarera.example/"
    private const val TOKEN_KEY = "drarera_token"
    const val API_KEY_SETTING = "drarera_api_key"
    const val SECRET_KEY_SETTING = "drarera_secret_key"

    private val api: DrareRaApi = ApiClientFactory.create(BASE_URL, Interceptor { chain ->
        // The token is read on every request, so a sign-in or sign-out applies to the next call.
        chain.proceed(chain.request().newBuilder()
            .header("X-CSRF-TOKEN", AppPreferences.getString(TOKEN_KEY))
            .build())
    }).create(DrareRaApi::class.java)

    fun isLoggedIn(): Boolean = AppPreferences.getString(TOKEN_KEY).isNotEmpty()

    fun saveToken(token: String) = AppPreferences.putString(TOKEN_KEY, token)

    fun loginWithEmail(email: String): Single<JsonObject> =
        api.loginWithEmail(JSONObject().put("email", email).toString().toRequestBody())

    fun loginWithCode(email: String, code: String): Single<JsonObject> =
        api.loginWithCode(JSONObject().put("email", email).put("securityCode", code).toString().toRequestBody())

    fun refreshToken(): Single<JsonObject> = api.refreshToken()

    val profile: Single<Profile> get() = api.getProfile()

    fun updateProfile(
        firstName: String,
        lastName: String,
        phoneNumber: String,
        dateOfBirth: String,
        street: String,
        town: String,
        postCode: String,
        country: String,
        state: String?
    ): Single<JsonObject> {
        val address = JSONObject()
            .put("street", street)
            .put("town", town)
            .put("postCode", postCode)
            .put("country", country)
            .put("state", state)
        val body = JSONObject()
            .put("firstName", firstName)
            .put("lastName", lastName)
            .put("phoneNumber", phoneNumber)
            .put("dateOfBirth", dateOfBirth)
            .put("address", address)
        return api.updateProfile(body.toString().toRequestBody())
    }

    fun getCountries(): Single<List<Country>> = api.getCountries()

    val currencies: Single<List<Currency>> get() = api.getCurrencies()

    fun getPrice(currencyCode: String): Single<Price> = api.getPrice(currencyCode)

    fun getQuote(currencyCode: String, baseCurrencyAmount: BigDecimal, baseCurrencyCode: String): Single<Quote> =
        api.getQuote(currencyCode, baseCurrencyAmount.toPlainString(), baseCurrencyCode)

    fun getCards(): Single<List<PaymentCard>> = api.getCards()

    /** Answers the deleted card, so the caller can drop it from its list. */
    fun deleteCard(card: PaymentCard): Single<PaymentCard> = api.deleteCard(card.id).andThen(Single.just(card))

    fun getTransactions(): Single<List<Transaction>> = api.getTransactions()

    fun createTransaction(
        baseCurrencyCode: String,
        baseCurrencyAmount: BigDecimal,
        walletAddress: String,
        currencyCode: String,
        cardId: String
    ): Single<Transaction> {
        val body = JSONObject()
            .put("baseCurrencyCode", baseCurrencyCode)
            .put("baseCurrencyAmount", baseCurrencyAmount.toPlainString())
            .put("walletAddress", walletAddress)
            .put("currencyCode", currencyCode)
            .put("cardId", cardId)
        return api.createTransaction(body.toString().toRequestBody())
    }

    /**
     * The buy widget's URL with the publishable key and the given query, signed with HMAC-SHA256
     * of its query string (from the "?") under the secret key, Base64, as "signature". Without a
     * secret key set, the URL goes unsigned.
     */
    fun buildSignedUrl(query: Map<String, Any>): String {
        val params = linkedMapOf<String, Any>("apiKey" to AppPreferences.getString(API_KEY_SETTING)) + query
        val search = params.entries.joinToString("&", "?") {
            it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        val secret = AppPreferences.getString(SECRET_KEY_SETTING)
        if (secret.isEmpty()) {
            return WIDGET_URL + search
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        val signature = Base64.encodeToString(mac.doFinal(search.toByteArray()), Base64.NO_WRAP)
        return WIDGET_URL + search + "&signature=" + URLEncoder.encode(signature, "UTF-8")
    }

    private interface DrareRaApi {
        @POST("v3/login/email")
        fun loginWithEmail(@Body body: RequestBody): Single<JsonObject>

        @POST("v3/login/code")
        fun loginWithCode(@Body body: RequestBody): Single<JsonObject>

        @POST("v3/refresh-token")
        fun refreshToken(): Single<JsonObject>

        @GET("v3/profile")
        fun getProfile(): Single<Profile>

        @PATCH("v3/profile")
        fun updateProfile(@Body body: RequestBody): Single<JsonObject>

        @GET("v3/countries")
        fun getCountries(): Single<List<Country>>

        @GET("v3/currencies")
        fun getCurrencies(): Single<List<Currency>>

        @GET("v3/currencies/{code}/price")
        fun getPrice(@Path("code") currencyCode: String): Single<Price>

        @GET("v3/currencies/{code}/quote")
        fun getQuote(
            @Path("code") currencyCode: String,
            @Query("baseCurrencyAmount") baseCurrencyAmount: String,
            @Query("baseCurrencyCode") baseCurrencyCode: String
        ): Single<Quote>

        @GET("v3/cards")
        fun getCards(): Single<List<PaymentCard>>

        @DELETE("v3/cards/{id}")
        fun deleteCard(@Path("id") id: String): Completable

        @GET("v3/transactions")
        fun getTransactions(): Single<List<Transaction>>

        @POST("v3/transactions")
        fun createTransaction(@Body body: RequestBody): Single<Transaction>
    }
}
