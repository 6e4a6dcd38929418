/*
 * Screen for swapping one token for another through SwftSDK. After the views are looked up, the
 * token list is fetched and the two dropdowns get their first pair. A polling stream then fetches
 * the rate and deposit limits for the current pair every ten seconds, and it restarts whenever the
 * pair changes. That base info drives the rate label, the derived receive amount and the amount
 * check. Submitting checks the wallet, the amount and the address before it creates an order. The
 * pair and token list live in fields that each step reads, so tokens must load before either pair
 * property is set.
 */
package app.cyrivo

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import app.approve.DialogType
import app.config.AppFlags
import app.config.CoinType
import app.extensions.formatWithUnit
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.rxSingle
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toBigDecimalOrZero
import app.extensions.toWalletToken
import app.midas.api.subscribeIoMainResult
import app.settings.DeviceInfo
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.dropdown.ImageDropDown
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import midas.math.stripToPlainString
import midas.service.swft.SwftBaseInfo
import midas.service.swft.SwftOrder
import midas.service.swft.SwftSDK
import util.data.delay

class SwftExchangeFragment : BaseFragment() {

    /**
     * Current polling stream; it is disposed and replaced on each restart and when the view is
     * destroyed.
     */
    private var subscription: Disposable? = null
    /**
     * Latest base info for the current pair. It is null until a fetch succeeds and is reset on
     * each restart, which makes the amount check fail.
     */
    private var baseInfo: SwftBaseInfo? = null

    //for dropdown
    private lateinit var _fromToken: Token
    private lateinit var _toToken: Token
    lateinit var tokens: List<Token>

    /**
     * Setting this rebinds the from dropdown and rebuilds the to list without the chosen symbol
     * and the comma-separated symbols in its description. For example, description "A,B" with
     * symbol "C" excludes A, B and C. The setter reads the current to token, so toToken must
     * already be set.
     */
    var fromToken: Token
        get() = _fromToken
        set(value) {
            _fromToken = value
            llFrom.bind(value.symbol, value.logo)
            val excludedSymbols: List<String> = value.description.split(",") + value.symbol
            val toList = tokens.filter { !excludedSymbols.contains(it.symbol) }
            llTo.setOnClickListener {
                DropDown.Builder(requireContext(), toList)
                        .anchor(llTo)
                        .itemLayout(if (AppFlags.isProUser()) R.layout.dropdown_image_pro else R.layout.dropdown_image, ImageDropDownBinder)
                        .filter(TokenNameFilter)
                        .onItemClick { _, _, position, _ ->
                            toToken = toList[position]
                            startEstimatePolling()
                        }
                        .build()
                        .show()
            }

            // If the current to token is now excluded, the first remaining token replaces it and
            // polling restarts.
            if (excludedSymbols.contains(toToken.symbol)) {
                val firstAllowed = toList.first { it != fromToken }
                toToken = firstAllowed
                startEstimatePolling()
            }
        }

    /**
     * Setting this rebinds the to dropdown. When the typed target address is not valid for the new
     * chain, it fills in the wallet's own address, then updates the receiving-address label.
     */
    var toToken: Token
        get() = _toToken
        set(value) {
            _toToken = value
            llTo.bind(value.symbol, value.logo)
            //show address
            NetworkWallet.findWalletFor(toToken.chain)?.also { wallet ->
                if (!wallet.isValidAddress(getToAddress())) {
                    edtTargetAddress.setText(wallet.address)
                }
                edtTargetAddress.error = null
            }
            tvReceivingAddress.text = getString(R.string.receiving_address, toToken.symbol)
        }

    private lateinit var llFrom: ImageDropDown
    private lateinit var llTo: ImageDropDown
    private lateinit var edtFrom: TextView
    private lateinit var edtTo: TextView
    private lateinit var edtTargetAddress: AppCompatEditText
    private lateinit var tvPairNotSupport: TextView
    private lateinit var tvReceivingAddress: TextView
    private lateinit var rpbLoading: View
    private lateinit var tvAmountRange: TextView
    private lateinit var tvTotalRange: TextView
    private lateinit var tvRate: TextView
    private lateinit var tvPowerByName: TextView
    private lateinit var action: Button
    private lateinit var btnSwap: AppCompatImageView

    /**
     * Pro users get a separate layout.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.fragment_swft_exchange_pro else R.layout.fragment_swft_exchange
    }

    /**
     * Order matters: views must be bound before the styling and listeners use them, and init ends
     * by loading tokens.
     */
    override fun onContextReady(context: Context) {

        initViews()
        initLinkProvider()
        setupDropDownStyle()
        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops polling, so no fetch result reaches views that are gone.
        subscription?.dispose()
    }


