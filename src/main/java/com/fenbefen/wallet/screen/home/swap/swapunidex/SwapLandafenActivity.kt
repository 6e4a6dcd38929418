/*
 * Runs a token swap screen for one market, from quote to signing or sending. initViews reads the
 * Market from the intent, binds the views and starts viewModel.fetchBalances; each marketLiveData
 * emission refreshes the tokens, balances and address watcher. Typing in the sell or buy field
 * posts a request to viewModel.placeOrder, and applyQuote fills the other field, stores the quoted
 * amounts and starts a countdown whose end asks for a new quote. On swap, contract markets request
 * a quote through requestQuote, whose transaction JSON on dataLiveData is confirmed, signed and
 * broadcast; other markets open SendTokenActivity to pay the quote's admin address. The handlers
 * share isFrom, the quoted amounts and market.lastPrice.
 */
package com.fenbefen.wallet.screen.home.swap.swapunidex

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.midas.api.MidasApi
import app.midas.api.subscribeIoMainResult
import chain.tron.mcash.MCashChainService as ChainService
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.xw.repo.BubbleSeekBar
import app.config.AppFlags
import app.config.Exchange
import app.approve.AlertDialogFragment
import app.approve.ConfirmCallback
import app.approve.DialogType
import app.approve.SignConfirmDialog
import livedata.AppEventHub
import app.extensions.addFocusAwareChangeListener
import app.extensions.div
import app.extensions.formatWithUnit
import app.extensions.gone
import app.extensions.loadImageInto
import app.extensions.showError
import app.extensions.visible
import kotlinx.android.synthetic.main.activity_swap_landafen.*
import midas.math.stripToPlainString
import wallet.model.PaymentRequest
import io.reactivex.disposables.Disposable
import app.landafen.SwapInfo
import app.config.DeviceSecurity
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.settings.observeAddresses
import app.swap.pairs.OrderViewModel as SwapViewModel
import app.wallet.NetworkWallet
import app.wallet.McashWallet as WalletRepository
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.concurrent.TimeUnit

class SwapLandafenActivity : BackButtonActivity() {
    /**
     * Assigned from the intent in initViews and replaced by each marketLiveData emission; the swap
     * button exchanges its two tokens in place.
     */
    private lateinit var market: Market
    /**
     * tokenFrom and tokenTo are copied from market by updateTokenHeader and stay null until the
     * first marketLiveData emission, while several methods read them with !!.
     */
    private var tokenFrom: Token? = null
    private var tokenTo: Token? = null

    /**
     * Written by onFocusChanged; it picks which field's text goes into the order request and which
     * field applyQuote overwrites.
     */
    private var isFrom: Boolean =
        false // true while the sell input, not the buy input, drives the quote

    /**
     * Assigned in updateBalances and used by submitSwap as the token passed to the send screen.
     */
    private lateinit var tokenTranfer: Token
    /**
     * Countdown for the current quote; finishing it calls scheduleQuoteRequest, so an expired
     * quote is requested again.
     */
    private var timer: CountDownTimer? = null
    /**
     * scheduleQuoteRequest removes every pending post before adding its own, so only the last
     * request made in one pass runs.
     */
    private val handler = Handler()
    /**
     * Holds the adminAddress of the last quote, used by submitSwap as the payment target.
     */
    private var receiverAddress: String = ""
    /**
     * amountTransfer and amountReceiver are the last quote's amounts in token units; submitSwap
     * compares them with the field texts.
     */
    private var amountTransfer = BigDecimal.ZERO
    private var amountReceiver = BigDecimal.ZERO
    /**
     * sellAmount and buyAmount keep the last quote's raw integer strings and are passed unchanged
     * to requestQuote.
     */
    private var sellAmount = "0"
    private var buyAmount = "0"

    /**
     * resolveReceiver swaps a typed address for its resolved value when one is stored here.
     */
    private val fioAddresses = HashMap<String, String>() // address::fioResolved

    val viewModel by lazy {
        ViewModelProvider(this)[SwapViewModel::class.java]
    }

    companion object Launcher {
        /**
         * The Market goes in as a parcelable extra keyed by its class name, the same key initViews
         * reads back.
         */
        fun start(context: Context, market: Market) {
            val intent = Intent(context, SwapLandafenActivity::class.java)
            intent.putExtra(Market::class.java.name, market)
            context.startActivity(intent)
        }
    }

