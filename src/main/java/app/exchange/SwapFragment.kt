/*
 * Shows a token swap screen that quotes, approves and sends swaps through the configured market
 * maker. Typing in either amount field, picking a token or flipping the pair calls refreshRoute,
 * which requests a debounced quote and stores it in route. Setting route redraws the rate,
 * amounts, fee, path and button, and restarts a 15 second timer that quotes again. The button
 * sends an approve transaction while the quoted input exceeds the loaded allowance, and otherwise
 * builds the swap, confirms it in a dialog and sends it. The countdownTimer is shared by quote
 * refreshing and approval polling, so starting or cancelling one stops the other.
 */
package app.exchange

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import midas.service.amm.AutoMarketMaker
import midas.service.amm.SwapRoute
import app.approve.ApproveDialog
import app.approve.DialogType
import app.approve.SignConfirmDialog
import app.approve.ConfirmCallback as SignDialogCallback
import app.chain4.FeeData
import app.design.ButtonBackground
import app.extensions.asBigInteger
import app.extensions.asDecimal
import app.extensions.debounce as debounceWith
import app.extensions.debouncedTextChanges
import app.extensions.formatWithUnit
import app.extensions.getFragmentThemeColor
import app.extensions.loadImageInto as loadImage
import app.extensions.rxSingle
import app.extensions.selectIf
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toWalletToken
import app.math.defaultGasPrice
import kotlin.div
import midas.math.getDecimalOne
import midas.math.getZero
import midas.math.parseDecimal
import midas.math.movePointByPowerOfTen as shiftPoint
import kotlin.times
import midas.math.parseBigInteger as toBigIntegerValue
import midas.math.fromBigInteger as toDecimal
import midas.math.fromDouble
import midas.math.toHexString
import midas.math.stripToPlainString as toPlainText
import app.config.Exchange
import app.swap.search.SwapSettingDialog as SwapSettingsDialog
import app.swap.search.TokenSearchDialog
import util.data.delay as runAfter
import app.settings.setSnackbarOnClick as setTooltip
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.screen.transactiondetail.TransactionDetailActivity
import kotlinx.android.synthetic.main.fragment_swap.*
import livedata.AppEventHub
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.chain.eth.data.AbiParameter
import java.math.BigDecimal
import java.math.BigInteger

class SwapFragment : BaseRxDialogFragment() {

    /**
     * Every assignment, including null, runs onRouteChanged, so the UI always reflects the latest
     * quote or its absence.
     */
    var route: SwapRoute? = null
        set(value) {
            field = value
            onRouteChanged()
        }

    /**
     * Holds either the quote refresh timer or the approval status poller, never both, since each
     * start cancels the previous one first.
     */
    var countDownTimer: CountDownTimer? = null
        private set

    val exchange: Exchange by lazy {
        // newInstance stores the enum ordinal under the class name; a missing argument reads as
        // -1, becomes null and makes the !! below throw.
        val index = requireArguments().getInt(Exchange::class.java.name, -1).takeIf { it != -1 }
        index?.let { Exchange.values()[it] }!!
    }

    /**
     * Starts from the default gas price and is replaced by loadFee during loadData.
     */
    var feeData = FeeData(defaultGasPrice())

    /**
     * Stays zero until loadData copies feeData.standard into it, and only if it is still zero
     * then.
     */
    var gasPrice: BigInteger = getZero()

    /**
     * True when the user typed the input amount and the output is calculated; false for the
     * reverse.
     */
    var isExactIn = true
        set(value) {
            field = value
            // Moves the "(estimate)" suffix to the label of the field that is calculated
            val estimate = " (" + getString(R.string.estimate).removeSuffix(" %s") + ")"
            tvLabelFrom.text = tvLabelFrom.text.removeSuffix(estimate)
            tvLabelTo.text = tvLabelTo.text.removeSuffix(estimate)
            // The existing comment implies selectIf returns its second argument when the flag is
            // true, so exact-in marks the To label.
            val label = selectIf(field, tvLabelTo, tvLabelFrom)
            label.text = "${label.text}$estimate"
        }

    var tokenFrom = Token()
        set(value) {
            // The view is filled before the field is set, but its balance callback runs later and
            // compares against the already updated field.
            inflateToken(value, imgTokenFrom, tvTokenFrom)
            field = value
            // Must follow the field assignment because loadAllowance reads tokenFrom.
            loadAllowance()
        }

