package connect

import com.google.gson.GsonBuilder
import com.trustwallet.walletconnect.WCClient
import com.trustwallet.walletconnect.models.WCPeerMeta
import com.trustwallet.walletconnect.models.binance.WCBinanceCancelOrder
import com.trustwallet.walletconnect.models.binance.WCBinanceTradeOrder
import com.trustwallet.walletconnect.models.ethereum.WCEthereumSignMessage
import com.trustwallet.walletconnect.models.ethereum.WCEthereumTransaction
import com.trustwallet.walletconnect.models.session.WCSession
import okhttp3.OkHttpClient

/**
 * One WalletConnect v1 session of the wallet, over the library's WCClient: the peer's requests
 * reach the handlers set with the on* functions, and the wallet answers by request id.
 */
class WalletConnectClient(private val httpClient: OkHttpClient) {
    private val client = WCClient(GsonBuilder(), httpClient)

    /** The chain id the peer asked for in its session request, as it sent it. */
    val chainId: String? get() = client.chainId

    fun isConnected(): Boolean = client.isConnected

    fun onPeerMeta(handler: (Long, WCPeerMeta) -> Unit) { client.onSessionRequest = handler }

    fun onDisconnect(handler: (Int, String) -> Unit) { client.onDisconnect = handler }

    fun onFailure(handler: (Throwable) -> Unit) { client.onFailure = handler }

    fun onBnbTrade(handler: (Long, WCBinanceTradeOrder) -> Unit) { client.onBnbTrade = handler }

    fun onBnbCancel(handler: (Long, WCBinanceCancelOrder) -> Unit) { client.onBnbCancel = handler }

    fun onEthSendTransaction(handler: (Long, WCEthereumTransaction) -> Unit) { client.onEthSendTransaction = handler }

    fun onSignMessage(handler: (Long, WCEthereumSignMessage) -> Unit) { client.onEthSign = handler }

    fun onSignTransaction(handler: (Long, WCEthereumTransaction) -> Unit) { client.onEthSignTransaction = handler }

    fun connect(session: WCSession, peerMeta: WCPeerMeta, peerId: String) = client.connect(session, peerMeta, peerId)

    /** Approves the peer's session request with the wallet's addresses on the chain. */
    fun approveSession(addresses: List<String>, chainId: Int) = client.approveSession(addresses, chainId)

    fun approveRequest(id: Long, result: String) = client.approveRequest(id, result)

    fun rejectRequest(id: Long, message: String) = client.rejectRequest(id, message)

    fun rejectTransaction(id: Long) = client.rejectRequest(id, "User canceled")

    fun disconnect() = client.disconnect()

    fun killSession() = client.killSession()

    /** Lets the HTTP client's threads and connections go. */
    fun close() {
        httpClient.dispatcher().executorService().shutdown()
        httpClient.connectionPool().evictAll()
    }
}
