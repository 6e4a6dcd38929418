/*
 * Logs OkHttp traffic: intercept writes the request line under requestTag, runs the rest of the
 * chain, then writes the code, URL and elapsed time under responseTag. At NONE it only forwards
 * the request. Builder defaults to BASIC, "Request" and "Response".
 */
package app.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request under requestTag and its response under responseTag, at the chosen level.
 * Built through [Builder].
 */
class LoggingInterceptor private constructor(
    private val level: LogLevel,
    private val requestTag: String,
    private val responseTag: String
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (level == LogLevel.NONE) return chain.proceed(request)

        Log.i(requestTag, "--> ${request.method()} ${request.url()}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        // Division truncates to whole milliseconds, so 2,999,999 ns logs as 2ms.
        val tookMs = (System.nanoTime() - start) / 1_000_000
        // The URL is read from the response's own request, which later interceptors may have
        // rewritten.
        Log.i(responseTag, "<-- ${response.code()} ${response.request().url()} (${tookMs}ms)")
        return response
    }

    class Builder {
        private var level = LogLevel.BASIC
        private var requestTag = "Request"
        private var responseTag = "Response"

        fun level(level: LogLevel) = apply { this.level = level }

        fun requestTag(tag: String) = apply { requestTag = tag }

        fun responseTag(tag: String) = apply { responseTag = tag }

        fun build() = LoggingInterceptor(level, requestTag, responseTag)
    }
}
