/*
 * Runs the send-token screen: it reads a token and an optional payment request from the launching
 * intent, lets the user enter an amount and a recipient, and hands submission to a chain-specific
 * send fragment. State lives in TransferViewModel, and the amount field and viewModel.amount
 * mirror each other through a text watcher and a property callback. Setup is split: initViews only
 * parses the intent, while onResume builds the views, header and balances once, and only once a
 * wallet address exists. A send goes through canSend, the confirm dialog and
 * fragment.submitTransaction, and onTransactionResult reports the outcome, possibly offering to
 * save the recipient before recording the transaction.
 */
package com.fenbefen.wallet.screen.send

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import app.config.AppFlags
import app.config.DeviceSecurity
import app.config.CoinType
import app.extensions.capitalize
import app.extensions.hide
import app.extensions.requestPermissionFromActivity
import app.extensions.resolveThemeAttr
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toBigDecimalOrZero
import app.fio.isValidEmail
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMain
import app.midas.api.subscribeIoMainResult
import app.midas.api.subscribeWithResult
import app.send.SendEthereumFragment
import app.setup.AppContextHolder
import app.settings.ActivityTracker
import app.settings.ClipboardHelper
import app.settings.Logger
import app.settings.ToastHelper
import app.settings.observeAddresses
import app.transfer.TransferViewModel
import app.wallet.NetworkWallet
import app.wallet.TronAccountWallet
import app.wallet.walletForToken
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.ContactObject
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.contact.ContactActivity
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import app.order.lending.ContactBookAdapter
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_send_token.*
import wallet.model.PaymentRequest
import wallet.model.WalletContact
import wallet.blockchain.BlockchainService
import java.math.BigDecimal
import java.util.ArrayList

class SendTokenActivity : BackButtonActivity(), View.OnClickListener {
    /**
     * Holds the selected token, amount, address and contacts; every screen step reads and writes
     * state through it.
     */
    private val viewModel by viewModels<TransferViewModel>()
    /**
     * A getter rather than a stored value, so after viewModel.selectToken each access sees the
     * newly selected token.
     */
    private val token get() = viewModel.token

    /**
     * CoinType.valueOf throws for a name that is not an enum constant, so this must first be
     * touched only after token.chain is a CoinType name; onResume checks that before setupViews
     * adds the fragment.
     */
    private val fragment by lazy {
        CoinType.valueOf(token.chain).createSendFragment()
    }

    /**
     * The map is owned by the view model; the address observer fills it with address-to-name
     * pairs.
     */
    private val addressNames: HashMap<String, String> get() = viewModel.addressNames

    /**
     * NFTs skip every check. Otherwise the checks run in a fixed order, and only the first failing
     * one shows its toast: fee funds, then amount against balance (including the visible error
     * banner), then the address.
     */
    private fun canSend(): Boolean {
        if (token.isNft) return true
        return when {
            viewModel.isBalanceInsufficient -> {
                ToastHelper.showMessage(getString(R.string.txt_insufficient_fee))
                false
            }

            // The banner check catches an amount that the text watcher flagged but never copied
            // into viewModel.amount.
            viewModel.exceedsBalance() || flSendAmountEr.visibility == View.VISIBLE -> {
                ToastHelper.showMessage(getString(R.string.txt_insufficient_balance))
                false
            }
            !viewModel.isValidAddress() -> {
                ToastHelper.showMessage(getString(R.string.msg_error_address_empty))
                false
            }
            else -> true
        }
    }

    /**
     * The dialog only collects a confirmation; the transfer itself starts in onConfirm through the
     * fragment, with the loading indicator shown first.
     */
    private fun showConfirm() {
        SignConfirmDialog.Builder(supportFragmentManager)
            .setTitle(getString(R.string.title_sending_assets_from_your_wallet))
            .setAmount(viewModel.amount.get()!!, token.symbol)
            .setReceiver(viewModel.addressLabel)
            .setFee(viewModel.memo)
            .setMemo(fragment.memoView?.text ?: "")
            .setCallback(object : ConfirmCallback {
                override fun onConfirm() {
                    showLoading()
                    fragment.submitTransaction()
                }

                override fun onDismiss() {
                }

            })
            .build()
    }