    var tokenTo = Token()
        set(value) {
            inflateToken(value, imgTokenTo, tvTokenTo)
            field = value
        }

    /**
     * Raw allowance the router may spend from tokenFrom, compared with route.amountIn by
     * needsApproval.
     */
    private var allowance: BigInteger = getZero()

    /**
     * When true the rate is shown as one tokenFrom in tokenTo; when false it is inverted.
     */
    var isReversed = true

    /**
     * Wrapped by the debounce helper so bursts of input end in a single quote request.
     */
    private val requestQuote: (BigInteger) -> Unit = debounceWith { amount: BigInteger ->
        if (needsApproval()) {
            loadAllowance()
        }
        subscribeResult(rxSingle { sdk.getRoute(amount, isExactIn, tokenFrom, tokenTo) }) { result ->
            result.exceptionOrNull()?.let { error ->
                if (error.message?.contains("Insufficient") == true) {
                    // An insufficient-liquidity style error is shown on the button instead of a
                    // dialog; route then becomes null, and the null branch of onRouteChanged
                    // leaves the button text untouched.
                    btnSwap.text = error.message
                } else {
                    error.showError(parentFragmentManager)
                }
            }
            // A failed result stores null, which clears the quote details.
            route = result.getOrNull()
        }
    }

    val sdk: AutoMarketMaker
        get() = exchange.networkConfig!!

    val wallet: NetworkWallet
        get() = NetworkWallet.walletFor(sdk.channelNetwork.name)

    val channel: BaseEthChannel
        get() = sdk.channel

    var slippage: Double
        get() = sdk.slippage
        set(value) {
            // The slippage lives in the market maker itself, so changing it here also changes the
            // limits used when routing.
            sdk.slippage = value
            renderAmounts()
        }

    val amountIn: BigInteger
        get() = try {
            // Converts the typed decimal to raw units, e.g. "1.5" with 18 decimals becomes
            // 1500000000000000000; unparsable text yields zero.
            edtFrom.text.toString().parseDecimal().shiftPoint(tokenFrom.decimals).toBigInteger()
        } catch (e: Throwable) {
            getZero()
        }

    val amountOut: BigInteger
        get() = try {
            edtTo.text.toString().parseDecimal().shiftPoint(tokenTo.decimals).toBigInteger()
        } catch (e: Throwable) {
            getZero()
        }

    override fun getLayoutId(): Int
        = R.layout.fragment_swap

    private fun onRouteChanged() {
        // Any route change, including one that arrives while approval polling runs, stops the
        // shared timer.
        countDownTimer?.cancel()
        progressCountdown.progress = 0
        // Both fields are re-enabled here; renderAmounts then disables only the calculated one
        // before writing into it.
        edtFrom.isEnabled = true
        edtTo.isEnabled = true
        val route = route
        if (route == null) {
            tvRate.text = ""
            tvMinReceived.text = ""
            tvPriceImpact.text = ""
            tvFee.text = ""
            tvRoute.text = ""
            return
        }
        // Refreshes the quote every 15 seconds
        countDownTimer = object : CountDownTimer(15000L, 1000L) {
            override fun onFinish() {
                progressCountdown.progress = 0
                refreshRoute()
            }

            override fun onTick(millisUntilFinished: Long) {
                progressCountdown.progress = progressCountdown.progress + 1
            }
        }.start()
        updateRate()
        renderAmounts()
        updateActionButton()
        // The liquidity fee is raw tokenFrom units moved back by its decimals, e.g.
        // 3000000000000000 with 18 decimals is 0.003.
        val fee = route.liquidityFee.toDecimal().shiftPoint(-tokenFrom.decimals)
        tvFee.text = fee.formatWithUnit(symbol = tokenFrom.symbol, maxDecimals = 8)
        tvRoute.text = route.path.map { it.symbol }.joinToString(" \u2192 ")
        // route.slippage is a fraction, so 0.0234 renders as "2.34%"; anything below 0.0001 (under
        // 0.01%) shows "< 0.01%".
        val impactPercent = route.slippage * 100
        tvPriceImpact.text = String.format("%.2f%%", impactPercent)
        if (impactPercent < 0.01) {
            tvPriceImpact.text = "< 0.01%"
        }
        // Below 1% impact is painted with the increase gradient, 1% up to 5% in plain text colour,
        // and 5% or more with the decrease gradient.
        if (route.slippage < 0.01) {
            tvPriceImpact.setGradientColors(
                getFragmentThemeColor(R.attr.color_increase),
                getFragmentThemeColor(R.attr.color_increase_light)
            )
        } else if (route.slippage < 0.05) {
            tvPriceImpact.setTextColor(getFragmentThemeColor(R.attr.primary_text_color))
        } else {
            tvPriceImpact.setGradientColors(
                getFragmentThemeColor(R.attr.color_decrease),
                getFragmentThemeColor(R.attr.color_decrease_light)
            )
        }
    }

