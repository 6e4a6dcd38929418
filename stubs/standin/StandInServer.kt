// Stand-in for the outside servers the app talks to: one loopback HTTP server (the JDK's
// com.sun.net.httpserver) that answers for the app's own backend hosts. With the host setting
// `wallet.api.override` pointing here, a request for https://<host>/<path>?<query> arrives as
// /<host>/<path>?<query>; the first path segment picks the handler of that host.
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StandInServer {
    /** One request as it reached a handler: method, host, path (without the host) and body. */
    data class Call(val method: String, val host: String, val path: String, val query: String, val body: String)

    /** Every request in the order it arrived. */
    val calls: MutableList<Call> = CopyOnWriteArrayList()

    /** The app's backend state: what the app posted, kept as the real server would keep it. */
    val fcmTokens = mutableMapOf<String, String>()
    val invites = mutableListOf<JsonObject>()
    val luckyReferrals = mutableMapOf<String, String>()
    val badgeEvents = mutableListOf<JsonObject>()
    /** Signed Ethereum transactions the app broadcast, as raw hex. */
    val ethRawTransactions = mutableListOf<String>()

    /** Whether the display flag the dapps host serves is on (the debug screens of the app). */
    var displayFlag = false

    private var server: HttpServer? = null

    /** Starts on a free loopback port and points the host setting at it; answers the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        val base = "http://127.0.0.1:${http.address.port}"
        System.setProperty("wallet.api.override", base)
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("wallet.api.override")
    }

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.trimStart('/').split('/', limit = 2)
        val call = Call(
            exchange.requestMethod, parts[0], "/" + parts.getOrElse(1) { "" },
            exchange.requestURI.rawQuery.orEmpty(), exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        )
        calls.add(call)
        val (status, answer) = try {
            synchronized(this) { route(call) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("error", e.toString()) }
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call): Pair<Int, JsonObject> {
        val body = if (call.body.isBlank()) JsonObject() else JsonParser.parseString(call.body).asJsonObject
        return when (call.host) {
            "dapps.wallet.example" -> when (call.path) {
                "/api/wallet-display" -> ok(JsonObject().apply { addProperty("display", displayFlag) })
                else -> notFound(call)
            }
            "service.wallet.example" -> when (call.path) {
                "/notification/v1/register" -> {
                    val device = body.get("deviceUUID").asString
                    fcmTokens[device] = body.get("devicePushToken")?.asString.orEmpty()
                    ok(JsonObject().apply { addProperty("deviceUUID", device) })
                }
                else -> notFound(call)
            }
            "api.wallet.example" -> when (call.path) {
                "/user/v1/invites" -> {
                    invites.add(body)
                    ok(JsonObject().apply { addProperty("count", invites.size) })
                }
                "/badges/v1/add" -> {
                    badgeEvents.add(body)
                    ok(JsonObject())
                }
                "/lucky/user/add-referral" -> {
                    val device = body.get("device_id").asString
                    // A device takes one referral: a second code is refused, as the app expects.
                    if (luckyReferrals.containsKey(device)) 400 to JsonObject().apply { addProperty("message", "already invited") }
                    else {
                        luckyReferrals[device] = body.get("invited_code").asString
                        ok(JsonObject().apply { addProperty("invited_code", luckyReferrals[device]) })
                    }
                }
                else -> notFound(call)
            }
            // The Ethereum node (JSON-RPC): the next nonce is the count already broadcast, and a
            // broadcast transaction answers its hash, as a node does.
            "mainnet.infura.io" -> 200 to JsonObject().apply {
                addProperty("jsonrpc", "2.0")
                add("id", body.get("id"))
                when (body.get("method").asString) {
                    "eth_getTransactionCount" -> addProperty("result", "0x" + ethRawTransactions.size.toString(16))
                    "eth_sendRawTransaction" -> {
                        val raw: String = body.getAsJsonArray("params")[0].asString
                        ethRawTransactions.add(raw)
                        addProperty("result", org.web3j.crypto.Hash.sha3(raw))
                    }
                    else -> add("error", JsonObject().apply { addProperty("message", "unsupported") })
                }
            }
            // The identity server knows no signed-in user here: the app only asks with a stored token.
            "id.wallet.example" -> 401 to JsonObject().apply { addProperty("message", "not signed in") }
            else -> notFound(call)
        }
    }

    private fun ok(data: JsonObject) = 200 to JsonObject().apply {
        addProperty("success", true)
        add("data", data)
    }

    private fun notFound(call: Call) = 404 to JsonObject().apply { addProperty("message", "no handler for ${call.host}${call.path}") }
}
