/*
 * Runs a payment scan screen: it reads a payment link from the host activity, the camera or a
 * picked image, fetches the payment's details, and lets the user pay it with one of the accepted
 * tokens from their own wallet. A successful lookup in handleScannedPayment fills paymentId and
 * supportedTokens. Choosing a token runs fetchTokenAmount, which confirms the token and starts
 * loadPaymentInfo, and loadPaymentInfo polls until the payment has an address. Only then is the
 * confirm button wired, and it leads through onConfirmClick to showConfirmDialog, whose success
 * path writes the transaction hash into the paymentInfo that loadPaymentInfo stored.
 */
package app.jalritro.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.formatWithUnit
import app.extensions.hide
import app.extensions.saveObject
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithCallback
import app.payment.PaymentGatewayRepository as JalriTroRepository
import qrcode.QrCodeRenderer
import qrcode.QrCodeDecoder
import com.google.zxing.qrcode.QRCodeReader as QrDecoder
import app.settings.AnimationHelper
import app.settings.DateUtils
import app.settings.Logger
import app.wallet.NetworkWallet
import com.bumptech.glide.Glide
import com.google.zxing.DecodeHintType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.helper.qrcode.QRCodeReaderView
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.jalritro.JalriTroActivity
import com.fenbefen.wallet.screen.jalritro.JalriTroHistoryActivity
import com.fenbefen.wallet.view.dropdown.ImageDropDown
import kotlinx.android.synthetic.main.fragment_jalritro_scan.*
import util.data.delay
import wallet.model.JalritroPayment
import wallet.model.PaymentRequest
import java.math.BigInteger
import java.util.EnumMap

/**
 * Implements OnQRCodeReadListener so that camera decodes arrive in onQRCodeRead once
 * startQrScanner has registered this fragment.
 */
class JalriTroScanFragment : BaseFragment(), QRCodeReaderView.OnQRCodeReadListener {
    /**
     * Stays null until the first successful lookup builds it, so a token button tap before then
     * does nothing.
     */
    private var tokenDropDown: DropDown<Token>? = null
    /**
     * Set either automatically when only one token is accepted or by a dropdown pick;
     * fetchTokenAmount and loadPaymentInfo read it with !!.
     */
    private var selectedToken: Token? = null
    /**
     * Assigned in loadPaymentInfo before the confirm button gets its listener, so the send-success
     * path in showConfirmDialog only ever reads it after that assignment.
     */
    private lateinit var paymentInfo: JalritroPayment
    private val supportedTokens: MutableList<Token> = mutableListOf()
    /**
     * Empty until a payment lookup succeeds; every later repository call uses it to name the
     * payment.
     */
    private var paymentId: String = ""
    /**
     * Bound to the main looper so the polled loadPaymentInfo starts on the UI thread; reusing the
     * single pollRunnable instance lets removeCallbacks cancel a pending poll.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollRunnable = Runnable { loadPaymentInfo() }

    /**
     * The rest of the class finds views through the synthetic imports, so whichever layout is
     * picked needs the same view ids.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.fragment_jalritro_scan_pro
        } else {
            R.layout.fragment_jalritro_scan
        }
    }

    /**
     * The scan listener and decode hints are only set up when camera permission is already
     * granted; without it the reader gets no listener and camera frames never reach onQRCodeRead.
     */
    override fun onContextReady(context: Context) {
        val qrReader = qrCodeReader
        if (qrReader != null) {
            qrReader.startCamera()
            qrReader.setActivated(true)
        }

        // The cast needs the fragment to be hosted by JalriTroActivity.
        val url = (activity as JalriTroActivity).paymentUri

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startQrScanner()
        }

        // A payment URI from the activity is handled at once, but only when its host is
        // jalritro.com or one of its subdomains.
        if (url.isNotEmpty() && isJalriTroDomain(url)) {
            handleScannedPayment(url)
        }
        cameraGuideImage.setImageResource(R.drawable.cameraguide)