    private fun renderAmounts() {
        val route = route ?: return
        if (isExactIn) {
            tvMinReceivedLabel.text = getString(R.string.txt_min_received)
            val amountOut = route.amountOut.toDecimal().shiftPoint(-tokenTo.decimals)
            // Minimum received is the quoted output reduced by the slippage fraction, e.g. 100
            // tokens with slippage 0.005 gives 99.5.
            tvMinReceived.text = (amountOut * fromDouble(1 - slippage)).asDecimal()
                .formatWithUnit(symbol = tokenTo.symbol, maxDecimals = 8)
            edtTo.isEnabled = false
            // The calculated field is disabled before setText so the text change listener ignores
            // this write; e.g. 0.123456789012 is cut down to 0.12345678.
            edtTo.setText(amountOut.setScale(minOf(amountOut.scale(), 8), BigDecimal.ROUND_DOWN).toPlainText())
        } else {
            tvMinReceivedLabel.text = getString(R.string.txt_max_sold)
            val amountIn = route.amountIn.toDecimal().shiftPoint(-tokenFrom.decimals)
            // In exact-out mode the limit is the maximum sold, the quoted input raised by the
            // slippage fraction, e.g. 10 with 0.01 gives 10.1.
            tvMinReceived.text = (amountIn * fromDouble(1 + slippage)).asDecimal()
                .formatWithUnit(symbol = tokenFrom.symbol, maxDecimals = 8)
            edtFrom.isEnabled = false
            edtFrom.setText(amountIn.setScale(minOf(amountIn.scale(), 8), BigDecimal.ROUND_DOWN).toPlainText())
        }
    }

    private fun inflateToken(token: Token, view: ImageView, tokenText: TextView) {
        view.loadImage(token.logo)
        tokenText.text = token.symbol
        // The fetched balance is written into the Token object itself, which later drives the max
        // button and the balance check in updateActionButton.
        subscribeResult(rxSingle { sdk.getTokenBalance(wallet.address, token) }) { result ->
            token.balance = result.getOrNull()?.balance ?: getZero()
            if (token == tokenFrom) {
                tvBalanceFrom.text = token.amount.formatWithUnit(symbol = token.symbol)
                // The max shortcut only appears when there is a positive tokenFrom balance to fill
                // in.
                tvMaxFrom.visibility = if (token.balance > getZero()) View.VISIBLE else View.GONE
            } else {
                tvBalanceTo.text = token.amount.formatWithUnit(symbol = token.symbol)
            }
        }
    }

    private fun loadBalance() {
        subscribeResult(rxSingle { sdk.loadBalance(wallet.address) }) {
            // Re-assigning refreshes the displayed balance and the allowance
            tokenFrom = tokenFrom
        }
    }

    private fun setAllowance(allowance: BigInteger, token: Token) {
        // Drops replies for a token that is no longer selected, so a slow lookup cannot overwrite
        // the current allowance.
        if (token != tokenFrom) return
        this.allowance = allowance
        updateActionButton()
    }

    private fun updateActionButton() {
        // The field the user types into decides emptiness: edtFrom in exact-in mode, edtTo
        // otherwise.
        val isEmptyInput = selectIf(isExactIn, amountIn, amountOut) == getZero()
        if (isEmptyInput) {
            btnSwap.text = getString(R.string.enter_your_amount)
            btnSwap.background = ButtonBackground.disabled()
            // Clears a leftover calculated amount in the opposite field when the typed one is
            // empty.
            if (amountIn > getZero()) edtFrom.text.clear()
            if (amountOut > getZero()) edtTo.text.clear()
        }
        // Without a quote the button keeps the empty-input state set above.
        val route = route ?: return
        btnSwap.text = route.label
        // Quotes with 5% or more price impact get the warning style.
        btnSwap.background = selectIf(route.slippage >= 0.05, ButtonBackground.warning(), ButtonBackground.primary())
        btnSwap.isEnabled = route.amountIn <= tokenFrom.balance
        // Later checks override earlier ones, so insufficient balance wins over approval, which
        // wins over the route label.
        if (needsApproval()) {
            btnSwap.text = "Approve ${tokenFrom.symbol}"
            btnSwap.background = ButtonBackground.primary()
        }
        if (route.amountIn > tokenFrom.balance) {
            btnSwap.text = getString(R.string.txt_insufficient_balance)
            btnSwap.background = ButtonBackground.disabled()
        }
    }

