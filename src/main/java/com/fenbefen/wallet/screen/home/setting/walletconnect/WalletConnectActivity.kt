/*
 * Runs a WalletConnect session that was started from a scanned QR string. The session URI arrives
 * as an intent extra and is parsed into a WCSession, and the client gets its handlers before it
 * connects. The peer's metadata is shown and approved with one wallet address. Each peer request
 * (Binance trade or cancel order, Ethereum send or message signing) opens a dialog whose buttons
 * approve or reject that request id. peerMeta is kept only when no wallet address exists yet, so
 * onResume and connection-state changes can show it again later.
 */
package com.fenbefen.wallet.screen.home.setting.walletconnect

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import bytes.ByteData
import app.chain2.ChainConfig
import hex.decodeHex
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.trustwallet.walletconnect.models.WCPeerMeta
import com.trustwallet.walletconnect.models.binance.WCBinanceCancelOrder
import com.trustwallet.walletconnect.models.binance.WCBinanceOrderSignature
import com.trustwallet.walletconnect.models.binance.WCBinanceTradeOrder
import com.trustwallet.walletconnect.models.binance.WCBinanceTradePair
import com.trustwallet.walletconnect.models.ethereum.WCEthereumSignMessage
import com.trustwallet.walletconnect.models.ethereum.WCEthereumTransaction
import com.trustwallet.walletconnect.models.session.WCSession
import app.settings.DeviceInfo
import app.settings.ToastHelper
import app.config.AppFlags
import app.config.CoinType
import connect.WalletConnectClient
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import livedata.AppEventHub
import app.extensions.asBigInteger
import app.extensions.formatWithUnit
import app.extensions.getThemeColor
import app.extensions.loadImageInto
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toWalletToken
import app.extensions.toWebUrl
import hex.bytesToHex
import hex.encodeHex
import hex.hexToByteArray
import hex.toHex
import okhttp3.OkHttpClient
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midas.base.http.parseElement
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthSigner
import midas.chain.eth.EthereumTransaction
import midas.network.ChainCode
import midas.math.parseHexOrZero
import app.chart.view.applyGradient
import app.midas.api.subscribeIoMainResult
import app.setup.ViewIds
import wallet.core.jni.Curve
import wallet.core.jni.Hash
import wallet.core.jni.PrivateKey
import app.wallet.BnbWallet
import app.wallet.EthWallet
import app.wallet.NetworkWallet
import app.wallet.walletForChain

class WalletConnectActivity : BackButtonActivity() {
    @get:JvmName("sessionUriLazy")
    private val sessionUri: String? by lazy { intent.getStringExtra("key") }
    @get:JvmName("clientLazy")
    private val client by lazy { WalletConnectClient(httpClient = OkHttpClient.Builder().build()) }
    @get:JvmName("chainAccountLazy")
    private val chainAccount: NetworkWallet by lazy {
        val chainId = client.chainId ?: return@lazy EthWallet
        val chainIdValue = chainId.toLongOrNull() ?: return@lazy EthWallet
        val networks = ChainCode.values().mapNotNull {
            // The safe cast drops channels that are not BaseEthChannel, so only Ethereum-style
            // networks take part in the chainId match.
            ChainConfig.chainServices.getChainService(it).getChannel() as? BaseEthChannel
        }
        val network = networks.find { it.networkParam.chainId == chainIdValue }?.chainInfo

        val chainName = network?.nativeToken?.chainCode
        chainName?.let {
            chainName.walletForChain()
        } ?: EthWallet
    }

    /**
     * Holds peer metadata that could not be acted on yet because the wallet had no address;
     * showPeerMeta sets it back to null once the connect dialog has been shown.
     */
    private var peerMeta: WCPeerMeta? = null