    /**
     * Both layouts are bound through the same synthetic view accessors, so they need the same view
     * ids.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_swap_landafen_pro else R.layout.activity_swap_landafen
    }

    override fun initViews() {
        // A missing Market stops the screen, with the intent extras or data string as the
        // exception message.
        val intentData = intent.getParcelableExtra<Market>(Market::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)

        market = intentData

        // bindMarketViews runs first because it reads the intent's market;
        // setupSeekBarAndObservers then flips lastPrice for contract markets before initObservers
        // starts fetching balances.
        bindMarketViews()
        setupSeekBarAndObservers()
        initObservers()

        acivPaste.setOnClickListener { pasteFromClipboard() }
        // Request code 111 is the one onActivityResult checks for the scanned address.
        aciScanQr.setOnClickListener { ScanQrCodeActivity.startScanForResult(this, 111) }

        ivTimer.setOnClickListener {
            timer?.start()
        }

        btnSwap.setOnClickListener { submitSwap() }
        btnMax.setOnClickListener { fillMaxBalance() }
        // Stays disabled until applyQuote has a quote whose timer can be restarted.
        ivTimer.setEnabled(false)
        // The account LiveData observed in setupSeekBarAndObservers reacts to this by fetching
        // balances again.
        WalletRepository.fetchAccount()
    }

    /**
     * Fills names, symbols, logos and the tokenFrom balance, and sets the receiving address to the
     * user's own wallet on tokenTo's chain; called again after the tokens are swapped.
     */
    private fun bindMarketViews() {
        // populate header/name + logos
        tvMarketName.text = market.tokenFrom?.name
        tvSubDescription.text = market.tokenTo?.name
        sym.text = market.tokenTo?.symbol
        tvSymbol_s.text = market.tokenFrom?.symbol

        // recipient address default
        tvValue.setText(NetworkWallet.walletFor(market.tokenTo!!.chain).address)

        balanceFrom.text = market.tokenFrom?.balanceBase?.formatWithUnit()

        // update texts and reset amounts
        div_lquidity_title.text =
            getString(R.string.receiving_address, market.tokenTo!!.symbol)
        amount_transfer.text = "0"
        amount_receiver.text = "0"

        imvTokenFrom.loadImageInto(market.tokenFrom?.logo, R.drawable.ic_coindefault)
        imvTokenTo.loadImageInto(market.tokenTo?.logo, R.drawable.ic_coindefault)

    }

    /**
     * Runs after each market emission and after a direction swap so the cached tokens follow
     * market.
     */
    private fun updateTokenHeader() {
        tokenFrom = market.tokenFrom
        tokenTo = market.tokenTo

        // populate token header
        tokenHeader.setTokenData(tokenFrom!!)

        updateBalances()
    }

    /**
     * Balance labels are written only when a wallet address exists on that token's chain; the
     * method ends by re-subscribing the address watcher for tokenTo's chain.
     */
    private fun updateBalances() {
        if (tokenFrom == null || tokenTo == null) return
        val addrFrom =
            NetworkWallet.walletFor(market.tokenFrom!!.chain).address
        val addrTo =
            NetworkWallet.walletFor(market.tokenTo!!.chain).address
        imvTokenFrom.loadImageInto(tokenFrom?.logo, R.drawable.ic_coindefault)
        imvTokenTo.loadImageInto(tokenTo?.logo, R.drawable.ic_coindefault)
        if (market.tokenFrom != null && addrFrom.isNotEmpty()) {
            amount_transfer.text = tokenFrom!!.balanceBase.formatWithUnit()
            balanceFrom.text = tokenFrom!!.balanceBase.formatWithUnit()
        }
        if (market.tokenTo != null && addrTo.isNotEmpty()) {
            amount_receiver.text = tokenTo!!.balanceBase.formatWithUnit()
        }

        // set token transfer
        tokenTranfer = tokenFrom ?: Token()
        updateFee(tokenTo!!.chain)
    }