    private fun showTokenSelector(fromInput: Boolean) {
        TokenSearchDialog.show(childFragmentManager) { token ->
            if (fromInput) {
                // Choosing the token already on the other side flips the pair instead of holding
                // the same token twice.
                if (token == tokenTo) {
                    swapInputs()
                } else {
                    tokenFrom = token
                }
            } else if (token == tokenFrom) {
                swapInputs()
            } else {
                tokenTo = token
            }
            // Requotes after any selection, since the old route refers to the previous pair.
            refreshRoute()
        }
    }

    private fun approveToken() {
        // Encodes an approve call granting the router the maximum allowance, so later swaps of
        // this token need no new approval.
        val calldata = channel.encodeAbi(
            "approve",
            listOf(
                AbiParameter.address().copy(value = sdk.routerAddress),
                AbiParameter.uint256().copy(value = sdk.maxAllowance.toHexString())
            )
        )
        subscribeResult(rxSingle {
            showLoading()
            val gasLimit = channel.estimateGasFor(wallet.address, tokenFrom.tokenId, calldata)
            // Adds 5% headroom to the estimate, e.g. 50000 becomes 52500.
            gasLimit * 105 / 100
        }) { result ->
            dismissLoading()
            // Falls back to a fixed gas limit when estimation fails, so the approve dialog still
            // opens.
            val gasLimit = result.getOrElse { 800_000L }
            val transaction = EthereumTransaction(
                wallet.address, tokenFrom.tokenId, null, amountIn,
                gasPrice, gasLimit, calldata
            )
            ApproveDialog.Builder(childFragmentManager, wallet)
                .setTransaction(transaction)
                .setToken(tokenFrom)
                .setOnApproveSuccess { txHash ->
                    btnSwap.text = "Wait for Approval"
                    // Polls up to 12 times every 5 seconds; once a status arrives or polling ends,
                    // allowance and quote UI are refreshed a second later.
                    getTransactionStatus(txHash, 12, 5000L) {
                        runAfter(1.0) {
                            loadAllowance()
                            onRouteChanged()
                        }
                    }
                }
                .build()
        }
    }

    private fun swapInputs() {
        isExactIn = !isExactIn
        // Both fields are disabled so the two swapped texts do not trigger new quotes; the caller
        // requotes afterwards.
        edtTo.isEnabled = false
        edtFrom.isEnabled = false
        val fromText = edtFrom.text
        edtFrom.setText(edtTo.text)
        edtTo.setText(fromText)
        val oldTo = tokenTo
        // tokenFrom is assigned last so its setter loads the allowance for the new input token.
        tokenTo = tokenFrom
        tokenFrom = oldTo
    }

    private fun loadAllowance() {
        // Captured before the async call so the reply is matched to the token it was asked for.
        val token = tokenFrom
        // The native token needs no approval
        if (token.tokenId.equals(sdk.nativeToken.tokenId, ignoreCase = true)) {
            setAllowance(sdk.maxAllowance, token)
            return
        }
        subscribeResult(rxSingle {
            val output = channel.readContract(
                token.tokenId,
                "allowance",
                listOf(
                    AbiParameter.address().copy(value = wallet.address),
                    AbiParameter.address().copy(value = sdk.routerAddress)
                )
            )
            // The contract returns a single uint256, decoded and parsed into the allowance;
            // failures count as zero allowance.
            channel.decodeOutput(output, listOf(AbiParameter.uint256())).first().toBigIntegerValue()
        }) { result ->
            setAllowance(result.getOrNull() ?: getZero(), token)
        }
    }

    private fun updateRate() {
        val route = route ?: return
        // Skips the rate while the stored route still describes the opposite direction, e.g. right
        // after the pair is flipped.
        if (tokenFrom.symbol != route.path.first().symbol) return
        val (baseToken, quoteToken) = selectIf(isReversed, tokenFrom to tokenTo, tokenTo to tokenFrom)
        val amountIn = route.amountIn.toDecimal().shiftPoint(-tokenFrom.decimals)
        // Rate is output per unit of input, e.g. 3000 out for 2 in gives 1500; when not reversed
        // it becomes 1/1500.
        var rate = route.amountOut.toDecimal().shiftPoint(-tokenTo.decimals) / amountIn
        if (!isReversed) {
            rate = getDecimalOne() / rate
        }
        tvRate.text = "1 ${baseToken.symbol} = ${rate.formatWithUnit(symbol = quoteToken.symbol, maxDecimals = 8)}"
    }