    /**
     * Used by handlers that touch views or toasts so that this work runs on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    companion object {
        fun start(context: Activity, result: String) {
            // The QR string is checked by parsing it before the activity starts, so initViews can
            // expect the same string to parse again; an unparseable string only shows the
            // invalid-field toast.
            WCSession.from(result)?.let {
                val intent = Intent(context, WalletConnectActivity::class.java)
                intent.putExtra("key", result)
                context.startActivity(intent)
            } ?: run {
                ToastHelper.showMessage(
                    context.getString(
                        R.string.msg_invalid_field,
                        "QR"
                    )
                )
            }
        }
    }

    private fun showCancelOrderDialog(id: Long, cancelOrder: WCBinanceCancelOrder) {
        // Only the first message of the order is read; an empty msgs list throws here.
        val message = cancelOrder.msgs[0]

        // An unparseable symbol leaves both coins empty, so the dialog shows just "-" as the pair.
        val tradePair = WCBinanceTradePair.from(message.symbol)
        val baseCoin = tradePair?.from ?: ""
        val quoteCoin = tradePair?.to ?: ""
        AlertDialogFragment.Builder(supportFragmentManager)
            .setTitle(getString(R.string.txt_cancel_order))
            .setMessage(
                getString(
                    R.string.wallet_connect_cancel_content, "$baseCoin-$quoteCoin", message.refid
                )
            )
            .addButton(getString(R.string.btn_ok)) {
                // serializeNulls keeps null fields in the JSON, so the bytes that get signed hold
                // every field of the order. The JSON text is hex-encoded because
                // replyWithSignedResult decodes hex back to bytes before hashing.
                val gson = GsonBuilder().serializeNulls().create()
                val cancelOrderString = gson.toJson(cancelOrder)
                val orderData = cancelOrderString.toByteArray()
                val cancelOrderJSON = orderData.toHex()
                replyWithSignedResult(id, cancelOrderJSON)
            }
            .addButton(getString(R.string.btn_cancel)) {
                client.rejectRequest(id, "Rejected")
            }
            .build()
    }

    private fun showTradeOrderDialog(id: Long, tradeOrder: WCBinanceTradeOrder) {
        val message = tradeOrder.msgs[0]

        val tradePair = WCBinanceTradePair.from(message.symbol)
        // Side value 1 is treated as a buy; any other value takes the sell wording.
        val isBuy = tradeOrder.msgs[0].side == 1
        val baseCoin = tradePair?.from ?: ""
        val quoteCoin = tradePair?.to ?: ""

        val baseSymbol = Token.findBySymbolAndChain(baseCoin, CoinType.BNB.name)
        // Falls back to 8 decimals when the token is not in the BNB token list, and the quote coin
        // gets the same fallback.
        val baseSymbolDecimal = baseSymbol?.decimals ?: 8
        val quoteSymbol = Token.findBySymbolAndChain(quoteCoin, CoinType.BNB.name)
        val quoteSymbolDecimal = quoteSymbol?.decimals ?: 8
        val price = tradeOrder.msgs[0].price
        // Raw integers are scaled down by the token decimals. With 8 decimals, a price of
        // 150000000 becomes 1.5 and a quantity of 200000000 becomes 2, so the total is 3.
        val priceDec = BigDecimal(price).scaleByPowerOfTen(-quoteSymbolDecimal).stripTrailingZeros()
        val quantity = tradeOrder.msgs[0].quantity
        val quantityDec =
            BigDecimal(quantity).scaleByPowerOfTen(-baseSymbolDecimal).stripTrailingZeros()
        val totalDec = priceDec.multiply(quantityDec)
        // The two branches swap the first two format arguments, so the first slot is what the user
        // gives: the quote total for a buy, the base quantity for a sell.
        val content = if (isBuy) {
            getString(
                R.string.wallet_connect_trade_content,
                "${totalDec.toPlainString()} $quoteCoin",
                "${quantityDec.toPlainString()} $baseCoin",
                "${priceDec.toPlainString()}  $quoteCoin"
            )
        } else {
            getString(
                R.string.wallet_connect_trade_content,
                "${quantityDec.toPlainString()} $baseCoin",
                "${totalDec.toPlainString()} $quoteCoin",
                "${priceDec.toPlainString()}  $quoteCoin"
            )
        }

        AlertDialogFragment.Builder(supportFragmentManager)
            .setTitle(getString(R.string.txt_trade_order))
            .setMessage(content)
            .addButton(getString(R.string.btn_ok)) {
                val gson = GsonBuilder().serializeNulls().create()
                val tradeOrderString = gson.toJson(tradeOrder)
                val orderData = tradeOrderString.toByteArray()
                val tradeOrderJSON = orderData.toHex()
                replyWithSignedResult(id, tradeOrderJSON)
            }
            .addButton(getString(R.string.btn_cancel)) {
                client.rejectRequest(id, "Rejected")
            }
            .build()
    }

    private fun configure(client: WalletConnectClient) {
        // Handlers must be registered before client.connect, which is why connectSession calls
        // this first.
        with(client) {
            // Replaced further down by the cancel order handler.
            onBnbCancel { _, _ ->
                scope.launch {
                    ToastHelper.showStringResource(R.string.wallet_connect_check_browser)
                }
            }
            // Marks the status as disconnected in the theme's decrease colour (gradient for pro
            // users, red otherwise) and then closes the screen.
            onDisconnect { _, _ ->
                scope.launch {
                    findViewById<TextView>(ViewIds.tvStatus).text = getString(R.string.txt_disconnect)
                    if (AppFlags.isProUser()) {
                        findViewById<TextView>(ViewIds.tvStatus).applyGradient(
                            getThemeColor(R.attr.color_decrease_light), getThemeColor(R.attr.color_decrease)
                        )
                    } else {
                        findViewById<TextView>(ViewIds.tvStatus).setTextColor(getColor(R.color.red))
                    }
                    finish()
                }
            }
            onPeerMeta { _, peerMeta ->
                scope.launch {
                    showPeerMeta(peerMeta)
                }
            }
            // Failures are only printed and do not change the UI or the session.
            onFailure {
                it.printStackTrace()
            }
            // These four handlers call the dialog and transaction code directly rather than
            // through scope.
            onBnbTrade { id, order ->
                showTradeOrderDialog(id, order)
            }
            onBnbCancel { id, order ->
                showCancelOrderDialog(id, order)
            }
            onEthSendTransaction { id, transaction ->
                sendTransaction(id, transaction)
            }
            onSignMessage { id, message ->
                showSignMessageDialog(id, message)
            }
            // Transaction-only signing is not carried out here; the user only sees a toast, and
            // this handler neither approves nor rejects the request.
            onSignTransaction { _, _ ->
                scope.launch {
                    ToastHelper.showStringResource(R.string.wallet_connect_check_browser)
                }
            }
        }
    }

    private fun sendTransaction(id: Long, ethTx: WCEthereumTransaction) {
        // The WalletConnect payload is turned into a full transaction off the main thread, because
        // filling in gas may need network calls. The confirm dialog opens only on success.
        subscribeIoMainResult(safeLaunch { toEthereumTransaction(ethTx) }) {
            it.onSuccess { tx ->
                val txFee = tx.gasPrice * BigInteger.valueOf(tx.gasLimit)
                val txFeeStr = txFee.toBigDecimal(18).formatWithUnit(maxDecimals = 18)
                val amountStr = tx.amount.toBigDecimal(18).formatWithUnit(maxDecimals = 18)
                // The chain's native token symbol labels both the amount and the fee, and both are
                // scaled by 18 decimals.
                val symbol = chainAccount.keyService.getChain().nativeToken.symbol

                SignConfirmDialog.Builder(supportFragmentManager)
                    .setTitle(getString(R.string.title_sending_assets_from_your_wallet))
                    .setAmount(amountStr, symbol)
                    .setReceiver(tx.to)
                    .setFee(txFeeStr, symbol)
                    .setCallback(object : ConfirmCallback {
                        override fun onConfirm() {
                            signETHTransaction(id, tx)
                        }

                        override fun onDismiss() {
                            // Dismissing the confirm dialog rejects the transaction, so the peer
                            // always gets an answer either way.
                            client.rejectTransaction(id)
                        }
                    }).build()
            }
        }
    }

    /**
     * Fields arrive as hex strings; "0x5208", for example, parses to 21000. A missing nonce stays
     * null, a missing value becomes zero, and a missing gas price is fetched from the channel. gas
     * is preferred over gasLimit, and if both are absent the limit is estimated. A missing
     * recipient becomes an empty string.
     */
    private suspend fun toEthereumTransaction(ethTx: WCEthereumTransaction): EthereumTransaction {
        val channel = chainAccount.channel as BaseEthChannel
        val nonce = ethTx.nonce?.parseHexOrZero()?.toLong()
        val amount = ethTx.value?.parseHexOrZero() ?: BigInteger.ZERO
        val gasPrice =
            ethTx.gasPrice?.parseHexOrZero() ?: channel.getGasPrice2()
        val gasLimit = (ethTx.gas ?: ethTx.gasLimit)?.parseHexOrZero()?.toLong()
            ?: channel.estimateGasFor(ethTx.from, ethTx.to ?: "", ethTx.data)
        return EthereumTransaction(
            from = ethTx.from,
            to = ethTx.to ?: "",
            nonce = nonce,
            amount = amount,
            gasPrice = gasPrice,
            gasLimit = gasLimit,
            data = ethTx.data
        )
    }

