/*
 * Checks ApiClient's URL override. With the override system property unset a URL passes through
 * unchanged; with it set, the original host, path and query are appended under the override base.
 * A local HttpServer then receives a real Retrofit call, showing that requests are redirected with
 * query and body intact.
 */
package app.api

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query
import java.net.InetSocketAddress

class ApiClientTest {

    interface EchoApi {
        @POST("v1/echo")
        fun echo(@Query("id") id: String, @Body body: okhttp3.RequestBody): Single<JsonObject>
    }

    /**
     * Bound to loopback on port 0, so the system picks a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun tearDown() {
        server.stop(0)
        // Cleared after each test so a set override does not redirect the next one.
        System.clearProperty(ApiClient.OVERRIDE_PROPERTY)
    }

    @Test
    fun overrideKeepsHostPathAndQuery() {
        assertEquals("https://api.wallet.example/v1/x?a=1&b=2", ApiClient.overrideUrl("https://api.wallet.example/v1/x?a=1&b=2"))
        System.setProperty(ApiClient.OVERRIDE_PROPERTY, "http://127.0.0.1:9/")
        // The scheme is dropped and the host becomes the first path segment under the override.
        assertEquals("http://127.0.0.1:9/api.wallet.example/v1/x?a=1&b=2", ApiClient.overrideUrl("https://api.wallet.example/v1/x?a=1&b=2"))
        // A bare host gains a trailing slash after it.
        assertEquals("http://127.0.0.1:9/api.wallet.example/", ApiClient.overrideUrl("https://api.wallet.example"))
    }

    @Test
    fun retrofitCallsReachTheOverride() {
        var seen = ""
        // Records the request path with its query and the raw body of whatever request arrives.
        server.createContext("/") { exchange ->
            seen = exchange.requestURI.toString() + " " + exchange.requestBody.readBytes().decodeToString()
            val reply = """{"ok":true}""".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // Set without a trailing slash here; the expected path below still has exactly one slash
        // before the host.
        System.setProperty(ApiClient.OVERRIDE_PROPERTY, "http://127.0.0.1:${server.address.port}")

        val api = ApiClient.create("https://api.wallet.example/").create(EchoApi::class.java)
        val reply = api.echo("42", """{"a":1}""".toRequestBody()).blockingGet()

        assertEquals(true, reply["ok"].asBoolean)
        assertEquals("/api.wallet.example/v1/echo?id=42 {\"a\":1}", seen)
    }
}
