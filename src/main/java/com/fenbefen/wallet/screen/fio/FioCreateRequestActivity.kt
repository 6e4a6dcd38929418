/*
 * Screen for either creating a new FIO fund request or viewing and acting on an existing one. The
 * first start overload passes a FIO address and opens the create path. Here the user picks a
 * token, the input is checked, the payee public address is looked up, a FioRequest is built and
 * submitted after a fee dialog. The second overload passes a JSON request plus a status ordinal
 * and opens the view path, where cancel, reject and pay each go through FioApi.showFeeDialog
 * first. Paying launches SendTokenActivity; a Transaction event then writes the hash into the held
 * request, and onResume records it with the fee stored earlier.
 */
package com.fenbefen.wallet.screen.fio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.config.AppFlags
import app.config.CoinType
import app.config.DateFormats
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.loadImageInto
import app.extensions.show
import app.extensions.showError
import app.fio.FioApi
import app.fio.isValidEmail
import app.fio.request.FioRequestFragment
import app.midas.api.subscribeIoMainResult
import app.settings.DateUtils
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.wallet.NetworkWallet
import app.chart.view.applyGradient
import com.google.gson.Gson
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.dropdown.TokenChainDropDown
import midas.shareView.chains.fio.EndPoint
import midas.shareView.chains.fio.FioRequest
import midas.shareView.chains.fio.FioRequestState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import wallet.model.FioWallet
import wallet.model.PaymentRequest
import java.math.BigDecimal
import java.util.Locale

class FioCreateRequestActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra for the payee FIO address; whether it is present decides which branch
         * initViews takes.
         */
        val addressExtraKey = "ADDRESS"

        fun start(context: Context, fioAddress: String) {
            val intent = Intent(context, FioCreateRequestActivity::class.java)
            intent.putExtra(addressExtraKey, fioAddress)
            context.startActivity(intent)
        }

        /**
         * Sends the request as Gson JSON under "javaClass" and the status as its enum ordinal,
         * which requestTypeHolder turns back with values()[ordinal].
         */
        fun start(context: Context, fioRequest: FioRequest, type: FioRequestStatus) {
            val intent = Intent(context, FioCreateRequestActivity::class.java)
            intent.putExtra("javaClass", Gson().toJson(fioRequest))
            intent.putExtra(FioRequestStatus::class.java.name, type.ordinal)
            context.startActivity(intent)
        }
    }

    /**
     * Null when the activity was opened with the request overload; initViews and onResume branch
     * on this.
     */
    val fioAddressHolder by lazy { intent.getStringExtra(addressExtraKey) }
    /**
     * Decoded once on first read, so the same object that onPaymentFioSuccess changes is what
     * onResume later reads. Only read on the view path.
     */
    val fioRequestHolder by lazy { Gson().fromJson(intent.getStringExtra("javaClass"), FioRequest::class.java) }
    /**
     * A missing extra gives -1, then null, and the trailing !! throws, so this is read only after
     * fioAddressHolder has been checked. For example, ordinal 2 maps to values()[2].
     */
    val requestTypeHolder by lazy { intent.getIntExtra(FioRequestStatus::class.java.name, -1).let { if (it == -1) null else FioRequestStatus.values()[it] }!! }

    /**
     * Fee picked in the RecordObtData dialog in sendPayment and passed to recordPaidRequest in
     * onResume.
     */
    private var recordFee = 0L
    /**
     * Only this class can assign it, and no code here does. buildRequest reads it as a constructor
     * argument and as payerPublicAddress.
     */
    var payeeAddress = ""
        private set
    /**
     * Filled only by loadWallets on the create path. The dropdown maps the chosen position
     * straight back into this list, so its order must match the token list given to the dropdown.
     */
    private lateinit var wallets: List<FioWallet>
    /**
     * Set when a token is chosen in the dropdown. validateAndSubmit uses it with !! after
     * confirming that tvToken is not empty, and that text is set only on selection. Its address is
     * replaced by the public address that was looked up.
     */
    var selectedWallet: FioWallet? = null

    /**
     * Pro and standard layouts must both define every view id looked up below.
     */
    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_fio_create_request_pro else R.layout.activity_fio_create_request

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<TextView>(R.id.tvTitleFioAddress).text = "Payee ${getString(R.string.fio_address)}:"
        findViewById<TextView>(R.id.tvTitleFioAddress2).text = "Payer ${getString(R.string.fio_address)}:"

        findViewById<TextView>(R.id.tvTitleAddress).text = "Payee ${getString(R.string.txt_address)}:"
        findViewById<TextView>(R.id.tvTitleAddress2).text = "Payer ${getString(R.string.txt_address)}:"

        findViewById<TextView>(R.id.tvTitleAmount).text = "${getString(R.string.txt_amount)}:"
        findViewById<TextView>(R.id.tvTitleMemo).text = "${getString(R.string.txt_tag)}:"
        findViewById<TextView>(R.id.tvTitleToken).text = "${getString(R.string.txt_select_token)}:"
        findViewById<TextView>(R.id.tvTitleTxHash).text = "${getString(R.string.txt_tx_hash)}:"

        // A present address means create mode: the inputs are made editable and the token picker
        // is filled. Otherwise the stored request is displayed read-only.
        if (fioAddressHolder != null) {
            findViewById<TextView>(R.id.tvFioAddress).text = fioAddressHolder

            // Has to run before the token row is tapped, because wallets is lateinit.
            loadWallets()

            findViewById<Button>(R.id.btnNext).show()

            findViewById<EditText>(R.id.etMemo).isEnabled = true
            findViewById<EditText>(R.id.etAmount).isEnabled = true
            findViewById<EditText>(R.id.edtFioAddress).isEnabled = true
            findViewById<LinearLayout>(R.id.llToken).isEnabled = true
        } else {
            // Status is compared with the lowercased enum name. A status of "requested" with type
            // SENT gives the fio_request title, any other type the pay title, and any other status
            // the history title.
            if (fioRequestHolder.status == FioRequestState.REQUESTED.name.lowercase(Locale.getDefault()))
                findViewById<TextView>(R.id.tvTitle).text =
                    if (requestTypeHolder == FioRequestStatus.SENT) getString(R.string.fio_request)
                    else getString(R.string.fio_pay_request)
            else findViewById<TextView>(R.id.tvTitle).text = getString(R.string.fio_request_history)

            findViewById<EditText>(R.id.edtFioAddress).setText(fioRequestHolder.payeeFioAddress)
            findViewById<EditText>(R.id.etFromFioAddress).show()
            findViewById<TextView>(R.id.tvTitleToken).hide()
            findViewById<LinearLayout>(R.id.llToken).hide()

            findViewById<EditText>(R.id.etFromFioAddress).setText(fioRequestHolder.payerFioAddress)
            findViewById<EditText>(R.id.etAmount).setText(fioRequestHolder.amount)
            findViewById<TextView>(R.id.tvTokenSymbol).text = fioRequestHolder.symbol
            val memo = fioRequestHolder.memo
            // An empty memo hides the memo field and its label, but the text is still set below.
            if (memo.isEmpty()) {
                findViewById<EditText>(R.id.etMemo).hide()
                findViewById<TextView>(R.id.tvTitleMemo).hide()

            }
            findViewById<EditText>(R.id.etMemo).setText(fioRequestHolder.memo)

            // Splits on underscores and capitalises each part, so "sent_to_blockchain" shows as
            // "Sent To Blockchain".
            findViewById<TextView>(R.id.tvStatus).text = fioRequestHolder.status.split("_")
                .map { part -> part.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } }
                .joinToString(" ")

            findViewById<TextView>(R.id.tvTime).text = DateUtils.formatTimestamp(fioRequestHolder.timeStamp, DateFormats.instance.dateTimeFormat)
            val token = Token.findByCode(fioRequestHolder.symbol)
            findViewById<ImageView>(R.id.ivCoin).loadImageInto(token?.logo)

            findViewById<RelativeLayout>(R.id.rlStatus).show()

            // PENDING shows the edit row holding reject and pay, SENT shows cancel, and COMPLETED
            // colours the amount by direction.
            when (requestTypeHolder) {
                FioRequestStatus.PENDING -> findViewById<LinearLayout>(R.id.llEdit).show()
                FioRequestStatus.SENT -> findViewById<Button>(R.id.btnCancel).show()
                FioRequestStatus.COMPLETED -> showCompletedAmount()
                else -> {}
            }

            // The hash row appears only after a hash exists. Tapping it opens the explorer URL for
            // the symbol with the hash appended.
            if (fioRequestHolder.txHash.isNotEmpty()) {
                findViewById<TextView>(R.id.tvTxHash).text = fioRequestHolder.txHash
                findViewById<LinearLayout>(R.id.llTxt).show()
            }

            if (fioRequestHolder.payeePublicAddress.isNotEmpty()) {
                findViewById<TextView>(R.id.tvAddress2).text = fioRequestHolder.payeePublicAddress
                findViewById<LinearLayout>(R.id.llFromAddress).show()
            }
            if (fioRequestHolder.payerPublicAddress.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.llToAddress).show()
                findViewById<TextView>(R.id.tvAddress).text = fioRequestHolder.payerPublicAddress
            }

            // Same REQUESTED check as the title, but here the comparison ignores case instead of
            // lowercasing first.
            findViewById<RelativeLayout>(R.id.rlBottom).visibility =
                if (fioRequestHolder.status.equals(FioRequestState.REQUESTED.name, true)) View.VISIBLE
                else View.GONE
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<LinearLayout>(R.id.llToken).setOnClickListener { showWalletDropDown() }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            validateAndSubmit()
        }

        findViewById<Button>(R.id.btnCancel).setOnClickListener { cancelFundRequest() }
        findViewById<Button>(R.id.btnReject).setOnClickListener { rejectFundRequest() }
        findViewById<Button>(R.id.btnPay).setOnClickListener { sendPayment() }
        findViewById<TextView>(R.id.tvTxHash).setOnClickListener {
            WebViewActivity.start(this, CoinType.valueOf(fioRequestHolder.symbol).explorerUrl + fioRequestHolder.txHash)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs only on the view path, and the left operand stops fioRequestHolder being read on
        // the create path. For a pending request that has gained a hash, usually after returning
        // from SendTokenActivity, it records the payment using recordFee. A request that already
        // carried a hash when opened takes the same path.
        if (fioAddressHolder.isNullOrEmpty() && requestTypeHolder == FioRequestStatus.PENDING && fioRequestHolder.txHash.isNotEmpty()) {
            showLoading()
            subscribeIoMainResult(FioApi.recordPaidRequest(fioRequestHolder, recordFee)) {
                dismissLoading()
                it.exceptionOrNull()?.showError(supportFragmentManager)
                if (it.isSuccess) {
                    // Finishing and posting RefreshEvent lets the request list reload after the
                    // screen closes.
                    finish()
                    EventBus.getDefault().post(FioRequestFragment.RefreshEvent)
                }
            }
        }
    }

    /**
     * Unregisters here, matching the registration in onStart, so Transaction events still arrive
     * while another screen is on top.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterEventBus()
    }

    override fun onStart() {
        super.onStart()
        registerEventBus()
    }


    /**
     * Receives the Transaction posted after a send. It only updates the in-memory request;
     * onResume then sends the record to the chain.
     */
    @Subscribe
    fun onPaymentFioSuccess(obj: Transaction) {
        fioRequestHolder.txHash = obj.txHash
        fioRequestHolder.payerPublicAddress = obj.from
    }

    /**
     * Errors are cleared first, then each check runs in order and the first failure marks its
     * field and stops. An amount "abc" parses to null, is treated as zero and fails; "0.5" passes.
     */
    private fun validateAndSubmit() {
        findViewById<EditText>(R.id.edtFioAddress).error = null
        findViewById<TextView>(R.id.tvToken).error = null
        findViewById<EditText>(R.id.etAmount).error = null
        val payerAddressText = findViewById<EditText>(R.id.edtFioAddress).text.toString()
        val token = findViewById<TextView>(R.id.tvToken).text.toString()
        when {
            payerAddressText.isEmpty() -> findViewById<EditText>(R.id.edtFioAddress).error =
                getString(R.string.msg_error_address_empty)

            // isValidEmail serves as the format check for the FIO address, since it uses the
            // name@domain form.
            !payerAddressText.isValidEmail() -> findViewById<EditText>(R.id.edtFioAddress).error =
                getString(R.string.msg_error_address_not_validate)

            token.isEmpty() -> findViewById<TextView>(R.id.tvToken).error = getString(R.string.txt_select_token)
            findViewById<EditText>(R.id.etAmount).text.isEmpty() -> findViewById<EditText>(R.id.etAmount).error =
                getString(R.string.must_not_empty)

            (findViewById<EditText>(R.id.etAmount).text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO) <= BigDecimal.ZERO -> findViewById<EditText>(R.id.etAmount).error =
                "${getString(R.string.txt_amount)} ${getString(R.string.msg_error_greater, "0")}"

            else -> {
                // Looks up the public address registered for fioAddressHolder on the chosen
                // token's chain. A result longer than one character is accepted and builds the
                // request; a shorter one or a failure shows the not-found dialog.
                subscribeIoMainResult(FioApi.getPublicAddress(fioAddressHolder!!, selectedWallet!!.token.chain)) {
                    it.getOrNull()?.let { address ->
                        if (address.length > 1) {
                            selectedWallet!!.address = address
                            createRequest()
                        } else showAddressNotFound()
                    }
                    if (it.exceptionOrNull() != null) {
                        showAddressNotFound()
                    }
                }
            }
        }
    }

    private fun createRequest() {
        // Parsing cannot fail here because validateAndSubmit already checked the amount.
        // toPlainString avoids exponents, so "1E+2" is sent as "100".
        val amount = findViewById<EditText>(R.id.etAmount).text.toString().toBigDecimal()
        val memo = findViewById<EditText>(R.id.etMemo).text.toString()
        val token = selectedWallet!!.token
        // This local hides the property; it holds the looked-up address from validateAndSubmit.
        val payeeAddress = selectedWallet!!.address
        val request = buildRequest(payeeAddress, token.chain, token.symbol, amount.toPlainString(), memo)
        submitNewRequest(request)
    }

    private fun loadWallets() {
        val tokens = Token.findAll().filterNot { it.isNft }
        // Every wallet starts with an empty address, filled in on lookup. Lists longer than one
        // are sorted by symbol.
        wallets = tokens.map { FioWallet(it, "") }.run { if (size > 1) sortedBy { it.token.symbol } else this }
    }

    /**
     * Constructor arguments in order: id 0, the FIO address typed in the field, fioAddressHolder,
     * the activity's payeeAddress property, and the looked-up address.
     */
    private fun buildRequest(payeeAddress: String, chain: String,
                             symbol: String, amount: String, memo: String) = FioRequest(
        0,
        findViewById<EditText>(R.id.edtFioAddress).text.toString(),
        fioAddressHolder!!,
        this.payeeAddress,
        payeeAddress
    ).apply {
        this.chainCode = chain
        this.symbol = symbol
        this.memo = memo
        this.amount = amount
        this.payeePublicAddress = payeeAddress
        // Inside apply, a plain payeeAddress would mean the parameter, so the activity qualifier
        // is needed to read the property.
        this.payerPublicAddress = this@FioCreateRequestActivity.payeeAddress
    }

    private fun sendPayment() {
        // With no wallet on the request's chain, the user is offered to create one. Otherwise the
        // fee is chosen, stored for onResume, and SendTokenActivity opens prefilled with the payee
        // address, memo and amount. If no token matches the symbol and chain, nothing opens after
        // the fee is stored.
        NetworkWallet.walletFor(fioRequestHolder.chainCode).address.let { payerAddress ->
            if (payerAddress.isEmpty()) {
                NetworkWallet.walletFor(fioRequestHolder.chainCode).showCreateWallet(supportFragmentManager)
            } else {
                FioApi.showFeeDialog(this, fioRequestHolder.payeeFioAddress, EndPoint.RecordObtData) { fee ->
                    setRecordFee(fee)
                    Token.findBySymbolAndChain(fioRequestHolder.symbol, fioRequestHolder.chainCode)?.let { token ->
                        PaymentRequest(token, fioRequestHolder.payeePublicAddress).let {
                            it.memo = fioRequestHolder.memo
                            it.amount = fioRequestHolder.amount.toBigDecimal()
                            SendTokenActivity.start(this, token, it)
                        }
                    }
                }
            }
        }
    }

    private fun cancelFundRequest() {
        // Cancel takes its fee quote for the payer FIO address, while reject and pay use the payee
        // address.
        FioApi.showFeeDialog(this, fioRequestHolder.payerFioAddress, EndPoint.CancelFundRequest) { fee ->
            subscribeIoMainResult(FioApi.cancelRequest(fioRequestHolder, fee)) {
                it.exceptionOrNull()?.showError(supportFragmentManager)
                if (it.isSuccess) {
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setMessage(getString(R.string.txt_success))
                        .setOnDismissListener {
                            finish()
                            EventBus.getDefault().post(FioRequestFragment.RefreshEvent)
                        }
                        .build()
                }
            }
        }
    }

    private fun rejectFundRequest() {
        FioApi.showFeeDialog(this, fioRequestHolder.payeeFioAddress, EndPoint.RejectFundRequest) { fee ->
            subscribeIoMainResult(FioApi.rejectRequest(fioRequestHolder, fee)) {
                it.exceptionOrNull()?.showError(supportFragmentManager)
                if (it.isSuccess) {
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setMessage(getString(R.string.txt_success))
                        .setOnDismissListener {
                            finish()
                            EventBus.getDefault().post(FioRequestFragment.RefreshEvent)
                        }
                        .build()
                }
            }
        }
    }

    /**
     * Stores the fee sendPayment receives, for onResume to use once the payment has a hash.
     */
    fun setRecordFee(recordFee: Long) {
        this.recordFee = recordFee
    }

    private fun submitNewRequest(request: FioRequest) {
        // On success, closing the success dialog finishes the screen and posts RefreshEvent, the
        // same pattern as cancel and reject.
        FioApi.showFeeDialog(this, request.payerFioAddress, EndPoint.NewFundRequest) { fee ->
            subscribeIoMainResult(FioApi.newFundRequest(request, fee)) {
                it.exceptionOrNull()?.showError(supportFragmentManager)
                if (it.isSuccess) {
                    AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setMessage(getString(R.string.txt_success))
                        .setOnDismissListener {
                            finish()
                            EventBus.getDefault().post(FioRequestFragment.RefreshEvent)
                        }
                        .build()
                }
            }
        }
    }

    private fun showAddressNotFound() {
        AlertDialogFragment.Builder(supportFragmentManager)
            .setType(DialogType.ERROR)
            .setTitle(getString(R.string.title_fio_address_not_found))
            .setMessage(getString(R.string.content_fio_address_not_found))
            .addButton(getString(R.string.btn_ok))
            .build()
    }

    private fun showWalletDropDown() {
        val layout = if (AppFlags.isProUser()) R.layout.dropdown_token_chain_pro else R.layout.dropdown_token_chain
        // The dropdown lists the tokens of wallets and filters them by symbol substring, ignoring
        // case. The chosen position indexes wallets and fills both token labels.
        DropDown.Builder(this, wallets.map { it.token })
            .anchor(findViewById<LinearLayout>(R.id.llToken))
            .layout(layout) { token, view ->
                (view as TokenChainDropDown).setToken(token)
            }
            .filter { filter, token ->
                token.symbol.contains(filter, true)
            }
            .onItemSelected { _, _, position, _ ->
                findViewById<TextView>(R.id.tvToken).error = null
                selectedWallet = wallets[position]
                findViewById<TextView>(R.id.tvToken).text = selectedWallet?.token?.symbol
                findViewById<TextView>(R.id.tvTokenSymbol).text = selectedWallet?.token?.symbol
            }
            .build()
            .show()
    }

    private fun showCompletedAmount() {
        // If the payer address is one of the user's FIO addresses, the amount is shown unsigned in
        // the increase colour. Otherwise it gets a minus sign and the decrease colour, so "5"
        // shows as "-5".
        if (fioRequestHolder.payerFioAddress in FioApi.fioAddresses.map { it.fioAddress }) {
            if (AppFlags.isProUser()) {
                findViewById<EditText>(R.id.etAmount).applyGradient(getThemeColor(R.attr.color_increase), getThemeColor(R.attr.color_increase_light))
            } else {
                findViewById<EditText>(R.id.etAmount).setTextColor(getColor(R.color.green_1))
            }
            findViewById<EditText>(R.id.etAmount).setText(fioRequestHolder.amount)
        } else {
            if (AppFlags.isProUser()) {
                findViewById<EditText>(R.id.etAmount).applyGradient(getThemeColor(R.attr.color_decrease_light), getThemeColor(R.attr.color_decrease))
            } else {
                findViewById<EditText>(R.id.etAmount).setTextColor(getColor(R.color.red))
            }
            findViewById<EditText>(R.id.etAmount).setText("-" + fioRequestHolder.amount)
        }
    }
}
