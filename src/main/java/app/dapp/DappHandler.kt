/*
 * Connects a web page's dapp calls to the wallet's signing service and writes the results back
 * into the page as JavaScript calls. A call enters through onCallNativeMethod and is parsed by the
 * ChainClient. It is then ignored, signed at once, shown as a message to sign, or shown as a
 * transfer to confirm. confirmSign signs with the wallet's private key, and sendResponse or
 * sendError answer the page. setPageHost must come first, because both the page URL and script
 * evaluation go through the page host.
 */
package app.dapp

import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.midas.api.subscribeIoMainResult
import app.approve.ConfirmCallback
import app.approve.SignConfirmDialog
import app.wallet.bridge.ChainClient
import hex.HexEncoder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import app.extensions.formatWithUnit
import app.extensions.launchAsync
import app.extensions.logError
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.net.URL
import kotlinx.coroutines.MainScope
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import app.settings.AppPreferences
import app.setup.AppContextHolder.getCurrentActivity
import app.setup.AppContextHolder.getCurrentContext
import app.wallet.NetworkWallet

abstract class DappHandler(protected val walletHelper: NetworkWallet) {

    /**
     * Lazy so that rawResourceId, which the subclass sets after this constructor runs, is read
     * only on the first getJsSource call; the text is then kept for later calls.
     */
    private val jsContent by lazy {
        getCurrentContext().resources.openRawResource(rawResourceId).bufferedReader().readText()
    }

    /**
     * Page URLs whose message signing the user approved, held in memory only; markUrlConfirmed
     * never adds a null or blank entry.
     */
    private var confirmedUrls: MutableList<String> = mutableListOf()
    private var pageHost: PageHost? = null

    abstract val rawResourceId: Int

    abstract val injectedScript: String

    private val currentUrl: String?
        get() = pageHost?.getPageUrl()

    fun getJsSource(): String {
        return jsContent
    }

    fun getWalletApi(): ChainClient {
        return walletHelper.keyService
    }

    /**
     * Any failure in parsing or handling is reported to the page under the payload's id instead of
     * propagating, including an amount or fee that is not an integer.
     */
    suspend fun onCallNativeMethod(payload: MessagePayload) {
        try {
            val parsed = getWalletApi().parseMessage(payload)
            handleParsedPayload(payload, parsed)
        } catch (t: Exception) {
            sendError(payload.id, t.message ?: "Internal Error", payload.type)
        }
    }

    private fun handleParsedPayload(payload: MessagePayload, parsed: ParsedMessagePayloadData) {
        val type: ParsedMessagePayloadData.ParsedMessageType? = parsed.type
        // A None payload gets no reply at all.
        if (type == ParsedMessagePayloadData.ParsedMessageType.None) {
            return
        }
        // SimpleGet requests are signed and answered without any prompt.
        if (parsed.type == ParsedMessagePayloadData.ParsedMessageType.SimpleGet) {
            confirmSign(payload)
            return
        }
        if (parsed.type == ParsedMessagePayloadData.ParsedMessageType.SignMessage) {
            signMessage(payload, parsed.message)
            return
        }
        val title =
            if (parsed.type == ParsedMessagePayloadData.ParsedMessageType.Transfer) getCurrentContext()
                .resources.getString(R.string.title_sending_assets_from_your_wallet) else parsed.title
        val tokenCode = parsed.tokenCode
        val token = Token.findByCode(tokenCode)
        val feeToken: Token? =
            if (tokenCode == parsed.feeTokenCode) token else Token.findByCode(parsed.feeTokenCode)
        // The raw integer becomes an unscaled value with the token's decimals as the scale, so
        // "1500000" with 6 decimals becomes 1.5; an unknown token or a blank amount shows the raw
        // string.
        val amount =
            if (token == null || parsed.amount.isBlank()) parsed.amount else BigDecimal(
                BigInteger(parsed.amount),
                token.decimals,
                MathContext.UNLIMITED
            ).formatWithUnit(decimals = token.decimals)
        // Converted the same way as the amount, except that the fee token's symbol is included in
        // the formatted text.
        val fee =
            if (feeToken == null || parsed.fee.isBlank()) parsed.fee else BigDecimal(
                BigInteger(parsed.fee),
                feeToken.decimals,
                MathContext.UNLIMITED
            ).formatWithUnit(unit = feeToken.symbol, decimals = feeToken.decimals)
        // Confirming signs the payload and replies to the page; dismissing sends a rejection
        // error.
        this.showConfirmDialog(
            title,
            amount,
            token?.symbol ?: "",
            parsed.toAddress,
            fee,
            feeToken?.symbol ?: "",
            parsed.memo,
            object : ConfirmCallback {
                override fun onConfirm() {
                    confirmSign(payload)
                }

                override fun onDismiss() {
                    rejectTransaction(payload.id, payload.type)
                }
            })
    }