    private fun initViews() {
        llFrom = view!!.findViewById(R.id.llFrom)
        llTo = view!!.findViewById(R.id.llTo)
        edtFrom = view!!.findViewById(R.id.edtFrom)
        edtTo = view!!.findViewById(R.id.edt_to)
        edtTargetAddress = view!!.findViewById(R.id.edt_target_address)

        action = view!!.findViewById(R.id.action)
        tvPairNotSupport = view!!.findViewById(R.id.tv_pair_not_support)
        tvReceivingAddress = view!!.findViewById(R.id.tv_receiving_address)
        rpbLoading = view!!.findViewById(R.id.pbEstimate)
        tvAmountRange = view!!.findViewById(R.id.tv_amount_range)
        tvTotalRange = view!!.findViewById(R.id.tv_total_range)
        tvRate = view!!.findViewById(R.id.tv_rate)
        tvPowerByName = view!!.findViewById(R.id.powered_by_name)
        btnSwap = view!!.findViewById(R.id.btn_swap)

    }

    // Transparent dropdown backgrounds with the secondary text color for their labels
    private fun setupDropDownStyle() {
        llFrom.setBackgroundColor(Color.TRANSPARENT)
        llTo.setBackgroundColor(Color.TRANSPARENT)
        llFrom.findViewById<TextView>(R.id.tv_name).setTextColor(requireContext().getThemeColor(R.attr.secondary_text_color))
        llTo.findViewById<TextView>(R.id.tv_name).setTextColor(requireContext().getThemeColor(R.attr.secondary_text_color))
    }