    /**
     * Refreshes balances and prices so the amount checks use current numbers. Tron chain tokens
     * also follow their account, and each update re-sets the amount text to itself so the text
     * watcher reruns exceedsBalance against the new balance.
     */
    private fun loadBalance() {
        (token.walletForToken() as? TronAccountWallet)?.let {
            if (token.isChain) {
                it.account.observe(this) {
                    edtAmount.setText(edtAmount.text)
                }
                it.fetchAccount()
            }
        }
        // NFTs have no amount to check, so no balance fetch is needed.
        if (token.isNft) return
        // Skips the fetch when the product is positive, which needs both balances non-zero and of
        // the same sign: 2 × 0.5 = 1 skips it, while 0 × 5 = 0 fetches.
        if (token.balanceBase * viewModel.baseToken.balanceBase > BigDecimal.ZERO) return
        showLoading()
        // Only the base token's chain is queried; the selected token is picked from the same
        // result by matching code.
        BlockchainService.observeBalances(
            listOf(
                viewModel.baseToken.chain
            ).toTypedArray()
        ).subscribeIoMainResult { result ->
            result.exceptionOrNull()?.let {
                Logger.logInfo("load balance fail")
            }
            result.onSuccess {
                if (it.isNotEmpty()) {
                    it.firstOrNull { p ->
                        p.code == viewModel.baseToken.code
                    }?.let { base -> viewModel.baseToken = base }

                    it.firstOrNull { p ->
                        p.code == token.code
                    }?.let { selected -> viewModel.selectToken(selected) }
                    // Re-setting the same text makes the watcher check the amount again against
                    // the refreshed balance.
                    edtAmount.setText(edtAmount.text)
                }
            }
            // Prices are requested after the balance result whether it succeeded or failed, and
            // only their handler dismisses the loading shown above.
            MidasApi.getPrices(
                listOf(
                    viewModel.baseToken, token
                )
            ).subscribeIoMain()
                .subscribeWithResult {
                    dismissLoading()
                    tokenHeader.setTokenData(token)
                    fragment.onFeeUpdated()
                }
        }
    }

    /**
     * Selects the token from the intent extra, then applies any payment request from the intent
     * data, choosing a token from the request's networks when no chain is set yet.
     */
    private fun handleIntent() {
        // A missing extra is turned into an exception and, like a wrong type, caught, so the token
        // becomes null and the view model's current token stays.
        val token = try {
            (intent.getParcelableExtra<Parcelable>(Token::class.java.name) ?: throw NullPointerException(
                intent.extras?.toString() ?: intent.dataString
            )) as Token
        } catch (e: Throwable) {
            null
        }

        if (token != null) {
            viewModel.selectToken(token)
        }

        // Takes a query of the form payment=X and parses X: "payment=" is 8 characters, so
        // substring(8) drops exactly that prefix. If the query does not match or does not parse,
        // the whole URI string is parsed instead, which is the form start() writes.
        val payment = intent?.data?.let {
            it.query?.takeIf { query -> query.startsWith("payment=") }
                ?.let { query -> PaymentRequest.parse(query.substring(8)) }
                ?: PaymentRequest.parse(it.toString())
        }

        if (payment != null) {
            if (this.token.chain.isEmpty()) {
                val networks = payment.networks.takeIf { it.isNotEmpty() }
                if (networks != null) {
                    val symbol = payment.symbol.takeIf { it.isNotEmpty() }
                    // Uses the first network that yields a known token. With no symbol in the
                    // request, the network name serves as the symbol.
                    val newToken = networks.firstNotNullOfOrNull {
                        Token.findBySymbolAndChain(symbol ?: it.name, it.name)?.apply {
                            // This return leaves handleIntent itself, because firstNotNullOfOrNull
                            // is inline, so the later wallet checks are skipped and the warning's
                            // dismissal closes the screen.
                            if (!it.networkParams.isValidAddress(payment.address)) {
                                showMessageDialog(getString(R.string.msg_error_address_not_validate),
                                    supportFragmentManager,
                                    DialogType.WARNING,
                                    onDismiss = {
                                        onBackPressed()
                                    })
                                return
                            }
                        }
                    }

                    if (newToken == null) {
                        showMessageDialog(
                            getString(R.string.error_send_unsupported, "$symbol"),
                            supportFragmentManager, DialogType.WARNING, onDismiss = { onBackPressed() }
                        )
                        return
                    }

                    viewModel.selectToken(newToken)
                    // false locks the prefilled fields, because the payment came from outside the
                    // screen.
                    showPayment(payment, false)
                }
            } else {
                showPayment(payment, false)
            }
        }

        // Even after a payment was applied, a chain with no wallet ends the screen through an
        // error dialog.
        if (NetworkWallet.findWalletFor(this.token.chain) == null) {
            showError(Throwable(getString(R.string.msg_error_try_again)), supportFragmentManager) { finish() }
        } else if (this.token.chain.isEmpty() && payment == null) {
            showMessageDialog(getString(R.string.msg_error_try_again),
                supportFragmentManager, DialogType.ERROR, onDismiss = { finish() })
        }
    }