    private fun replyWithSignedResult(id: Long, signed: String) {
        try {
            // Always signs with the BNB wallet's key, no matter which chainAccount was resolved
            // for this session.
            val pk =
                PrivateKey(NetworkWallet.walletFor(CoinType.BNB.name).privateKey.hexToByteArray())

            // SHA-256 is taken over the hex-decoded order JSON bytes, and that digest is signed
            // with secp256k1.
            val hashed = Hash.sha256(signed.hexToByteArray())
            val mainSignature = pk.sign(hashed, Curve.SECP256K1)
            // The last byte of the signature, the recovery id, is dropped, leaving the 64-byte r
            // and s as hex.
            val signature = mainSignature.dropLast(1).bytesToHex()
            val publicKey =
                pk.getPublicKeySecp256k1(false).data().encodeHex()

            val bnbOrderSignature = WCBinanceOrderSignature(signature, publicKey)

            val result = Gson().toJson(bnbOrderSignature)

            client.approveRequest(id, result)
        } catch (e: Exception) {
            e.printStackTrace()
            client.rejectRequest(id, e.message.orEmpty())
            e.showError(supportFragmentManager)
        }
    }

    private fun signETHTransaction(id: Long, transaction: EthereumTransaction) {
        val channel = chainAccount.channel as BaseEthChannel
        // The transfer is signed and broadcast off the main thread with the resolved chain
        // account's key.
        subscribeIoMainResult(safeLaunch {
            channel.transfer(chainAccount.privateKey, transaction)
        }) {
            it.getOrNull()?.let {
                Transaction.createOutgoingWei(
                    txHash = it.txHash,
                    token = channel.token.toWalletToken(),
                    amount = transaction.amount.asBigInteger(),
                    toAddress = transaction.to
                )
                // On success the transaction hash becomes the approval result returned to the
                // peer.
                client.approveRequest(id, it.txHash)
            }
            // On failure the request is rejected with the exception message, or with an empty
            // string when there is none.
            it.exceptionOrNull()?.let { e ->
                client.rejectRequest(id, e.message.orEmpty())
                e.showError(supportFragmentManager)
            }
        }
    }