    private fun init() {

        btnSwap.setOnClickListener { onSwapClick() }
        action.setOnClickListener { submitOrder() }

        //set amount
        edtFrom.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Clears the amount error and, once a rate is known, shows from amount times rate as
            // the receive amount; for example, 2 at rate 0.5 shows 1.
            override fun afterTextChanged(p0: android.text.Editable?) {
                view!!.findViewById<AppCompatEditText>(R.id.edtFrom).error = null
                baseInfo?.instantRate?.let { rate ->
                    view!!.findViewById<TextView>(R.id.edt_to).text = (getFromAmount() * rate).stripToPlainString()
                }
            }

        })

        loadTokens()
    }

    private fun initLinkProvider() {
        // Swaps one contact address in the powered-by text for another; the match is
        // case-sensitive.
        tvPowerByName.text = tvPowerByName.text.toString().replace("support@jalveno.com", "contact@swft.pro", false)
    }

    fun loadTokens() {
        showLoading()
        // Runs on the lifecycle scope and keeps only assets whose chain equals a CoinType name.
        subscribeIoMainResult(lifecycleScope.rxSingle {
            val coinTypeStrings = CoinType.values().map { it.name }
            tokens = SwftSDK.getAssets().map { it.toWalletToken() }.filter { coinTypeStrings.contains(it.chain) }
        }) {
            if (it.isSuccess) {
                // Each token's code is set to its symbol before the dropdowns use the list.
                for (token in tokens) {
                    token.code = token.symbol
                }
                setupDropDowns()
            }
            // The loading indicator is dismissed whether or not the fetch failed.
            it.exceptionOrNull()?.showError(childFragmentManager)
            dismissLoading()
        }
    }

    private fun setupDropDowns() {

        //show drop down list from
        llFrom.setOnClickListener {

            DropDown.Builder(requireContext(), tokens)
                    .anchor(llFrom)
                    .itemLayout(if (AppFlags.isProUser()) R.layout.dropdown_image_pro else R.layout.dropdown_image, ImageDropDownBinder)
                    .filter(TokenNameFilter)
                    .onItemClick { _, _, position, _ ->
                        fromToken = tokens[position]
                        startEstimatePolling()
                    }
                    .build()
                    .show()
        }

        // The to token is set first because the fromToken setter reads it; this step needs at
        // least two tokens.
        toToken = tokens[1]
        fromToken = tokens[0]


        // The fromToken setter may already have restarted polling; this call disposes that stream
        // and starts again.
        startEstimatePolling()
    }

    private fun startEstimatePolling() {
        // The old rate and base info are cleared, so no check uses figures from the previous pair.
        tvRate.text = ""
        baseInfo = null
        rpbLoading.show()
        subscription?.dispose()
        // Emits at once and then every ten seconds; each tick reads the pair at that moment and
        // fetches its base info.
        subscription = Observable.interval(0, 10, TimeUnit.SECONDS)
                .repeat()
                .flatMapSingle {
                    lifecycleScope.rxSingle { applyBaseInfo(SwftSDK.getBaseInfo(fromToken.symbol, toToken.symbol)) }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onEstimateSuccess() }, ::onEstimateError)
    }

    private fun onEstimateSuccess() {
        tvPairNotSupport.text = ""
        rpbLoading.hide()
    }

    private fun onEstimateError(error: Throwable) {
        tvPairNotSupport.text = getString(R.string.error_pair_not_support)
        tvAmountRange.text = ""
        tvTotalRange.text = ""
        tvRate.text = ""
        rpbLoading.hide()
    }

    /**
     * A null result keeps baseInfo null, so isAmountValid returns false and the labels keep their
     * last text.
     */
    private fun applyBaseInfo(baseInfo: SwftBaseInfo?) {
        this.baseInfo = baseInfo
        if (baseInfo == null) return

        rpbLoading.hide()
        tvAmountRange.text = getString(R.string.txt_amount_range) + " (${fromToken.symbol})"
        tvTotalRange.text = "${baseInfo.depositMin.formatWithUnit(maxDigit = 8)} - ${baseInfo.depositMax.formatWithUnit(maxDigit = 8)}"

        tvRate.text = "1 ${fromToken.symbol} = ${baseInfo.instantRate.formatWithUnit(symbol = toToken.symbol, maxDigit = 8)}"

        edtFrom.let { tv ->
            if (isAmountValid()) {
                tv.text = getFromAmount().stripToPlainString()
            } else {
                tv.error = getString(R.string.msg_invalid_amount)
                tv.requestFocus()
                // An invalid amount is replaced by the minimum deposit, at once if the field is
                // empty and otherwise after three seconds. For example, with limits 0.1 to 10 and
                // input 20, the field becomes 0.1; this repeats on every poll.
                baseInfo.depositMin?.stripToPlainString()?.let {
                    if (tv.text.toString().isEmpty()) {
                        tv.text = it
                    } else {
                        delay(3.0) {
                            // Safe calls skip the update if the view no longer exists when the
                            // delay ends.
                            view?.findViewById<AppCompatEditText>(R.id.edtFrom)?.setText(it)
                        }
                    }
                }
            }
        }


    }

    private fun onSwapClick() {

        val temp = toToken
        // Assigning fromToken after toToken may replace the new to token when the pair is
        // excluded.
        toToken = fromToken
        fromToken = temp
        startEstimatePolling()

    }

    fun submitOrder() {

        // Returns silently when no wallet supports the from chain; an empty wallet address opens
        // wallet creation instead.
        val wallet = NetworkWallet.findWalletFor(fromToken.chain) ?: return
        val address = wallet.address.takeIf { it.isNotEmpty() } ?: run {
            wallet.showCreateWallet(childFragmentManager)
            return
        }
        if (!validateInputs()) return
        showLoading()
        subscribeIoMainResult(lifecycleScope.rxSingle {
            // Amounts are sent as the raw field text, and coin codes as symbols.
            SwftSDK.createOrder(DeviceInfo.getDeviceId(), SwftOrder(
                    fromCoinAmt = edtFrom.text.toString(),
                    fromCoinCode = fromToken.symbol,
                    toCoinAmt = edtTo.text.toString(),
                    toCoinCode = toToken.symbol,
                    receiveAddress = getToAddress(),
                    senderAddress = address
            ))
        }) {
            dismissLoading()
            it.exceptionOrNull()?.let { e ->
                e.showError(childFragmentManager)
            }
            // On success the order is turned into an exchange item and sent; when that chain
            // yields null, a success dialog is shown instead.
            if (it.isSuccess) it.getOrThrow().toExchangeItem()?.send()
                    ?: getString(R.string.txt_success).showMessageDialog(childFragmentManager, DialogType.SUCCESS)
        }
    }

    /**
     * The amount is checked first; on failure the field is reset to the minimum deposit after one
     * second.
     */
    private fun validateInputs(): Boolean {
        return if (!isAmountValid()) {
            edtFrom.error = getString(R.string.msg_invalid_amount)
            edtFrom.requestFocus()
            baseInfo?.depositMin?.stripToPlainString()?.let {
                delay(1.0) {
                    view?.findViewById<AppCompatEditText>(R.id.edtFrom)?.setText(it)
                }
            }
            false
        } else {
            // A chain without a wallet gives null, which passes; only a wallet that rejects the
            // address fails the check.
            val valid = NetworkWallet.findWalletFor(toToken.chain)?.isValidAddress(getToAddress())
            if (valid == false) {
                edtTargetAddress.error = getString(R.string.msg_error_address_not_validate)
                edtTargetAddress.requestFocus()
                return false
            }
            return true
        }
    }


    private fun getFromAmount() = edtFrom.text.toString().toBigDecimalOrZero()

    private fun getToAddress() = edtTargetAddress.text.toString()

    /**
     * Both limits must be known. The range is inclusive, so with 0.1 to 10 both 0.1 and 10 pass
     * and 10.01 fails.
     */
    private fun isAmountValid(): Boolean {
        val min = baseInfo?.depositMin ?: return false
        val max = baseInfo?.depositMax ?: return false

        return getFromAmount() in min..max
    }


}