    override fun onResume() {
        super.onResume()
        // Without a wallet there is no address to quote or sign with, so wallet creation is
        // offered.
        if (wallet.wallet == null) {
            wallet.showCreateWallet(childFragmentManager)
        }
    }

    override fun onContextReady(context: Context) {
        // Formats the shared "available" label with a colon right after the word.
        val available = getString(R.string.available_crypto, ":").replace(" :", ": ")
        tvAvailableFrom.text = available
        tvAvailableTo.text = available
        layoutTokenFrom.setOnClickListener { showTokenSelector(true) }
        layoutTokenTo.setOnClickListener { showTokenSelector(false) }
        tvMaxFrom.setOnClickListener { edtFrom.setText(tokenFrom.amount.toPlainString()) }
        imgSwitch.setOnClickListener {
            swapInputs()
            refreshRoute()
        }
        imgRateDirection.setOnClickListener {
            isReversed = !isReversed
            updateRate()
        }
        btnSwap.setOnClickListener {
            // Ignores taps while a loading state is on screen, preventing duplicate approvals or
            // swaps.
            if (isLoadingShowing()) return@setOnClickListener
            if (needsApproval()) {
                approveToken()
            } else {
                swap()
            }
        }
        imgSettings.setOnClickListener { SwapSettingsDialog().show(childFragmentManager, null) }
        for (edt in listOf(edtFrom, edtTo)) {
            // Each field emits after 500 ms of quiet typing.
            disposables.add(edt.debouncedTextChanges(500L).subscribe {
                // A field disabled while its value is calculated ignores that programmatic change
                if (!edt.isEnabled) {
                    edt.isEnabled = true
                    return@subscribe
                }
                // Typing in a field makes it the exact side, e.g. editing edtTo switches to
                // exact-out.
                isExactIn = edt == edtFrom
                refreshRoute()
            })
        }
        updateActionButton()
        btnMinReceived.setTooltip(getString(R.string.swap_tooltip_amount_slippage))
        btnPriceImpact.setTooltip(getString(R.string.swap_tooltip_price_impact))
        // The fee rate is a fraction shown as a percentage in the tooltip, e.g. 0.003 appears as
        // 0.3%.
        btnFee.setTooltip(getString(R.string.swap_tooltip_liquid_fee, "${sdk.feeRate * 100}%"))
        btnRoute.setTooltip(getString(R.string.swap_tooltip_route), Gravity.TOP)
        // Any balance change event reloads balances for as long as the view lifecycle is alive.
        AppEventHub.balanceChanged.observe(viewLifecycleOwner, Observer<Boolean> { loadBalance() })
        loadData()
    }

    fun needsApproval(): Boolean {
        // No quote means nothing to approve; otherwise approval is needed only when the quoted
        // input exceeds the allowance.
        val amountIn = route?.amountIn ?: return false
        return amountIn > allowance
    }

    fun loadData() {
        showLoading()
        subscribeResult(rxSingle {
            // Runs initialization and the fee lookup in one background call, so tokens are only
            // read after both finish.
            sdk.initialize()
            loadFee()
        }) { result ->
            result.exceptionOrNull()?.showError(childFragmentManager)
            if (result.isSuccess) {
                if (gasPrice == getZero()) {
                    gasPrice = feeData.standard
                }
                val tokens = sdk.allTokens
                // Defaults to the native token, falling back to the first listed token; an empty
                // list would make first() throw.
                tokenFrom = tokens.firstOrNull { it.tokenId.equals(sdk.nativeToken.tokenId, ignoreCase = true) }
                    ?: tokens.first()
                val toTokens = sdk.allTokens
                tokenTo = toTokens.firstOrNull { it.symbol == "USDT" } ?: toTokens.first()
            }
            // Balances are requested even when initialization failed, and the loading indicator is
            // always dismissed.
            loadBalance()
            dismissLoading()
        }
    }

    suspend fun loadFee() {
        feeData = channel.getGasFee()
    }