    private fun rejectTransaction(id: Long, type: String) {
        sendError(id, "You rejected the transaction!", type)
    }

    fun showConfirmDialog(
        title: String,
        amount: String,
        amountUnit: String,
        sendTo: String,
        fee: String,
        feeUnit: String,
        memo: String,
        callback: ConfirmCallback
    ) {
        val domain = URL(currentUrl).host
        val delay: Long = AppPreferences.getJson("DAPP_CONFIRM_DELAY").optLong(domain)
        // A stored time still in the future for this host confirms without asking.
        if (delay <= System.currentTimeMillis() && delay >= 0) {
            val mainActivity: FragmentActivity? = getCurrentActivity()
            // Without an activity no dialog appears and neither callback runs, so the page gets no
            // reply.
            if (mainActivity == null) return
            SignConfirmDialog.Builder(mainActivity.supportFragmentManager).setTitle(title)
                .setAmount(amount, amountUnit).setReceiver(sendTo).setFee(fee, feeUnit)
                .setMemo(memo).setCallback(callback).setDomain(domain).build()
        } else {
            callback.onConfirm()
        }
    }

    fun getProviderName(type: String = ""): String {
        // Payloads typed "midas" are answered on window.midasExtension and all others on
        // window.midasProvider, which is the object Web3DappHandler's script creates.
        return if (type == "midas") "midasExtension" else "midasProvider"
    }

    fun isUrlConfirmed(): Boolean {
        // Exact string match on the current page URL; returns false when no page host is set.
        return confirmedUrls.contains(currentUrl)
    }

    fun markUrlConfirmed() {
        val url: String? = currentUrl
        if (url == null || url.isBlank()) {
            return
        }
        confirmedUrls.add(url)
    }

    fun setPageHost(pageHost: PageHost?) {
        this.pageHost = pageHost
    }

    /**
     * The error text is escaped so that a quote or line break cannot end the single-quoted
     * argument early; for example, it's becomes it\'s.
     */
    fun sendError(id: Long, error: String, type: String) {
        evaluateScript("window." + getProviderName(type) + ".sendError(" + id + ", '" + escapeJs(error) + "')")
    }

    private fun confirmSign(payload: MessagePayload) {
        // Signing runs in a coroutine from a new MainScope. Its outcome goes to
        // subscribeIoMainResult, whose callback sends either the response data or the logged
        // error's message back under the payload id.
        val result =
            MainScope().launchAsync {
                val privateKey = walletHelper.privateKey
                getWalletApi().sign(privateKey, payload)
            }
        result.subscribeIoMainResult { r ->
            r.onSuccess { response ->
                sendResponse(payload.id, response.data, payload.type)
            }
            r.exceptionOrNull()?.let {
                it.logError()
                sendError(payload.id, it.message ?: "Internal Error", payload.type)
            }
        }
    }

    fun signMessage(payload: MessagePayload, data: String) {
        // A URL approved once skips this dialog for later message-sign requests from the same
        // page.
        if (isUrlConfirmed()) {
            confirmSign(payload)
            return
        }
        // Hex-encoded data is decoded as UTF-8 for display, and any other data is shown as is;
        // both Cancel and cancelling the dialog send a rejection.
        AlertDialog.Builder(getCurrentContext())
            .setTitle("Confirm Sign") // 显示标题
            .setMessage(if (HexEncoder.isHex(data)) String(HexEncoder.decode(data), Charsets.UTF_8) else data) // 显示消息内容
            .setPositiveButton(
                R.string.btn_ok
            ) { dialog, _ -> // 设置正面按钮的点击事件
                confirmSign(payload)
                // Runs after signing is started, so the next signMessage from this URL goes
                // straight to confirmSign.
                markUrlConfirmed()
            }
            .setNegativeButton(
                R.string.btn_cancel
            ) { dialog, _ -> // 设置负面按钮的点击事件
                rejectTransaction(payload.id, payload.type)
            }
            .setOnCancelListener { dialog -> // 设置对话框取消时的事件
                rejectTransaction(payload.id, payload.type)
            }
            .show() // 显示对话框
    }

    private fun sendResponse(id: Long, data: String, type: String) {
        evaluateScript("window." + getProviderName(type) + ".sendResponse(" + id + ", '" + escapeJs(data) + "')")
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun escapeJs(value: String): String {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; U+2028 and U+2029 are escaped because they end a line inside
        // JavaScript string literals.
        return value.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    }

    fun evaluateScript(message: String) {
        // Does nothing when no page host is set.
        pageHost?.evaluate(message)
    }

    /**
     * Supplied by the screen showing the page: evaluate runs script in it, and getPageUrl gives
     * the URL used for per-host delays and confirmed URLs.
     */
    interface PageHost {
        fun evaluate(str: String)

        fun getPageUrl(): String
    }

    companion object
}
