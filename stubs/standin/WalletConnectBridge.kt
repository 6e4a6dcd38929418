// Stand-in for a WalletConnect v1 bridge server (the bridge= URL of a wc: link, such as
// bridge.walletconnect.org), which relays JSON-RPC messages between a dApp and a wallet by session
// topic. In-process, with no socket: the wallet's client (the WCClient stand-in) subscribes to its
// topic, a test plays the dApp with request(), and what the wallet sends is kept per topic.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object WalletConnectBridge {
    private val wallets = ConcurrentHashMap<String, (String) -> Unit>()
    private val sent = ConcurrentHashMap<String, MutableList<JsonObject>>()

    fun subscribe(topic: String, onMessage: (String) -> Unit) {
        wallets[topic] = onMessage
        sent[topic] = CopyOnWriteArrayList()
    }

    fun unsubscribe(topic: String) {
        wallets.remove(topic)
    }

    fun isSubscribed(topic: String): Boolean = wallets.containsKey(topic)

    /** The wallet publishes a JSON-RPC message for its peer on [topic]. */
    fun publish(topic: String, message: String) {
        sent.getOrPut(topic) { CopyOnWriteArrayList() }.add(JsonParser.parseString(message).asJsonObject)
    }

    /** The dApp sends a JSON-RPC request on [topic]; false when no wallet listens there. */
    fun request(topic: String, id: Long, method: String, vararg params: Any): Boolean {
        val deliver = wallets[topic] ?: return false
        deliver(JsonObject().apply {
            addProperty("id", id)
            addProperty("jsonrpc", "2.0")
            addProperty("method", method)
            add("params", Gson().toJsonTree(params))
        }.toString())
        return true
    }

    /** What the wallet sent on [topic], in order. */
    fun sent(topic: String): List<JsonObject> = sent[topic].orEmpty()
}