    fun swap() {
        val route = route ?: return
        // The amounts shown in the confirm dialog are captured from this route before the async
        // build, so a later requote does not change them.
        val fromText = route.amountIn.asBigInteger().toBigDecimal(tokenFrom.decimals)
            .formatWithUnit(symbol = tokenFrom.symbol, maxDecimals = 8)
        val toText = route.amountOut.asBigInteger().toBigDecimal(tokenTo.decimals)
            .formatWithUnit(symbol = tokenTo.symbol, maxDecimals = 8)
        showLoading()
        subscribeResult(rxSingle { sdk.swapRoute(route, wallet.privateKey) }) { result ->
            dismissLoading()
            result.exceptionOrNull()?.let { error ->
                loadAllowance()
                error.showError(parentFragmentManager)
            }
            result.onSuccess { txSwap ->
                txSwap.gasPrice = gasPrice
                // The fee is raw native units shown with 18 decimals, e.g. 2100000000000000
                // becomes 0.0021.
                val fee = txSwap.getFee().asBigInteger().toBigDecimal(18)
                    .formatWithUnit(symbol = sdk.nativeToken.symbol, maxDecimals = 8)
                SignConfirmDialog.Builder(parentFragmentManager)
                    .setIcon(R.drawable.ic_swap_1)
                    .setTitle(getString(R.string.swap_time))
                    .setAmount(fromText, title = R.string.txt_from)
                    .setReceiver(toText)
                    .setFee(fee)
                    .setCallback(object : SignDialogCallback {
                        override fun onConfirm() {
                            // Sending is abandoned without a message when the wallet has no
                            // private key.
                            val privateKey = wallet.privateKey.takeIf { it.isNotEmpty() } ?: return
                            subscribeResult(rxSingle { channel.transfer(privateKey, txSwap).txHash }) { sendResult ->
                                sendResult.exceptionOrNull()?.showError(parentFragmentManager)
                                sendResult.onSuccess { txHash ->
                                    val transaction = Transaction.createOutgoing(
                                        txHash,
                                        tokenFrom.toWalletToken(),
                                        route.amountIn.asBigInteger().toBigDecimal(tokenFrom.decimals),
                                        txSwap.to
                                    )
                                    edtTo.text.clear()
                                    edtFrom.text.clear()
                                    getString(R.string.txt_transaction_successful)
                                        .showMessageDialog(childFragmentManager, DialogType.SUCCESS) {
                                            TransactionDetailActivity.start(requireActivity(), transaction)
                                        }
                                }
                            }
                        }

                        override fun onDismiss() {}
                    })
                    .build()
            }
        }
    }

    override fun onDestroyView() {
        // Stops the shared timer so its callbacks no longer touch views after they are destroyed.
        countDownTimer?.cancel()
        super.onDestroyView()
    }

    fun refreshRoute() {
        // Only a positive amount in the exact-side field is quoted; zero clears the route and
        // resets the button.
        val amount = selectIf(isExactIn, amountIn, amountOut).takeIf { it > getZero() }
        if (amount == null) {
            route = null
            updateActionButton()
            return
        }
        requestQuote(amount)
    }

    // Polls the transaction status every interval until it is known or the attempts run out
    fun getTransactionStatus(txHash: String, times: Int, interval: Long, completion: (String) -> Unit) {
        // Reuses the shared timer, stopping any quote refresh until onRouteChanged restarts it.
        countDownTimer?.cancel()
        // Total duration is times by interval, e.g. 12 by 5000 ms gives a minute of polls every 5
        // seconds.
        countDownTimer = object : CountDownTimer(times * interval, interval) {
            override fun onTick(millisUntilFinished: Long) {
                subscribeResult(rxSingle { channel.getTransactionStatus(txHash) }) { result ->
                    println(result.getOrNull())
                    // The first successful status stops polling and reports that status; failed
                    // lookups simply wait for the next tick.
                    result.onSuccess { status ->
                        countDownTimer?.cancel()
                        completion(status)
                    }
                }
            }

            override fun onFinish() {
                // When no status arrived in time, completion receives "Pending" and the quote UI
                // is redrawn.
                completion("Pending")
                onRouteChanged()
            }
        }.start()
    }

    companion object {
        fun newInstance(exchange: Exchange) = SwapFragment().apply {
            arguments = Bundle().apply {
                // The ordinal is read back by the exchange property, so the enum order must be the
                // same at read time.
                putInt(Exchange::class.java.name, exchange.ordinal)
            }
        }
    }
}
