// Stand-in for com.trustwallet.walletconnect.WCClient (wallet-connect-kotlin, not served on Maven
// Central): the wallet side of a WalletConnect v1 session. It subscribes to the session's topic on
// the bridge (standin.WalletConnectBridge, in-process: no socket, and payloads are not encrypted
// with the session key), turns the peer's JSON-RPC requests into the library's callbacks and sends
// the wallet's answers back as JSON-RPC.
package com.trustwallet.walletconnect

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.trustwallet.walletconnect.models.WCPeerMeta
import com.trustwallet.walletconnect.models.binance.WCBinanceCancelOrder
import com.trustwallet.walletconnect.models.binance.WCBinanceTradeOrder
import com.trustwallet.walletconnect.models.ethereum.WCEthereumSignMessage
import com.trustwallet.walletconnect.models.ethereum.WCEthereumSignMessage.WCSignType
import com.trustwallet.walletconnect.models.ethereum.WCEthereumTransaction
import com.trustwallet.walletconnect.models.session.WCSession
import java.util.UUID
import okhttp3.OkHttpClient
import standin.WalletConnectBridge

/**
 * httpClient is never used here, unlike the library, which opens its web socket to the bridge
 * through it.
 */
open class WCClient(builder: GsonBuilder = GsonBuilder(), private val httpClient: OkHttpClient) {
    private val gson = builder.serializeNulls().create()

    var session: WCSession? = null
        private set
    var peerMeta: WCPeerMeta? = null
        private set
    var peerId: String? = null
        private set
    var remotePeerId: String? = null
        private set
    var chainId: String? = null
        private set
    var isConnected = false
        private set
    private var handshakeId = -1L

    var onFailure: (Throwable) -> Unit = {}
    var onDisconnect: (code: Int, reason: String) -> Unit = { _, _ -> }
    var onSessionRequest: (id: Long, peer: WCPeerMeta) -> Unit = { _, _ -> }
    var onEthSign: (id: Long, message: WCEthereumSignMessage) -> Unit = { _, _ -> }
    var onEthSignTransaction: (id: Long, transaction: WCEthereumTransaction) -> Unit = { _, _ -> }
    var onEthSendTransaction: (id: Long, transaction: WCEthereumTransaction) -> Unit = { _, _ -> }
    var onBnbTrade: (id: Long, order: WCBinanceTradeOrder) -> Unit = { _, _ -> }
    var onBnbCancel: (id: Long, order: WCBinanceCancelOrder) -> Unit = { _, _ -> }

    fun connect(session: WCSession, peerMeta: WCPeerMeta, peerId: String = UUID.randomUUID().toString(), remotePeerId: String? = null) {
        if (this.session != null && this.session?.topic != session.topic) killSession()
        this.session = session
        this.peerMeta = peerMeta
        this.peerId = peerId
        this.remotePeerId = remotePeerId
        // Only the session topic is subscribed, and at once, so isConnected is true before any
        // bridge answers; the library subscribes to the topic and to peerId once its socket opens.
        WalletConnectBridge.subscribe(session.topic, ::handleMessage)
        isConnected = true
    }

    private fun handleMessage(text: String) = try {
        val request = JsonParser.parseString(text).asJsonObject
        val id = request["id"].asLong
        val params = request["params"].asJsonArray
        fun strings() = params.map { it.asString }
        when (request["method"].asString) {
            "wc_sessionRequest" -> {
                val param = params[0].asJsonObject
                handshakeId = id
                remotePeerId = param["peerId"]?.asString
                chainId = param["chainId"]?.takeUnless { it.isJsonNull }?.asString
                onSessionRequest(id, gson.fromJson(param["peerMeta"], WCPeerMeta::class.java))
            }
            "wc_sessionUpdate" -> if (!params[0].asJsonObject["approved"].asBoolean) disconnect() else Unit
            "eth_sign" -> onEthSign(id, WCEthereumSignMessage(strings(), WCSignType.MESSAGE))
            "personal_sign" -> onEthSign(id, WCEthereumSignMessage(strings(), WCSignType.PERSONAL_MESSAGE))
            "eth_signTypedData" -> onEthSign(id, WCEthereumSignMessage(strings(), WCSignType.TYPED_MESSAGE))
            "eth_signTransaction" -> onEthSignTransaction(id, gson.fromJson(params[0], WCEthereumTransaction::class.java))
            "eth_sendTransaction" -> onEthSendTransaction(id, gson.fromJson(params[0], WCEthereumTransaction::class.java))
            "bnb_sign" -> {
                val order = params[0].asJsonObject
                if (order["msgs"].asJsonArray[0].asJsonObject.has("refid")) {
                    onBnbCancel(id, gson.fromJson(order, WCBinanceCancelOrder::class.java))
                } else {
                    onBnbTrade(id, gson.fromJson(order, WCBinanceTradeOrder::class.java))
                }
            }
            else -> {
                rejectRequest(id, "Method not found")
                onFailure(IllegalArgumentException("Unsupported method ${request["method"]}"))
            }
        }
    } catch (e: Exception) {
        onFailure(e)
    }

    private fun send(message: JsonObject): Boolean {
        val topic = (remotePeerId ?: session?.topic) ?: return false
        if (!isConnected) return false
        message.addProperty("jsonrpc", "2.0")
        WalletConnectBridge.publish(topic, message.toString())
        return true
    }

    fun approveSession(accounts: List<String>, chainId: Int): Boolean {
        check(handshakeId > 0) { "handshakeId must be greater than 0 on session approve" }
        this.chainId = chainId.toString()
        val result = JsonObject().apply {
            addProperty("approved", true)
            addProperty("chainId", chainId)
            add("accounts", gson.toJsonTree(accounts))
            addProperty("peerId", peerId)
            add("peerMeta", gson.toJsonTree(peerMeta))
        }
        return send(JsonObject().apply { addProperty("id", handshakeId); add("result", result) })
    }

    fun <T> approveRequest(id: Long, result: T): Boolean =
        send(JsonObject().apply { addProperty("id", id); add("result", gson.toJsonTree(result)) })

    fun rejectRequest(id: Long, message: String = "Reject by the user"): Boolean =
        send(JsonObject().apply {
            addProperty("id", id)
            add("error", JsonObject().apply { addProperty("code", -32000); addProperty("message", message) })
        })

    fun killSession(): Boolean {
        val update = JsonObject().apply {
            addProperty("id", System.currentTimeMillis())
            addProperty("method", "wc_sessionUpdate")
            add("params", JsonArray().apply { add(JsonObject().apply { addProperty("approved", false) }) })
        }
        send(update)
        return disconnect()
    }

    fun disconnect(): Boolean {
        val topic = session?.topic ?: return false
        WalletConnectBridge.unsubscribe(topic)
        isConnected = false
        session = null
        handshakeId = -1
        onDisconnect(1000, "")
        return true
    }
}