    /**
     * Also disposes the view model's pending subscription, stops the countdown and disables the
     * restart icon, so a cleared field leaves no live quote.
     */
    private fun resetInputs() {
        etFrom.text?.clear()
        edtTo.text?.clear()
        tvFee.text = "0"
        tvPriceReceived.text = "0"

        viewModel.disposable?.dispose()
        timer?.cancel()
        updateTimerText(0)
        ivTimer.setEnabled(false)
    }

    /**
     * Shows lastPrice at four decimals and the seek-bar-adjusted amount, e.g. lastPrice 2 at 97%
     * shows 1.94 with the tokenTo symbol.
     */
    private fun updateDescription() {
        val descriptionText = getString(R.string.swap_landafen_description)
        tvDescription.text = String.format(descriptionText, " ${
            lastPrice.formatWithUnit(
                symbol = market.tokenTo!!.symbol,
                decimals = 4,
            )
        }")

        tvCoinPrice.text = computeAmount().formatWithUnit(
            symbol = "${market.tokenTo!!.symbol} (${bubSeekBar.progress}%)",
            decimals = 4,
        )
    }

    private fun updateTimerText(ms: Long) {
        val clock = formatTime(ms)
        tvTime.text = clock
    }

    /**
     * Signs with the private key of the tokenFrom chain wallet through the chain key service. The
     * work runs on the IO scheduler and the result arrives on the main thread. Failures open an
     * error dialog. Success shows a dialog whose dismissal refreshes balances, records an outgoing
     * transaction and logs the exchange with status "finished".
     */
    private fun signAndBroadcastRawTx(txJson: String) {
        val walletAccount = NetworkWallet.walletFor(tokenFrom!!.chain)
        val privateKey = walletAccount.privateKey
        showLoading()
        subscribeIoMainResult(safeLaunch {
            (WalletRepository.keyService as ChainService).signAndBroadcastRawTx(privateKey, txJson)
        }) { result ->
            dismissLoading()
            result.exceptionOrNull()?.let {
                it.showError(supportFragmentManager, null)
            }
            result.onSuccess { response ->
                AlertDialogFragment.Builder(supportFragmentManager)
                    .setType(DialogType.SUCCESS)
                    .setTitle(getString(R.string.txt_success))
                    .setMessage(getString(R.string.txt_transaction_successful))
                    .setOnDismissListener {
                        AppEventHub.balanceChanged.postValue(true)
                        WalletRepository.fetchAccount()
                        viewModel.fetchBalances(market)
                    }
                    .build()

                Transaction.createOutgoing(
                    response.txHash,
                    tokenFrom!!,
                    amountTransfer,
                    NetworkWallet.walletFor(tokenFrom!!.chain).address
                )

                val transferLog = Exchange.Landafen.createLogData(
                    response.txHash,
                    "Swap",
                    amountTransfer.stripToPlainString(),
                    amountReceiver.stripToPlainString(),
                    "${market.tokenFrom!!.symbol}-${market.tokenTo!!.symbol}",
                    lastPrice.stripToPlainString(),
                    "finished"
                )
                MidasApi.logExchange(listOf(transferLog))
            }
        }
    }

    /**
     * Cancelling first keeps a single countdown running, since each quote starts a new one.
     */
    private fun startTimer(ms: Long) {
        timer?.cancel()
        timer = createTimer(ms)
        timer?.start()
    }

    /**
     * Inverts lastPrice for the other direction, e.g. 4 becomes 0.25, and puts the seek bar back
     * at 97%.
     */
    private fun resetToDefaultProgress() {
        lastPrice = BigDecimal.ONE.div(lastPrice)
        bubSeekBar.setProgress(97F)
        updateDescription()
    }

    /**
     * Seconds are the remainder after whole minutes: 125000 ms gives 2 minutes and 125 - 120 = 5
     * seconds, shown as "02m: 05s".
     */
    private fun formatTime(millis: Long): String =
        String.format(
            "%02dm: %02ds",
            TimeUnit.MILLISECONDS.toMinutes(millis),
            TimeUnit.MILLISECONDS.toSeconds(millis) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        )

    /**
     * The 1 ms interval makes onTick run as often as the main looper allows, keeping the clock
     * current.
     */
    private fun createTimer(durationMs: Long): CountDownTimer =
        object : CountDownTimer(durationMs, 1) {
            override fun onTick(millisUntilFinished: Long) {
                updateTimerText(millisUntilFinished)
            }