        tokenButton.setOnClickListener { onTokenDropDownClick() }
        // The camera guide image is revealed with a scale-in animation after the delay, not at
        // once.
        delay(0.40) {
            cameraGuideImage.setVisibility(View.VISIBLE)
            AnimationHelper.scaleIn(cameraGuideImage)

        }
        uploadImage.setOnClickListener { onPickImageClick() }
        showHistory.setOnClickListener { onHistoryClick() }
        showHistory2.setOnClickListener { onHistoryButtonClick() }
    }

    /**
     * Cancels any pending poll first, so a poll left over from an earlier token cannot overwrite
     * the screen. A successful confirmation starts loadPaymentInfo, and an error is shown as a
     * dialog.
     */
    private fun fetchTokenAmount() {
        val token = selectedToken!!;
        pollHandler.removeCallbacks(pollRunnable)

        JalriTroRepository.confirmPayment(paymentId, token.symbol).subscribeIoMain()
            .subscribeWithCallback { jalritroPayment, throwable ->
                if (jalritroPayment != null) {
                    loadPaymentInfo()
                }
                if (throwable != null) {
                    throwable.showError(childFragmentManager)
                }
            }
    }

    @SuppressLint("ResourceType")
    private fun loadPaymentInfo() {
        // Each response fills the payment panel; the view check drops responses that arrive after
        // the view has been destroyed.
        JalriTroRepository.getPaymentById(paymentId).subscribeIoMain().subscribeWithCallback { jalritroPayment, throwable ->
            if (view == null) return@subscribeWithCallback
            if (jalritroPayment != null) {
                senderAddress.text = jalritroPayment.address
                amountText.text = "${jalritroPayment.amount.toPlainString()} ${selectedToken?.symbol}"
                paymentInfo = jalritroPayment
                // The payment object is tagged with the chain of the chosen token and with the
                // displayed amount string, such as "12.5 ETH" for amount 12.5.
                jalritroPayment.chain = selectedToken!!.chain
                jalritroPayment.amountUnit = amountText.text.toString()
                // The poll loop ends once an address arrives, when a request fails, when another
                // token triggers fetchTokenAmount, or when the view is destroyed.
                if (jalritroPayment.address.isEmpty()) {
                    confirmButton.isEnabled = false
                    // Poll again until the payment address is available
                    pollHandler.removeCallbacks(pollRunnable)
                    pollHandler.postDelayed(
                        pollRunnable,
                        1500
                    )
                }
                else {
                    confirmButton.isEnabled = true
                    // The listener is replaced on each response, so the button always pays the
                    // most recently loaded payment.
                    confirmButton.setOnClickListener { view ->
                        onConfirmClick(jalritroPayment, view)
                    }
                }

            }
            // A failed request disables confirming and schedules no further poll.
            if (throwable != null) {
                Logger.logDebug(throwable.toString())
                confirmButton.isEnabled = false
                throwable.showError(childFragmentManager)
            }
        }
    }

    /**
     * Returns silently when no token is chosen or no wallet exists for its chain. A wallet with an
     * empty address gets a create-wallet prompt instead of a payment, and a QR value that
     * PaymentRequest cannot parse leads to nothing.
     */
    private fun onConfirmClick(jalritroPayment: JalritroPayment, view: View) {
        val token = selectedToken ?: return
        val wallet = NetworkWallet.walletFor(token.chain) ?: return
        if (wallet.address.isEmpty()) {
            wallet.showCreateWallet(childFragmentManager)
        }
        else {
            val parsedQR = PaymentRequest.parse(jalritroPayment.qrCodeValue)
            if (parsedQR != null) {
                // copyFromRealm gives an unmanaged copy of the token, which stays readable inside
                // the dialog callbacks after the managing Realm is closed.
                val tokenCopy = token.realm.copyFromRealm(token)
                showConfirmDialog(tokenCopy, parsedQR)
            }
        }
    }

    /**
     * On failure the camera is restarted and reactivated so the user can scan again. On success
     * the scan panel is swapped for the payment panel, an expiry warning is shown, the link is
     * rendered as a QR image and the camera is stopped.
     */
    private fun handleScannedPayment(url: String) {
        JalriTroRepository.getDetail(url).subscribeIoMainResult { result ->
            result.exceptionOrNull()?.let {
                qrCodeReader.startCamera()
                qrCodeReader.setActivated(true)
                it.showError(childFragmentManager)
            }

            result.onSuccess { jalritroPayment ->
                supportedTokens.clear()
                rl_scan_info.show()
                rlScanGuide.hide()
                qrCodeReader.hide()

                val paymentAlert = getString(R.string.payment_before, DateUtils.formatTimestamp(jalritroPayment.expire, DateFormats.instance.getDateTimeFormat()))
                paymentAlert.showMessageDialog(childFragmentManager, DialogType.WARNING) {

                }
                supportedTokens.addAll(jalritroPayment.acceptTokens)
                QrCodeRenderer.render(context, url, qrCodeImage)
                qrCodeReader.stopCamera()
                paymentId = jalritroPayment.paymentID

                // With exactly one accepted token it is chosen and confirmed straight away;
                // otherwise placeholders stay until the user picks from the dropdown.
                if (supportedTokens.size == 1) {
                    Glide.with(requireContext()).load(supportedTokens[0].logo).into(tokenLogo)
                    tokenName.text = supportedTokens[0].name
                    selectedToken = supportedTokens[0]
                    // This first amount text is later replaced by loadPaymentInfo once the
                    // confirmation reply comes back.
                    amountText.text = jalritroPayment.amount.toString() + " " + supportedTokens[0].symbol
                    fetchTokenAmount()
                } else {
                    tokenLogo.setImageResource(R.drawable.ic_launcher)
                    tokenName.text = getText(R.string.txt_select_token)
                    senderAddress.text = resources.getString(R.string.txt_na)
                    amountText.text = resources.getString(R.string.txt_na)

                }

                setupTokenDropDown(supportedTokens)
                // The fiat price is shown to 8 decimals followed by its currency code.
                priceText.text = jalritroPayment.price.formatWithUnit(decimals = 8) + " ${jalritroPayment.currency}"
                descriptionText.text = jalritroPayment.description
            }
        }
    }

    private fun onTokenDropDownClick() {
        tokenDropDown?.show()
    }

    /**
     * Whitespace is trimmed first so a scanned value with a trailing newline still parses; the
     * result is null when the URI has no host.
     */
    private fun uriHost(url: String): String? {
        return Uri.parse(url.trim()).host
    }

    private fun isJalriTroDomain(url: String): Boolean {
        // A URI without a host, such as a bare string with no scheme, is rejected. The leading dot
        // in the suffix check means "pay.jalritro.com" matches but "xmcashpay.com" does not.
        val host = uriHost(url) ?: return false
        return host.equals("jalritro.com", ignoreCase = true) ||
            host.endsWith(".jalritro.com", ignoreCase = true)
    }

    /**
     * Only an exact host match passes, so a deeper subdomain of the API host is rejected.
     */
    private fun isJalriTroApiUrl(url: String): Boolean {
        val host = uriHost(url) ?: return false
        return host.equals("api.jalritro.com", ignoreCase = true)
    }

    private fun onPickImageClick() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        // Request code 111 is matched again in onActivityResult to pick up the chosen image.
        startActivityForResult(intent, 111)
    }

    private fun onHistoryClick() {
        JalriTroHistoryActivity.start(requireActivity())
    }

    private fun onHistoryButtonClick() {
        JalriTroHistoryActivity.start(requireActivity())
    }

    /**
     * Each pick shows the token's logo and name, stores it as selectedToken and calls
     * fetchTokenAmount, so switching tokens confirms the payment again with the new symbol.
     */
    private fun setupTokenDropDown(tokens: List<Token>) {
        val layout = if (AppFlags.isProUser()) {
            R.layout.dropdown_image_pro
        } else {
            R.layout.dropdown_image
        }

        tokenDropDown = DropDown.Builder<Token>(requireContext(), tokens)
            .setAnchor(tokenButton)
            .setItemLayout(layout) { item, view ->
                (view as ImageDropDown).setData(item.name, item.logo)
            }
            .setOnItemSelected { _, _, position, _ ->
                Glide.with(requireContext()).load(tokens[position].logo).into(tokenLogo)
                tokenName.text = tokens[position].name
                selectedToken = tokens[position]
                fetchTokenAmount();
            }
            .build()
    }

    /**
     * TRY_HARDER makes ZXing spend more time per frame for better detection. The listener is
     * registered before the camera starts, so the first decoded frame is not missed.
     */
    private fun startQrScanner() {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.TRY_HARDER] = true
        val qrReader = qrCodeReader

        qrReader.setDecodeHints(hints)
        qrReader.setAutofocusInterval(5000L) // Autofocus every 5 seconds
        qrReader.setOnQRCodeReadListener(this)
        qrReader.initCamera()
        qrReader.startCamera()
    }

    /**
     * On confirm the amount is converted with the token's convertToWei and sent from the wallet
     * for its chain while a loading indicator shows. On success the transaction hash is saved on
     * paymentInfo, an outgoing transaction is recorded, and closing the success dialog returns to
     * scanning through resumeScanner.
     */
    private fun showConfirmDialog(token: Token, payment: PaymentRequest) {
        val title = getString(R.string.title_sending_assets_from_your_wallet)
        SignConfirmDialog.Builder(childFragmentManager)
                .setTitle(title)
                .setAmount(payment.amount.toString(), token.symbol)
                .setReceiver(payment.address)
                .setCallback(object : ConfirmCallback {
                    override fun onConfirm() {
                        showLoading()
                        val apiService = NetworkWallet.walletFor(token.chain)
                        val tokenAmount = token.convertToWei(payment.amount).toBigInteger()
                        apiService.sendToken(token, payment.address, tokenAmount, BigInteger.valueOf(0))
                            .subscribeIoMainResult { result ->
                                dismissLoading()
                                // On a send error the payment panel stays open, so the user can
                                // retry without scanning again.
                                result.exceptionOrNull()?.let {
                                    it.showError(childFragmentManager)
                                }
                                result.onSuccess { transactionId ->
                                    paymentInfo.txHash = transactionId
                                    paymentInfo.saveObject()
                                    Transaction.createOutgoing(transactionId, token, payment.amount, payment.address)
                                    AlertDialogFragment.Builder(childFragmentManager)
                                        .setType(DialogType.SUCCESS)
                                        .setTitle(getString(R.string.txt_success))
                                        .setMessage(getString(R.string.txt_transaction_successful))
                                        .setOnDismissListener {
                                            resumeScanner()
                                        }
                                        .build()
                                }
                            }
                    }

                    override fun onDismiss() {
                        dismissLoading()
                    }
                })
                .build()
    }

    /**
     * Empty or null decodes are ignored without deactivating the reader, so scanning simply
     * continues.
     */
    override fun onQRCodeRead(text: String?, points: Array<out PointF>?) {
        val qrReader = qrCodeReader
        // The reader is deactivated once an accepted code is read, so one code triggers at most one
        // lookup; later frames are ignored until resumeScanner or onContextReady activates it
        // again.
        if (qrReader.isActivated) {
            if (text.isNullOrEmpty()) return
            // Only the exact api.jalritro.com host is accepted from the camera, which is narrower
            // than the domain check used for the payment URI at startup.
            if (isJalriTroApiUrl(text)) {
                qrReader.setActivated(false)
                handleScannedPayment(text)
            }
        }
    }

    /**
     * The picked image is first shown in qrCodeImage and then read back from that view's drawable
     * for decoding. Only a link on the exact API host continues to a lookup; any other picked
     * image is shown but leads nowhere.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            data?.also {
                qrCodeImage.setImageURI(it.data)
                val drawable = qrCodeImage.drawable
                val bitmap = (drawable as BitmapDrawable).bitmap
                val decodedText = QrCodeDecoder.decode(QrDecoder(), bitmap)
                if (decodedText !== null) {
                    if (isJalriTroApiUrl(decodedText)) {
                        handleScannedPayment(decodedText)
                    }
                }
            }
        }
    }

    /**
     * Cancels a pending poll so loadPaymentInfo is not scheduled again after the view is gone.
     */
    override fun onDestroyView() {
        pollHandler.removeCallbacks(pollRunnable)
        super.onDestroyView()
    }

    /**
     * The reader is deactivated as well as stopped; onContextReady or resumeScanner activates it
     * again.
     */
    override fun onPause() {
        super.onPause()
        val qrReader = qrCodeReader
        if (qrReader != null) {
            qrReader.stopCamera()
            qrReader.setActivated(false)
        }
    }

    /**
     * Undoes the panel swap made by handleScannedPayment and reactivates the camera so the next
     * code is accepted.
     */
    fun resumeScanner() {
        rlScanGuide.show()
        rl_scan_info.hide()
        qrCodeReader.show()
        val qrReader = qrCodeReader
        qrReader.startCamera()
        qrReader.setActivated(true)
    }

    companion object {
        /**
         * Takes no arguments; the payment link comes from the host activity's paymentUri.
         */
        fun create(): Fragment {
            return JalriTroScanFragment()
        }
    }
}