    /**
     * For NFTs the amount field becomes a read-only label and the amount is fixed at 1. The text
     * watcher and property callback are never attached for NFTs, so the label is not parsed or
     * overwritten.
     */
    private fun updateHeader() {
        txtCryptoName.text = token.symbol
        tokenHeader.setTokenData(token)
        if (token.isNft) {
            rlMax.hide()
            tvMax.hide()
            txtCryptoName.hide()
            edtAmount.isEnabled = false
            edtAmount.setText("Token ID: ${token.description}")
            viewModel.amount.set("1")
        }
    }

    /**
     * extra is true only for a request scanned on this screen; then the filled fields stay
     * editable and Ethereum fee options stay visible.
     */
    private fun showPayment(payment: PaymentRequest, extra: Boolean) {
        // Wait until the send fragment is ready before filling in the payment.
        if (!fragment.isAdded) {
            // Re-posts itself every 500 ms with the same arguments until the check passes or the
            // screen is destroyed. Each
            // retry reruns this whole method, so nothing above this point may have side effects.
            Handler().postDelayed({ if (!isDestroyed) showPayment(payment, extra) }, 500)
            return
        }
        // The address is filled only when it is valid for the current token, and a locked address
        // also hides the contact picker row.
        if (viewModel.isValidAddress(payment.address)) {
            edtAddress.setText(payment.address)
            edtAddress.isEnabled = extra
            if (!extra) {
                (flContact.parent as? View)?.hide()
            }
        }
        if (payment.amount > BigDecimal.ZERO) {
            edtAmount.setText(payment.amount.toPlainString())
            // This branch only runs for a positive amount, so the field stays editable exactly
            // when extra is true.
            edtAmount.isEnabled = extra || payment.amount == BigDecimal.ZERO
            if (!edtAmount.isEnabled) {
                tvMax.hide()
            }
        }
        if (payment.memo.isNotBlank()) {
            fragment.memoView?.text = payment.memo
            fragment.memoView?.isEnabled = extra || payment.memo.isEmpty()
        }

        // Custom fee and fee options are both shown for a scanned request and both hidden for one
        // from the intent.
        if (fragment is SendEthereumFragment) {
            (fragment as SendEthereumFragment).customFeeView().visibility = if(extra) View.VISIBLE else View.GONE
            (fragment as SendEthereumFragment).feeOptionsView().visibility = if(!extra) View.GONE else View.VISIBLE
        }
    }

