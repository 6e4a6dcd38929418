/*
 * Withdraws a token from an exchange account to an address the user enters, scans, pastes or picks
 * from contacts. Launcher.start packs the token, exchange ordinal, balance and tag into the
 * intent, and initViews reads them before wiring the views. Fee, minimum and balance then load
 * asynchronously from the exchange's accountProvider into shared fields, which validation and the
 * total display read later. Submitting runs confirmWithdraw, then validateForm, then a PIN dialog,
 * then submitWithdraw, which calls transfer. A success reply posts a refresh event and closes the
 * screen.
 */
package com.fenbefen.wallet.screen.exchange.trade

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.PinDialog
import app.config.AppFlags
import app.config.DeviceSecurity
import app.config.Exchange
import app.deposit.VinexExchange
import app.extensions.formatWithUnit
import app.extensions.resolveThemeAttr
import app.extensions.showError
import app.extensions.toBigDecimalOrZero
import app.fio.isValidEmail
import app.midas.api.subscribeIoMainResult
import app.okex.OkexExchange
import app.settings.observeAddresses
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.wallet.NetworkWallet
import app.wallet.XrpWallet

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity

import wallet.model.ForceRefreshEvent
import wallet.model.PaymentRequest

import org.greenrobot.eventbus.EventBus

import java.math.BigDecimal

class WithDrawActivity : BackButtonActivity(), View.OnClickListener {