    private fun showSignMessageDialog(id: Long, wcMessage: WCEthereumSignMessage) {
        // The dialog shows the hex payload decoded as UTF-8 text, while the signing branches
        // rebuild the bytes through parseElement and ByteData.
        val message = wcMessage.data.decodeHex().decodeToString()
        val signer = chainAccount.keyService as EthSigner
        AlertDialogFragment.Builder(supportFragmentManager)
            .setTitle(getString(R.string.signature_request))
            .setMessage(message)
            .addButton(getString(R.string.btn_ok)) {
                // Plain and personal messages are signed with the chain account's key; typed data
                // is rejected and exits the button handler without approving.
                val signed = when (wcMessage.type) {
                    WCEthereumSignMessage.WCSignType.MESSAGE -> signer.signMessage(
                        chainAccount.privateKey,
                        ByteData.from(wcMessage.data.parseElement()).hex().hexToByteArray()
                    )

                    WCEthereumSignMessage.WCSignType.PERSONAL_MESSAGE -> signer.signPersonalMessage(
                        chainAccount.privateKey,
                        ByteData.from(wcMessage.data.parseElement()).hex().hexToByteArray()
                    )

                    WCEthereumSignMessage.WCSignType.TYPED_MESSAGE -> {
                        client.rejectRequest(id, "Not support")
                        return@addButton
                    }
                }
                // The signature bytes go back to the peer hex-encoded.
                client.approveRequest(id, signed.toHex())
            }
            .addButton(getString(R.string.btn_cancel)) {
                client.rejectRequest(id, "User canceled")
            }
            .build()
    }

    override fun getLayoutId(): Int {
        // Pro users get a separate layout, and the status views are styled to match in
        // showPeerMeta and the disconnect handler.
        return if (AppFlags.isProUser()) R.layout.activity_wallet_connect_pro else R.layout.activity_wallet_connect
    }

    override fun initViews() {
        // Without a session URI a warning dialog is shown, and closing it finishes the activity.
        val sessionUri = getSessionUri() ?: return showMessageDialog(
            getString(R.string.msg_error_try_again),
            supportFragmentManager,
            DialogType.WARNING
        ) { finish() }

        // The extra set by start() has already been accepted by WCSession.from, so a null here
        // only comes from a launch that did not go through start().
        val session = WCSession.from(sessionUri)!!
        connectSession(session)

        // Each connection-state change gives a chance to show peer metadata that was held back
        // earlier; the observer follows this activity's lifecycle.
        AppEventHub.connectionState().observe(this) {
            onSessionStatusChanged(it)
        }
    }

