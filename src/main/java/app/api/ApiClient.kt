package app.api

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.http.takeFrom
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit clients (RxJava2 calls, Gson bodies) for the app's backends and the exchanges; the
 * callers' several names for "a client for this base URL" all build the same.
 *
 * When the system property wallet.api.override is set (e.g. http://127.0.0.1:8080), every request
 * of the app's own clients goes to <override>/<original host><original path>?<query> instead.
 */
object ApiClient {
    const val OVERRIDE_PROPERTY = "wallet.api.override"

    val instance: ApiClient get() = this

    fun create(baseUrl: String, interceptor: Interceptor? = null): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().apply {
            interceptor?.let(::addInterceptor)
            addInterceptor(hostOverride())
        }.build())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getClient(baseUrl: String, interceptor: Interceptor? = null) = create(baseUrl, interceptor)

    fun build(baseUrl: String, interceptor: Interceptor? = null) = create(baseUrl, interceptor)

    fun forUrl(baseUrl: String, interceptor: Interceptor? = null) = create(baseUrl, interceptor)

    fun of(baseUrl: String, interceptor: Interceptor? = null) = create(baseUrl, interceptor)

    fun newClient(baseUrl: String, interceptor: Interceptor? = null) = create(baseUrl, interceptor)

    fun loggingInterceptor(): Interceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)

    object ApiClientFactory {
        fun create(baseUrl: String, interceptor: Interceptor? = null) = ApiClient.create(baseUrl, interceptor)
    }

    /** The URL a request goes to: the original one, or its rewrite onto the override. */
    fun overrideUrl(url: String): String {
        val override = System.getProperty(OVERRIDE_PROPERTY)?.trimEnd('/') ?: return url
        val parsed = HttpUrl.parse(url) ?: return url
        val query = parsed.encodedQuery()?.let { "?$it" } ?: ""
        return "$override/${parsed.host()}${parsed.encodedPath()}$query"
    }

    /** Sends each OkHttp request to overrideUrl. */
    fun hostOverride() = Interceptor { chain ->
        val request = chain.request()
        val target = overrideUrl(request.url().toString())
        chain.proceed(if (target == request.url().toString()) request else request.newBuilder().url(target).build())
    }

    /** Sends each request of a Ktor client to overrideUrl. */
    fun HttpClient.withHostOverride(): HttpClient = apply {
        requestPipeline.intercept(HttpRequestPipeline.Before) {
            val target = overrideUrl(context.url.buildString())
            // takeFrom adds the target's parameters to those already there: start from none.
            context.url.parameters.clear()
            context.url.takeFrom(target)
        }
    }
}

/** A JSON text as a request body. */
fun String.toRequestBody(): RequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), this)