            override fun onFinish() {
                scheduleQuoteRequest()
            }
        }

    // watches the receiving address field for FIO names and remembers their resolved addresses
    private fun updateFee(chain: String) {
        // Clearing before adding leaves only this call's subscription and the one kept in
        // tvValue's tag in the collection, so repeated calls after a swap don't pile up watchers.
        iv_fio_address.gone()
        val disposable = tvValue.observeAddresses(chain, iv_fio_address).subscribe {
            fioAddresses[it.first] = it.second
        }
        disposables.clear()
        disposables.add(disposable)
        (tvValue.tag as? Disposable)?.let { disposables.add(it) }
    }

    /**
     * The price is received over sent, e.g. 25 received for 10 sent gives 2.5.
     */
    private fun updateAmounts() {
        market.lastPrice = amountReceiver.div(amountTransfer).stripTrailingZeros()
        updateDescription()
    }

    /**
     * A field asks for a quote only while focused, so when applyQuote writes into the other,
     * unfocused field, no new request starts. Emptying either field resets everything.
     */
    private fun setupAmountInputs() {
        etFrom.addFocusAwareChangeListener(true) {
            if (it.text.isNotEmpty() && etFrom.isFocused) scheduleQuoteRequest()
            else if (it.text.isEmpty()) resetInputs()
        }

        edtTo.addFocusAwareChangeListener(true) {
            if (it.text.isNotEmpty() && edtTo.isFocused) scheduleQuoteRequest()
            else if (it.text.isEmpty()) resetInputs()
        }

        // Only etFrom reports focus: gaining it makes the sell side drive the quote and losing it
        // hands control to the buy side.
        etFrom.setOnFocusChangeListener { _, focus -> onFocusChanged(focus) }
    }

    private fun onFocusChanged(focus: Boolean) {
        // Focus moving into the address field keeps the previous direction, so editing the
        // receiver doesn't flip which amount is sent.
        if (!tvValue.isFocused) this.isFrom = focus
    }


    /**
     * Sends a triple of the direction, the sell side and the buy side, each with amount, symbol
     * and address. Only the driving side carries the amount converted with its own token's
     * convertToWei; the other side is "0". The sell address is the user's own wallet and the buy
     * address comes from resolveReceiver. The post cancels the countdown and shows 00m: 00s until
     * a quote arrives.
     */
    private fun scheduleQuoteRequest() {
        val textValue =
            if (isFrom) etFrom.text?.toString()  // Sell amount
            else edtTo.text?.toString() // Buy amount


        val fromToken = market.tokenFrom!!
        val toToken = market.tokenTo!!

        // Prompt wallet creation if missing
        if (NetworkWallet.walletFor(fromToken.chain).address.isEmpty()) {
            NetworkWallet.walletFor(fromToken.chain).showCreateWallet(supportFragmentManager)
            return
        }

        // Determine active amount (sell or buy)
        val amount = (if (isFrom) fromToken else toToken)
            .convertToWei(textValue ?: "0").toPlainString() ?: "0"

        // Build request object
        val request = Triple(
            isFrom,
            Triple(
                if (isFrom) amount else "0",  // Sell amount
                fromToken.symbol,
                NetworkWallet.walletFor(fromToken.chain).address
            ),
            Triple(
                if (!isFrom) amount else "0",  // Buy amount
                toToken.symbol,
                resolveReceiver()
            )
        )
        handler.removeCallbacksAndMessages(null)
        handler.post {
            viewModel.placeOrder(request)
            timer?.cancel()
            updateTimerText(0)
        }
    }

    /**
     * Falls back to the typed text when no resolution is stored or the stored value is empty.
     */
    private fun resolveReceiver(): String {
        val addr = tvValue.text.toString()
        return fioAddresses[addr]?.takeIf { it.isNotEmpty() } ?: addr
    }

    /**
     * Reads and writes market.lastPrice, so replacing market also replaces the price.
     */
    private var lastPrice: BigDecimal
        get() = market.lastPrice
        set(value) {
            market.lastPrice = value
        }