    /**
     * Read on first access, which is the first getToken call in setupViews. If the extra is
     * missing, a NullPointerException is thrown whose message carries the extras or the data
     * string.
     */
    private val tokenLazy by lazy {
        intent.getParcelableExtra<Token>(Token::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
    }
    /**
     * Set in readIntentExtras. Any access before initViews runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exchange: Exchange
    /**
     * Starts as the balance passed at launch and is replaced only by a non-zero result from
     * loadAvailableBalance.
     */
    private var availableBalance = BigDecimal.ZERO
    /**
     * Stays zero until loadFeeAndMinimum succeeds, so until then the total and the margin
     * deduction subtract nothing.
     */
    private var fee = BigDecimal.ZERO
    private var minimumWithdraw = BigDecimal.ZERO
    private var tag = ""
    /**
     * Maps text typed in the address field to the address resolved for it, filled by the
     * observeAddresses subscription.
     */
    private val fioAddresses = HashMap<String, String>()

    /**
     * Both layouts must contain every view id looked up below, because the same code runs for
     * either flag value.
     */
    override fun getLayoutId(): Int {
        return if(AppFlags.isProUser()) R.layout.activity_withdraw_pro else R.layout.activity_withdraw
    }

    override fun initViews() {
        // Must run before setupViews, which reads exchange, tag and the token.
        readIntentExtras()
        setupViews()

        // Both loads return later on the main thread, so the fields they set can change after the
        // form is shown.
        loadFeeAndMinimum()
        loadAvailableBalance()
    }

    private fun showBalanceLabels() {
        findViewById<TextView>(R.id.tvAvailableBalance).text =
            getString(R.string.available_crypto, "").trim() + ":"
        findViewById<TextView>(R.id.tvAvailableBalanceValue).text = availableBalance.formatWithUnit(
            symbol = getToken().symbol,
            fractionDigits = getToken().decimals
        )
    }

    /**
     * Checks run in order: address, then amount above zero, then net amount against the minimum,
     * then gross amount against the balance. The first failure shows a toast and returns false.
     */
    private fun validateForm(): Boolean {
        if (!isValidAddress(resolveAddress())) {
            ToastHelper.showMessage(getString(R.string.msg_error_address_empty))
            return false
        }

        // Empty or unparsable text becomes zero, so the next check rejects it.
        val amount = findViewById<EditText>(R.id.edtAmount).text?.toString()
            .run {
               if (isNullOrEmpty()) BigDecimal.ZERO else this.toBigDecimalOrZero()
            }

        if (amount <= BigDecimal.ZERO) {
            ToastHelper.showMessage(
                getString(
                    R.string.msg_error_greater,
                    "0 ${getToken().symbol}"
                )
            )
            return false
        }

        // Uses the net amount. On a margin exchange an amount of 10 with fee 0.5 and minimum 9.8
        // gives 9.5, which is rejected. Without margin, 10 is compared directly.
        if (getAmountWithdraw() < minimumWithdraw) {
            val min = "${minimumWithdraw.stripTrailingZeros().toPlainString()} ${getToken().symbol}"

            ToastHelper.showMessage(getString(R.string.minimum_draw_amount, min))
            return false
        }

        // The balance is compared with the gross amount typed, not the net amount.
        if (amount > availableBalance) {
            ToastHelper.showMessage(getString(R.string.txt_insufficient_balance))
            return false
        }

        return true
    }

    private fun confirmWithdraw() {
        // A button disabled after a failed fee load also blocks submission from the keyboard,
        // since the editor action calls here too.
        if(!findViewById<Button>(R.id.btn_withdraw).isEnabled) return
        if(!validateForm()) return

        // The transfer runs only when the PIN dialog reports true.
        PinDialog.show(this) { res ->
            if(res) submitWithdraw()
        }
    }

    private fun submitWithdraw() {
        // Stored on the shared OkexExchange object before the transfer. The password row is
        // visible only for Okex.
        OkexExchange.withdrawPassword = findViewById<EditText>(R.id.edtWithdrawPassword).text.toString()

        // On margin exchanges the amount sent has the fee deducted. The memo is read from etDes2
        // whether or not that field is visible.
        getExchangeApi().transfer(
            token = getToken(),
            amount = getAmountWithdraw().toPlainString(),
            address = resolveAddress(),
            memo = findViewById<EditText>(R.id.etDes2).text.toString(),
            fee = fee.toPlainString()
        ).subscribeIoMainResult { r ->
            r.onSuccess {
                // Only the exact string "success" counts as success. Any other reply is shown as
                // the error message.
                when(it) {
                    "success" -> AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(getString(R.string.withdraw_success_content))
                        .setOnDismissListener {
                            // Posted only when the success dialog is dismissed, just before the
                            // screen closes.
                            EventBus.getDefault().post(ForceRefreshEvent())
                            finish()
                        }
                        .build()
                    else -> AlertDialogFragment.Builder(supportFragmentManager)
                        .setType(DialogType.ERROR)
                        .setTitle(getString(R.string.withdraw_error))
                        .setMessage(it)
                        .build()
                }
            }

            r.onFailure {
                // On failure the error is shown and the screen stays open for another attempt.
                it.showError(supportFragmentManager)
            }
        }
    }

    private fun resolveAddress(): String {
        val address = findViewById<EditText>(R.id.edtAddress).text.toString()
        // A typed value that maps to a non-empty resolved address is replaced by that address.
        // Otherwise the typed text is used as is.
        return fioAddresses[address]?.takeIf { it.isNotEmpty() } ?: address
    }

    private fun getAmountWithdraw() : BigDecimal {
        // BigDecimal(String) throws NumberFormatException on text it cannot parse. The fee is
        // deducted only when supportsMargin is set, so 10 with fee 0.5 gives 9.5, and
        // stripTrailingZeros turns 9.50 into 9.5.
        return BigDecimal(findViewById<EditText>(R.id.edtAmount).text.toString())
            .let { amount -> if(exchange.supportsMargin) amount.minus(fee) else amount }
            .stripTrailingZeros()
    }

    private fun loadAvailableBalance() {
        getExchangeApi().getAvailableBalance(getToken()).subscribeIoMainResult { r ->
            r.onSuccess {
                // For BigDecimal, != uses equals, which compares scale. A result of 0.00 therefore
                // replaces the launch balance, while a result of exactly ZERO keeps it.
                if (it != BigDecimal.ZERO) {
                    availableBalance = it
                }
                showBalanceLabels()
            }
        }
    }

    /**
     * Throws if the chosen exchange has no accountProvider.
     */
    private fun getExchangeApi() = exchange.accountProvider!!
    private fun getToken() : Token = tokenLazy

    private fun loadFeeAndMinimum() {
        // Success stores the fee and minimum, then updates the fee text, the amount hint and the
        // balance labels. Failure disables the withdraw button.
        getExchangeApi().getWithdrawFeeAndMinimum(getToken()).subscribeIoMainResult { r ->
            r.onSuccess {
                fee  = it.first
                minimumWithdraw = it.second

                // Shows, for example, "0.5 BTC" for a fee of 0.500.
                findViewById<TextView>(R.id.tvFee).text = listOf(fee.stripTrailingZeros().toPlainString(), getToken().symbol).joinToString(" ")
                findViewById<EditText>(R.id.edtAmount).hint = getString(R.string.minimum_draw_amount, minimumWithdraw.stripTrailingZeros().toPlainString())

                showBalanceLabels()
            }

            r.onFailure {
                findViewById<Button>(R.id.btn_withdraw).isEnabled = false
                it.showError(supportFragmentManager)
            }
        }
    }

    private fun readIntentExtras() {
        // A missing extra (-1) becomes null and the !! throws. An ordinal beyond values() throws
        // an index error.
        exchange = intent.getIntExtra(Exchange::class.java.name, -1)
            .takeIf { it != -1 }
            ?.let { index ->
                Exchange.values()[index]
            }!!

        // The cast throws if the extra is missing. The tag falls back to an empty string.
        availableBalance = intent.getSerializableExtra("AVAILABLE_BALANCE") as BigDecimal
        tag = intent.getStringExtra("TAG") ?: ""
    }

    private fun setupInputListeners() {
        // Keyboard enter or the withdraw action submits the form
        findViewById<EditText>(R.id.edtAmount).setOnEditorActionListener { v, i, e ->
            if(i != EditorInfo.IME_NULL && i != R.id.btn_withdraw) return@setOnEditorActionListener false
            confirmWithdraw()
            true
        }

        findViewById<TextView>(R.id.txt_receive).apply {
            text = getString(R.string.exchange_withdraw_receive, "").trim()
        }

        findViewById<TextView>(R.id.tvTotal).apply {
            text = "0 ${getToken().symbol}"
        }

        // Recomputes the receive total on each edit. Commas are stripped, the current fee is
        // subtracted and the result is clamped at zero. With fee 2, "1,000" gives 998 and "1"
        // gives 0.
        findViewById<EditText>(R.id.edtAmount).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val total = s.toString().replace(",", "").toBigDecimalOrZero().minus(fee).let {
                    if(it > BigDecimal.ZERO) it else BigDecimal.ZERO
                }

                findViewById<TextView>(R.id.tvTotal).text = total.formatWithUnit(
                    symbol = getToken().symbol,
                    fractionDigits = getToken().decimals
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val fioObservable = findViewById<EditText>(R.id.edtAddress).observeAddresses(
            getToken().chain,
            findViewById(R.id.iv_fio_address)
        ).subscribe {
            // Each emitted pair becomes a key and its resolved address, used later by
            // resolveAddress.
            fioAddresses[it.first] = it.second
        }

        // Added to disposables so the subscription ends with the screen's other subscriptions.
        disposables.add(fioObservable)

        (findViewById<EditText>(R.id.edtAddress).tag as? io.reactivex.disposables.Disposable)?.let {
            // If the address field's view tag holds a Disposable, it is added for disposal as
            // well.
            disposables.add(it)
        }
    }

    fun isValidAddress(address: String) : Boolean {
        // An empty address is rejected before the registry is asked. Validity is checked against
        // the token code.
        if (address.isEmpty()) return false
        return NetworkWallet.ChainRegistry.isAddressValidOn(getToken().code, address)
    }

    private fun setupViews() {
        // Auto fill wallet public address on selected chain
        NetworkWallet.ChainRegistry.let {
            // Pre-fills the address with the user's own wallet on the token's chain, but only when
            // a wallet exists for it.
            if(it.findWalletFor(getToken().chain) != null) {
                findViewById<TextView>(R.id.edtAddress).text = it.walletFor(getToken().chain).address
            }
        }

        if(getToken().chain == XrpWallet.network.name) {
            findViewById<TextView>(R.id.tvDestin).text = getString(R.string.txt_destination_xrp)
        }

        findViewById<TextView>(R.id.tvTokenName).text = getToken().symbol

        // Matches submitWithdraw, which reads the password field for every exchange.
        findViewById<LinearLayout>(R.id.llPassword).visibility = when(exchange) {
            Exchange.Okex -> View.VISIBLE
            else -> View.GONE
        }

        // For these four exchanges the memo field shows only when a tag was passed. Vinex asks the
        // exchange asynchronously and shows the field only if the callback returns true. Other
        // exchanges keep the layout's default visibility.
        when(exchange) {
            Exchange.Okex, Exchange.Huobi, Exchange.Binance, Exchange.Kucoin -> {
                if(this.tag.isNotEmpty()) {
                    findViewById<EditText>(R.id.etDes2).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvDestin).visibility = View.VISIBLE
                }
            }
            Exchange.Vinex -> {
                (getExchangeApi() as VinexExchange).checkWithdrawEnabled(
                    getToken().chain,
                    getToken().symbol
                ) { res ->
                    if (res) {
                        findViewById<EditText>(R.id.etDes2).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvDestin).visibility = View.VISIBLE
                    }
                }
            }
            else -> {}
        }

        findViewById<Button>(R.id.btn_withdraw).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.flContact).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.flCamera).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.flPaste).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMax).setOnClickListener(this)

        setupInputListeners()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without the data extra are ignored.
        if(resultCode != Activity.RESULT_OK) return

        val result = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())?: return
        // A valid address or an email goes straight into the address field.
        if (isValidAddress(result) || result.isValidEmail()){
            findViewById<EditText>(R.id.edtAddress)?.setText(result)
        } else {
            // Request 111 comes from the scanner and is tried as a payment request. Nothing
            // happens if parsing returns null, and an invalid parsed address shows an error.
            if (requestCode == 111) {
                var paymentRequest = PaymentRequest.parse(result)
                paymentRequest?.let {
                    if (!isValidAddress(it.address))
                        ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                    else {
                        findViewById<EditText>(R.id.edtAddress)?.setText(it.address)
                    }
                }
            } else if (requestCode == 112) {
                ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
            }
        }
    }

    override fun onClick(v: View?) {
        // Throws if called with a null view.
        when(v!!.id) {
            R.id.btn_withdraw -> confirmWithdraw()
            R.id.flPaste -> {
                // Clipboard text is pasted unchecked and only validated on submit.
                ClipboardHelper.readClipboard()?.apply {
                    findViewById<EditText>(R.id.edtAddress).setText(this)
                }
            }

            R.id.flCamera -> {
                ScanQrCodeActivity.startScanForResult(this, 111)
            }

            R.id.flContact -> ContactActivity.start(this, 112, getToken().chain)
            // The first tap fills in the full balance without grouping and locks the field. The
            // next tap unlocks the field but leaves the amount in place. The styling differs by
            // the pro flag.
            R.id.tvMax -> {
                var edtAmout = findViewById<EditText>(R.id.edtAmount)

                if (edtAmout.isEnabled) {
                    var amount = availableBalance.formatWithUnit(fractionDigits = getToken().decimals, grouping = false)
                    edtAmout.setText(amount)
                    edtAmout.isEnabled = false

                    if(AppFlags.isProUser()) {
                        findViewById<TextView>(R.id.tvMax)
                            .setBackgroundResource(R.drawable.btn_grey_gradient)
                    } else {
                        findViewById<TextView>(R.id.tvMax)
                            .setTextColor(getColor(R.color.grey_3))
                        findViewById<TextView>(R.id.tvMax)
                            .setBackgroundResource(R.drawable.bg_max_choice)
                    }
                } else {
                    edtAmout.isEnabled = true

                    if(AppFlags.isProUser()) {
                        findViewById<TextView>(R.id.tvMax)
                            .setBackgroundResource(R.drawable.btn_primary_gradient)
                    } else {
                        findViewById<TextView>(R.id.tvMax)
                            .setTextColor(
                                getColor(
                                    resolveThemeAttr(
                                        this,
                                        R.attr.button_danger_text_color
                                    )
                                )
                            )
                        findViewById<TextView>(R.id.tvMax)
                            .setBackgroundResource(R.drawable.bg_button_max)
                    }
                }
            }
        }
    }

    /**
     * Writes extras under the keys readIntentExtras reads. The exchange travels as an ordinal, so
     * both sides must share the same enum order.
     */
    companion object Launcher {
        fun start(context: Context, exchange: Exchange, token: Token, availableBalance: BigDecimal, tag: String) {
            context.startActivity(Intent(context, WithDrawActivity::class.java).apply {
                putExtra(Token::class.java.name, token)
                putExtra("AVAILABLE_BALANCE", availableBalance)
                putExtra("TAG", tag)
                putExtra(Exchange::class.java.name, exchange.ordinal)
            })
        }
    }
}
