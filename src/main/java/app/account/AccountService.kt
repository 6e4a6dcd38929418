package app.account

import app.api.ApiClient
import app.api.toRequestBody
import app.settings.AppPreferences
import com.fenbefen.wallet.service.backendid.BackendIdApi
import com.google.gson.JsonObject
import io.reactivex.Single
import okhttp3.Interceptor
import org.json.JSONObject

/**
 * The user's account on the app's identity server: login, the stored access token and user info
 * (read back by wallet.model.UserInfo), two-factor and Facebook linking.
 */
object AccountService {
    private const val BASE_URL = "https://id.wallet.example/"
    private const val ACCESS_TOKEN = "access_token"
    private const val USER_INFO = "user_info"

    /** Posted on EventBus when the user backs out of a Facebook login. */
    object LoginCancelled

    val instance: AccountService get() = this

    private val api: BackendIdApi by lazy {
        ApiClient.create(BASE_URL, Interceptor { chain ->
            val token = AppPreferences.getString(ACCESS_TOKEN)
            chain.proceed(
                if (token.isEmpty()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            )
        }).create(BackendIdApi::class.java)
    }

    /** Reloads the signed-in user; with no stored token there is no user and nothing is asked. */
    fun refresh(): Single<JsonObject> =
        if (AppPreferences.getString(ACCESS_TOKEN).isEmpty()) Single.just(JsonObject()) else getUserInfo()

    fun getUserInfo(): Single<JsonObject> = api.getUserInfo().doOnSuccess(::storeUser)

    fun loginWithEmail(email: String, password: String): Single<JsonObject> =
        api.loginUser(email, password, "wallet-android", "password", "*").flatMap(::signIn)

    fun loginWithFacebook(accessToken: String): Single<JsonObject> =
        api.loginFacebookUser(JSONObject().put("access_token", accessToken).toString().toRequestBody()).flatMap(::signIn)

    fun linkFacebookAccount(accessToken: String): Single<JsonObject> =
        api.linkWithMidasAccount(JSONObject().put("facebook_token", accessToken).toString().toRequestBody())

    /** True when the server took the change. */
    fun enableTwoFactor(secretKey: String, twoFaCode: String, enable: Boolean): Single<Boolean> =
        api.enableTwoFa(
            JSONObject().put("secret", secretKey).put("code", twoFaCode).put("enable", enable).toString().toRequestBody()
        ).map { it.get("success")?.asBoolean ?: false }

    /** Keeps the token of a login answer, then loads the user; answers the login's JSON. */
    private fun signIn(login: JsonObject): Single<JsonObject> {
        AppPreferences.putString(ACCESS_TOKEN, login.get(ACCESS_TOKEN).asString)
        return getUserInfo().map { login }
    }

    private fun storeUser(user: JsonObject) {
        AppPreferences.putJson(USER_INFO, JSONObject(user.toString()))
    }
}