    /**
     * Progress is treated as a percentage: 97 becomes 0.97, so lastPrice 2 yields 1.94.
     */
    fun computeAmount(): BigDecimal {
        return lastPrice.multiply(bubSeekBar.progress.toBigDecimal().scaleByPowerOfTen(-2))
    }

    /**
     * Used for contract markets; sends the raw amounts of the last quote plus the seek bar
     * percentage, and the answer comes back on dataLiveData.
     */
    private fun fetchQuoteForProgress() {
        val progress = bubSeekBar.progress
        val tokenFromSymbol = tokenFrom!!.symbol
        val tokenToSymbol = tokenTo!!.symbol
        viewModel.requestQuote(
            tokenFromSymbol,
            tokenToSymbol,
            NetworkWallet.walletFor(tokenFrom!!.chain).address,
            sellAmount,
            buyAmount,
            progress,
        )
    }

    //contract
    private var isContract = false
    /**
     * Contract markets hide refresh, fee and balance rows, show the rate row and invert the price.
     * The seek bar listener only updates the price label.
     */
    private fun setupSeekBarAndObservers() {
        if (market.type == "CONTRACT") {
            isContract = true
            ll_refresh_estimate.gone()
            ll_fee.gone()
            line_balance.gone()
            ll_rate.visible()
            resetToDefaultProgress()
        }

        bubSeekBar.apply {
            setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListenerAdapter() {
                override fun onProgressChanged(
                    bubbleSeekBar: BubbleSeekBar?,
                    progress: Int,
                    progressFloat: Float,
                    fromUser: Boolean
                ) {
                    val price = computeAmount()
                    tvCoinPrice.text = price.formatWithUnit(
                        symbol = "${market.tokenTo!!.symbol} (${progress}%)",
                        decimals = 4,
                    )
                }
            })
        }
        // Each transaction JSON opens a confirm dialog; confirming signs and broadcasts exactly
        // that JSON.
        viewModel.dataLiveData.observe(this) { json ->
            val sellAmt = "${etFrom.text.toString()} ${tokenFrom!!.symbol}"
            val buyAmt = "${edtTo.text.toString()} ${tokenTo!!.symbol}"
            val fee = tvFee.text.toString()

            SignConfirmDialog.Builder(supportFragmentManager)
                .setIcon(R.drawable.ic_swap_1)
                .setTitle(getString(R.string.swap_time))
                .setAmount(String.format("%s -> %s", sellAmt, buyAmt), title = R.string.txt_swap)
                .setFee(
                    fee.takeIf {
                        (it.split(" ").first().toDoubleOrNull() ?: 0.0) > 0
                    } ?: "")
                .setCallback(object : ConfirmCallback {
                    override fun onConfirm() = signAndBroadcastRawTx(json)
                    override fun onDismiss() {}
                })
                .build()
        }

        WalletRepository.account.observe(this) {
            viewModel.fetchBalances(market)
        }