    private fun onSessionStatusChanged(it: Boolean?) {
        // The emitted value is ignored; only the client's state and a stored peerMeta decide
        // whether the connect dialog is shown again.
        if (client.isConnected() && peerMeta != null) {
            this.peerMeta?.let { it1 -> showPeerMeta(it1) }
        }
    }

    fun connectSession(session: WCSession) {
        configure(client)
        // The wallet's own peer metadata is sent with an empty name and URL, and the device id is
        // passed as the third argument.
        client.connect(
            session, WCPeerMeta("", ""), DeviceInfo.getDeviceId()
        )
    }

    fun showPeerMeta(peerMeta: WCPeerMeta) {
        findViewById<ImageView>(ViewIds.imgChain).loadImageInto(
            peerMeta.icons.firstOrNull(),
            R.drawable.ic_coindefault
        )
        findViewById<TextView>(ViewIds.tvName).text = peerMeta.name
        findViewById<TextView>(ViewIds.tvUrl).text = peerMeta.url
        findViewById<TextView>(ViewIds.tvStatus).text = getString(R.string.txt_online)
        if (AppFlags.isProUser()) {
            findViewById<TextView>(ViewIds.tvStatus).applyGradient(
                getThemeColor(R.attr.color_increase), getThemeColor(R.attr.color_increase_light)
            )
        } else {
            findViewById<TextView>(ViewIds.tvStatus).setTextColor(getColor(R.color.green_1))
        }

        val host = peerMeta.url.toWebUrl()?.host ?: ""
        // Peers whose URL host contains the Binance domain checked here get the BNB wallet; all
        // others use the chain account resolved from chainId.
        val wallet = if (host.contains("www.binance.org")) BnbWallet.INSTANCE else chainAccount
        val address = wallet.address.takeIf { it.isNotEmpty() }

        // With no address the user is asked to create a wallet, and the metadata is kept so
        // onResume or a connection change can show it again afterwards.
        if (address == null) {
            wallet.showCreateWallet(supportFragmentManager)
            setPeerMeta(peerMeta)
            return
        }
        findViewById<TextView>(ViewIds.tvAddress).text = address

        val message = "${peerMeta.description}\n${peerMeta.url}"
        AlertDialogFragment.Builder(supportFragmentManager)
            .setTitle(peerMeta.name)
            .setMessage(message)
            .addButton(getString(R.string.txt_connect)) {
                val addresses = listOf(address)
                // A missing or non-numeric chainId is approved as 0.
                val chainId = client.chainId?.toIntOrNull() ?: 0
                client.approveSession(addresses, chainId)
            }
            .addButton(getString(R.string.btn_cancel)) {
                client.disconnect()
                finish()
            }
            .build()
        // Clearing it stops onResume and connection changes from showing the connect dialog a
        // second time.
        this.peerMeta = null
    }

    fun getClient(): WalletConnectClient {
        return client
    }

    fun getChainAccount(): NetworkWallet {
        return chainAccount
    }

    fun getSessionUri(): String? {
        return sessionUri
    }

    fun getPeerMeta(): WCPeerMeta? {
        return peerMeta
    }

    fun setPeerMeta(meta: WCPeerMeta?) {
        peerMeta = meta
    }

    override fun onBackPressed() {
        // While connected, back asks for confirmation first. The disconnect button kills and
        // closes the session but does not finish the activity itself.
        if (client.isConnected()) {
            AlertDialogFragment.Builder(supportFragmentManager)
                .setMessage(getString(R.string.disconnect_session))
                .addButton(getString(R.string.txt_disconnect)) {
                    client.killSession()
                    client.close()
                }
                .addButton(getString(R.string.btn_cancel))
                .build()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tears the session down only if it is still connected, so a session already ended by back
        // or by the peer is not closed twice.
        if (client.isConnected()) {
            client.killSession()
            client.close()
        }
    }

    override fun onResume() {
        super.onResume()
        if (client.isConnected()) {
            // peerMeta is non-null only after the no-address case, so returning from wallet
            // creation shows the connect dialog again.
            this.peerMeta?.let { showPeerMeta(it) }
        }
    }
}