    /**
     * Hooks the address field to a contact dropdown fed by viewModel.contacts, with remove marking
     * a contact as favourite and add filling the address.
     */
    private fun initContactBook() {
        edtAddress.setAdapter(
            ContactBookAdapter(this,
                0,
                ArrayList(),
                object : ContactBookAdapter.ContactActionListener {
                    override fun onItemRemove(contact: WalletContact) {
                        viewModel.favoriteContact(contact)
                    }
                    override fun onItemAdd(contact: WalletContact) {
                        edtAddress.setText(contact.address)
                        ActivityTracker.hideKeyboard(this@SendTokenActivity)
                    }
                })
        )
        viewModel.contacts.observe(this) {
            // Defers the adapter update and dropdown until the activity is started, since showing
            // a dropdown needs a visible window.
            lifecycleScope.launchWhenStarted {
                (edtAddress.adapter as ContactBookAdapter).updateItems(it)
                edtAddress.showDropDown()
                progress_address.hide()
            }
        }

        viewModel.loading.observe(this) {
            progress_address.visibility = if (it) View.VISIBLE else View.GONE
        }

        ivMbook.setOnClickListener(this)

        // Only MCASH gets the address-book icon, the focus warning and a dropdown on focus or
        // touch.
        if (token.chain == CoinType.MCASH.name) {
            edtAddress.setOnFocusChangeListener { v, hasFocus ->
                tv_mbook_warning.visibility = if (hasFocus) View.VISIBLE else View.GONE
                edtAddress.showDropDown()
            }
            edtAddress.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    edtAddress.showDropDown()
                }
                // Returning false lets the field still take the touch normally, for cursor and
                // keyboard.
                false
            }
            ivMbook.show()
        }
    }

    /**
     * Wires the amount field both ways with viewModel.amount and feeds resolved addresses into the
     * view model.
     */
    private fun setupAmountAndAddress() {
        edtAmount.setOnEditorActionListener { _, id, event ->
            if (id == EditorInfo.IME_NULL || id == R.id.sendCrypto) {
                if (canSend()) {
                    showConfirm()
                }
                true
            } else
                false
        }
        if (!token.isNft) {
            edtAmount.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val text = s.toString()
                    // A lone decimal point is cleared. Other text that does not parse, such as an
                    // empty field, is ignored and leaves viewModel.amount unchanged.
                    if (text == ".") {
                        edtAmount.text.clear()
                    } else if (text.toBigDecimalOrNull() != null) {
                        // An amount over the balance only shows the error and is not copied to the
                        // view model, so viewModel.amount keeps the last valid value.
                        if (viewModel.exceedsBalance(text)) {
                            setErrorVisible(true)
                        } else {
                            setErrorVisible(false)
                            // The equality check stops the loop with the property callback below.
                            // Typing "1.5" sets the property, and the callback finds the field
                            // already equal, so nothing more happens.
                            if (viewModel.amount.get() != text) {
                                viewModel.amount.set(text)
                            }
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })

            viewModel.amount.addOnPropertyChangedCallback(object :
                androidx.databinding.Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(
                    sender: androidx.databinding.Observable?,
                    propertyId: Int
                ) {
                    if (edtAmount.text.toString() != viewModel.amount.get()) {
                        // Normalises values set from code: "1.500" becomes "1.5", and
                        // toPlainString keeps 10 as "10" instead of the "1E+1" that
                        // stripTrailingZeros alone would print. Setting the text then runs the
                        // watcher, which copies "1.5" back, and the loop ends once both match.
                        edtAmount.setText(viewModel.amount.get()!!.toBigDecimalOrZero().stripTrailingZeros().toPlainString())
                    }
                }
            })
        }

        edtAddress.let { address ->
            edtAddress.observeAddresses(token.chain, iv_fio_address)
                .subscribe {
                    addressNames[it.first] = it.second
                    viewModel.address.set(it.first)
                    if (iv_fio_address.visibility == View.GONE)
                        viewModel.loadContacts()
                }.run {
                    disposables.add(this)
                }
            (address.tag as? io.reactivex.disposables.Disposable)?.run {
                disposables.add(this)
            }
        }
    }

    private fun setErrorVisible(b: Boolean) {
        // INVISIBLE rather than GONE keeps the layout from shifting, and canSend reads this
        // visibility to block sending.
        flSendAmountEr.visibility = if (b) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Marks the fee as ready and locks the amount while true. The Max button is restyled as greyed
     * or active, with a different style set for pro users.
     */
    private fun setSendingState(value: Boolean) {
        viewModel.feeReady.set(value)
        edtAmount.isEnabled = !value

        if (AppFlags.isProUser()) {
            if (value)
                tvMax.setBackgroundResource(R.drawable.btn_grey_gradient)
            else
                tvMax.setBackgroundResource(R.drawable.btn_primary_gradient)
        } else {
            if (value) {
                tvMax.setTextColor(getColor(R.color.grey_3))
                tvMax.setBackgroundResource(R.drawable.bg_max_choice)
            } else {
                tvMax.setTextColor(getColor(resolveThemeAttr(this, R.attr.button_danger_text_color)))
                tvMax.setBackgroundResource(R.drawable.bg_button_max)
            }
        }
    }

    /**
     * Runs onContinue at once when the recipient is a saved contact for this chain or one of the
     * user's own wallets, with a case-insensitive address match. Otherwise it asks whether to save
     * the contact, and cancel, a denied permission and a granted permission each still call
     * onContinue.
     */
    private fun checkAddressContact(onContinue: () -> Unit) {
        val address = viewModel.selectedAddress
        val contact = ContactObject
            .findByChain(token.chain)
            .firstOrNull { it.address == address }
        val wallet = Realm
            .getDefaultInstance()
            .use { realm ->
                realm.where(WalletInfo::class.java)
                    .findAll()
                    .firstOrNull {
                        it.address.equals(address, true) && it.network == token.chain
                    }
            }
        if (contact != null || wallet != null) {
            onContinue()
        } else {
            AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.add_new_contact))
                .setMessage(getString(R.string.txt_suggest_add_contract))
                .setCancelable(false)
                .addButton(getString(R.string.btn_cancel), ContinueCallback(onContinue))
                .addButton(getString(R.string.txt_confirm)) {
                    val contactObject = ContactObject(
                        chain = token.chain,
                        address = viewModel.selectedAddress
                    )
                    // A granted CAMERA permission opens the add-contact screen; a denied one only
                    // continues.
                    requestPermissionFromActivity(
                        this,
                        Manifest.permission.CAMERA,
                        PermissionDeniedHandler(onContinue),
                        PermissionGrantedHandler(this, contactObject, onContinue)
                    )
                }
                .build()
        }
    }

    /**
     * Public, unlike the other steps, so it can be called from outside the activity. An error
     * shows a dialog; success shows a success dialog and records the transaction only after that
     * dialog is dismissed.
     */
    fun onTransactionResult(result: Result<*>) {
        dismissLoading()
        result.exceptionOrNull()?.let { showError(it, supportFragmentManager) }
        if (result.isSuccess) {
            // Assumes a successful result always holds the transaction hash as a String; any other
            // type throws here.
            val hash = result.getOrNull() as String
            AlertDialogFragment.Builder(supportFragmentManager)
                .setType(DialogType.SUCCESS)
                .setTitle(getString(R.string.txt_success))
                .setMessage(getString(R.string.txt_transaction_successful))
                .setOnDismissListener {
                    // The outgoing record and the activity's close wait until the user has
                    // answered the save-contact prompt, if one is shown.
                    checkAddressContact {
                        Transaction.createOutgoing(
                            hash,
                            token,
                            BigDecimal(viewModel.amount.get()!!),
                            viewModel.selectedAddress
                        )

                        (token.walletForToken() as? TronAccountWallet)?.let {
                            if (token.isChain) {
                                it.fetchAccount()
                            }
                        }
                        finish()
                    }
                }
                .build()
        }
        // Unlocks the amount field and Max button for both outcomes.
        setSendingState(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK)
            return

        // Results without this extra are ignored, whichever screen sent them.
        val returnedText = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())
            ?: return

        // A returned valid address is used directly whichever screen returned it; the request
        // codes matter only for text that is not an address.
        if (viewModel.isValidAddress(returnedText)) {
            edtAddress?.setText(returnedText)
        } else {
            when (requestCode) {
                // 111 is the QR scanner's code. The text may be a payment request, filled with
                // extra set to true so the fields stay editable, or an email-style name, which
                // goes into the address field.
                111 -> {
                    val request = PaymentRequest.parse(returnedText)
                    if (request != null) {
                        showPayment(request, true)
                    }
                    if (returnedText.isValidEmail()) {
                        edtAddress.setText(returnedText)
                    }
                }

                // 112 is the contact picker's code; a picked entry that is not a valid address
                // only shows a toast.
                112 -> {
                    ToastHelper.showMessage(getString(R.string.msg_error_address_not_validate))
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Taps on other controls drop the address focus, which also hides the MCASH warning.
        if (v?.id != R.id.edtAddress) {
            edtAddress.clearFocus()
        }
        when (v!!.id) {
            R.id.flCamera -> {
                ScanQrCodeActivity.startScanForResult(this, 111)
            }

            R.id.flContact -> {
                ContactActivity.start(this, 112, token.chain)
            }


            R.id.btnNext -> {
                if (canSend()) {
                    showConfirm()
                }
            }

            R.id.tvMax -> {
                // Toggles between the sending state and the editable state each tap.
                setSendingState(!viewModel.feeReady.get())
            }

            R.id.flPaste -> {
                ClipboardHelper.readClipboard()?.let {
                    edtAddress.setText(it)
                }
            }

            R.id.ivMbook -> {
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.WARNING)
                    .setMessage(getString(R.string.mbook_warnning_note))
                    .build()
            }
        }
    }

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.activity_send_token_pro else R.layout.activity_send_token

    override fun initViews() {
        handleIntent()
    }

    /**
     * Guards one-time setup: setupViews adds the fragment and listeners, so repeating it on a
     * later resume would attach them again.
     */
    private var contentReady = false

    override fun onResume() {
        super.onResume()
        // Leaves before anything touches the lazy fragment, whose CoinType.valueOf would throw for
        // this chain.
        if (CoinType.values().map { it.name }.contains(token.chain).not()) {
            finish()
            return
        }
        if (token.walletForToken().address.isEmpty()) {
            // After a wallet is created, onResume runs again so every check repeats with the new
            // address; declining closes the screen.
            token.walletForToken().showCreateWallet(supportFragmentManager) {
                if (it) {
                    onResume()
                } else
                    finish()
            }
            return
        }
        if (contentReady.not()) {
            contentReady = token.walletForToken().address.isNotEmpty()
            if (contentReady) {
                setupViews()
                updateHeader()
                loadBalance()
                loadAd(adView)
            }
        }
    }

    private fun setupViews() {
        initContactBook()
        btnNext.setOnClickListener(this)
        flContact.setOnClickListener(this)
        flPaste.setOnClickListener(this)
        flCamera.setOnClickListener(this)
        tvMax.setOnClickListener(this)
        if (AppFlags.isProUser())
            tvMax.text = tvMax.text.toString().capitalize()
        setupAmountAndAddress()
        // The fragment's isAdded flag turns true after this commit runs, which showPayment waits
        // for when a payment arrives earlier.
        supportFragmentManager.beginTransaction()
            .add(R.id.fm_advanced, fragment, "advanceView")
            .commit()

    }

    companion object {
        /**
         * Watch-only wallets get a warning instead of the screen. An unknown chain shows an error
         * only when the context is an AppCompatActivity and otherwise returns silently. A payment
         * travels as the intent data URI, read back by handleIntent.
         */
        fun start(context: Context, token: Token, payment: PaymentRequest? = null) {
            if (token.isWatchAddress) {
                AppContextHolder.currentActivity()
                    ?.supportFragmentManager?.run {
                        AlertDialogFragment.Builder(this)
                            .setType(DialogType.WARNING)
                            .setTitle(context.getString(R.string.watch_only_wallet_title))
                            .setMessage(context.getString(R.string.watch_only_wallet_content))
                            .build()
                    }
                return
            }

            if (CoinType.values().firstOrNull { it.name == token.chain } == null) {
                showMessageDialog(
                    context.getString(R.string.msg_error_try_again),
                    (context as? AppCompatActivity)?.supportFragmentManager
                        ?: return
                )
                return
            }
            val intent = Intent(context, SendTokenActivity::class.java)
            if (payment != null) {
                intent.data = Uri.parse(payment.toString())
            }
            intent.putExtra(Token::class.java.name, token)
            context.startActivity(intent)
        }
    }
}