        viewModel.errorLiveData.observe(this) { err -> err.showError(supportFragmentManager) }

    }

    private fun pasteFromClipboard() {
        ClipboardHelper.readClipboard()?.let {
            tvValue.setText(it)
        }
    }

    /**
     * Acts only when both field texts equal the quoted amounts' plain strings, e.g. a typed "1.50"
     * against a stored 1.5 does nothing. Otherwise contract markets re-quote, and the rest pay
     * amountTransfer to the quote's admin address if viewModel.isTokenOnChain accepts the receiver
     * and tokenTo.
     */
    private fun submitSwap() {
        if (amountTransfer.toPlainString() == etFrom.text.toString() &&
            amountReceiver.toPlainString() == edtTo.text.toString()
        ) {
            if (isContract) {
                fetchQuoteForProgress()
                return
            }
            if (viewModel.isTokenOnChain(resolveReceiver(), tokenTo!!)) {
                val info = PaymentRequest(tokenTranfer, receiverAddress)
                info.amount = amountTransfer
                SendTokenActivity.start(this, tokenTranfer, info)
            } else {
                ToastHelper.showStringResource(R.string.msg_error_address_empty)
            }
        }
    }

    private fun fillMaxBalance() {
        val maxAmt = tokenFrom?.balanceBase ?: return
        // Focusing before setText makes the change listener see a focused etFrom and request a
        // quote, and the focus change sets isFrom to true.
        etFrom.requestFocus()
        etFrom.setText(maxAmt.toPlainString())

    }

    private fun initObservers() {
        setupAmountInputs()
        showLoading()
        viewModel.fetchBalances(market)

        // Every emission replaces the market object and its price before the header and balances
        // are refreshed.
        viewModel.marketLiveData.observe(this) {
            dismissLoading()
            market = it
            updateTokenHeader()
        }
        viewModel.orderLiveData.observe(this) { quote -> applyQuote(quote) }
        viewModel.messageLiveData.observe(this) { showAddressError(it) }

        // swaps sell and buy tokens, or asks to create the receiving wallet first
        imvSwap.setOnClickListener {
            if (NetworkWallet.walletFor(market.tokenTo!!.chain).address.isEmpty()) {
                NetworkWallet.walletFor(market.tokenTo!!.chain).showCreateWallet(supportFragmentManager)
            } else {
                // The tokens are exchanged on the market object itself, then views, inputs, price
                // direction and the address watcher are rebuilt for the new pair.
                val previousTokenTo = market.tokenTo
                market.tokenTo = market.tokenFrom
                market.tokenFrom = previousTokenTo
                bindMarketViews()
                updateTokenHeader()
                resetInputs()
                resetToDefaultProgress()
                updateFee(tokenTo!!.chain)
            }
        }
        loadAd(adView)
    }

    /**
     * Quote numbers are integer strings in smallest units scaled by the token's decimals, e.g.
     * "1500000" with 6 decimals gives 1.5. The fee and received amount both use tokenTo's
     * decimals. Only the field opposite the driving side is overwritten. The countdown runs for
     * timeRefresh milliseconds, and the price is then recomputed from the two amounts.
     */
    private fun applyQuote(quote: SwapInfo?) {
        quote?.let {
            tvFee.text = market.tokenTo?.let { token ->
                BigDecimal(
                    BigInteger(it.fee),
                    token.decimals,
                    MathContext.UNLIMITED
                ).formatWithUnit(symbol = token.symbol)
            }
            tvPriceReceived.text = market.tokenTo?.let { token ->
                BigDecimal(
                    BigInteger(it.received),
                    token.decimals,
                    MathContext.UNLIMITED
                ).formatWithUnit(symbol = token.symbol)
            }
            if (it.isFrom) {
                edtTo.setText(market.tokenTo?.let { token ->
                    BigDecimal(BigInteger(it.quoteAmount), token.decimals, MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
                })
                sellAmount = it.baseAmount
                buyAmount = it.quoteAmount
            } else {
                etFrom.setText(market.tokenFrom?.let { token ->
                    BigDecimal(BigInteger(it.baseAmount), token.decimals, MathContext.UNLIMITED).stripTrailingZeros().toPlainString()
                })
                buyAmount = it.quoteAmount
                sellAmount = it.baseAmount
            }
            amountTransfer = BigDecimal(
                BigInteger(it.baseAmount),
                market.tokenFrom!!.decimals,
                MathContext.UNLIMITED
            ).stripTrailingZeros()
            amountReceiver = BigDecimal(
                BigInteger(it.quoteAmount),
                market.tokenTo!!.decimals,
                MathContext.UNLIMITED
            ).stripTrailingZeros()
            receiverAddress = it.adminAddress
            errorView.visibility = View.INVISIBLE
            startTimer(it.timeRefresh)
            ivTimer.setEnabled(true)
            updateAmounts()
        }
    }

    /**
     * A null message is ignored; otherwise the quote details are blanked and the countdown
     * stopped, so no expired quote is requested again.
     */
    private fun showAddressError(message: String?) {
        message?.let {
            errorView.visibility = View.VISIBLE
            errorView.text = message
            tvFee.text = ""
            tvPriceReceived.text = ""
            timer?.cancel()
            updateTimerText(0)
            ivTimer.setEnabled(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == 111 && data != null) {
            // A non-blank scanned string replaces the receiving address, which the address watcher
            // then checks for resolution.
            data.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString())?.takeIf { it.isNotBlank() }?.let { tvValue.setText(it) }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Cancelling stops onFinish from requesting a quote after the screen is gone.
        timer?.cancel()
        super.onDestroy()
    }


}
