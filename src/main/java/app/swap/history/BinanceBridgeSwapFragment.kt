/*
 * Runs a screen that builds and submits a bridge swap order through the bridge SDK. The user picks
 * an asset, a source and destination network, an amount, an address, and optionally a memo and a
 * gas top-up. Startup runs loadTokens, then showAssetInfo, then loadNetworks, which set
 * selectedAsset, selectedFromNetwork and toNetwork before the first refreshUi. Most other methods
 * read these through non-null getters, so they need that chain to have finished. validateAmount,
 * updateReceiveAmount and buildOrder share the fields rate, priceBNB, feeBnb and tokenList. A
 * 10-second poll keeps priceBNB current while the gas checkbox is checked.
 */
package app.swap.history

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import app.approve.DialogType
import app.config.AppFlags
import app.config.CoinType
import app.config.DeviceSecurity.ExportAction
import app.extensions.formatWithUnit as formatNumber
import app.extensions.loadImageInto
import app.extensions.rx
import app.extensions.setDecimalFilter
import app.extensions.showError
import app.extensions.showMessageDialog
import app.extensions.toBigDecimalOrZero
import livedata.AppEventHub
import app.settings.ClipboardHelper
import app.wallet.NetworkWallet
import wallet.blockchain.BlockchainService
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.view.customviews.PercentProgressHorizontalView
import com.fenbefen.wallet.view.dropdown.SwapDropDownCell
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import midas.service.binancebridge.Asset
import midas.service.binancebridge.BinanceBridgeSDK
import midas.service.binancebridge.Network
import midas.service.binancebridge.Order
import midas.service.binancebridge.Quota

class BinanceBridgeSwapFragment : BaseRxDialogFragment(), View.OnClickListener {
    /**
     * Holds the price poll started by startPricePolling. The field lets a restart, an unchecked
     * box or onDestroyView cancel that poll.
     */
    private var priceSubscription: Disposable? = null
    val viewModel: BinanceBridgeViewModel by activityViewModels()

    /**
     * Set only through setTokenAsset, which also publishes the asset to the shared activity view
     * model.
     */
    private var selectedAsset: Asset? = null
    /**
     * Throws NullPointerException if read before loadTokens has set an asset. Every later step
     * depends on loadTokens succeeding with a non-empty list.
     */
    private val tokenAsset: Asset
        get() = selectedAsset!!

    /**
     * Set only by setFromNetwork, which also reloads the balance shown for the new source.
     */
    private var selectedFromNetwork: Network? = null
    /**
     * Like tokenAsset, this throws if read before loadNetworks or swapNetworks has set a source.
     */
    private val fromNetwork: Network
        get() = selectedFromNetwork!!

    /**
     * Assigned in loadNetworks, swapNetworks and the destination drop-down. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var toNetwork: Network
    lateinit var tokens: List<Asset>

    /**
     * Holds only networks whose names match a CoinType constant. It backs the two network
     * drop-downs and the default source and destination.
     */
    var networks: List<Network> = emptyList()
    /**
     * Balances of the current source chain, replaced on each loadTokenBalance. validateAmount
     * reads the balance from here, so a stale list gives a stale check.
     */
    var tokenList: List<Token> = ArrayList()

    /**
     * Result of getRate(symbol, "BNB") from loadRate, and the divisor in calculateReceiveAmount.
     * It stays 1.0 until the first rate arrives.
     */
    var rate = 1.0
    /**
     * Gas top-up chosen in updateReceiveAmount, zero when the top-up does not apply. buildOrder
     * copies it into the order.
     */
    private var feeBnb: BigDecimal = BigDecimal.ZERO
    val bscName = CoinType.BSC.name
    /**
     * Latest polled value of getRate("BNB", symbol). validateAmount adds twice this to the minimum
     * when the top-up is active.
     */
    var priceBNB = BigDecimal.ZERO

    /**
     * Starts a poll that fetches priceBNB right away and then every 10 seconds, and re-runs
     * validateAmount after each value because the minimum depends on it.
     */
    private fun startPricePolling() {
        // Disposing any earlier poll first keeps a single poll running when the checkbox is
        // toggled again.
        priceSubscription?.dispose()
        priceSubscription = Observable.interval(0, 10, TimeUnit.SECONDS)
            .repeat()
            .flatMapSingle {
                // The rate is fetched off the main thread on the io scheduler, and the result is
                // delivered on the main thread.
                rx {
                    // The argument order is the reverse of loadRate. This asks for the
                    // BNB-to-asset rate of the current tokenAsset, read again on each tick.
                    BinanceBridgeSDK.getRate("BNB", tokenAsset.symbol)
                }
            }
            .retryWhen { errors -> errors.delay(10, TimeUnit.SECONDS) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { price ->
                    priceBNB = BigDecimal(price.toString())
                    // This call moves the amount field's error when the minimum changes, even
                    // while the user is not typing.
                    validateAmount()
                },
                { }
            )
    }

    /**
     * Fetches the asset's rate against BNB once per asset selection. On failure it shows an error
     * and keeps the previous rate.
     */
    private fun loadRate(symbol: String) {
        rx {
            BinanceBridgeSDK.getRate(symbol, "BNB")
        }.subscribeResult { result ->
            result.onFailure { showError(it, childFragmentManager) }
            result.onSuccess {
                this.rate = it
                // Redraws the receive line so it reflects the new divisor.
                updateReceiveAmount()
            }
        }
    }

    /**
     * Returns the amount the destination should receive. This is the raw input unless the
     * destination is BSC. For BSC, the chosen gas amount divided by rate is taken off and the
     * result is clamped at zero. Example: input 10, default choice 0.5, rate 0.5 gives 0.5 / 0.5 =
     * 1, so 9. With rate 0.05 the deduction is 10 and the result is 0.
     */
    private fun calculateReceiveAmount(): BigDecimal {
        val amount = view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString().toBigDecimalOrZero()
        // This branch does not check the checkbox, so for BSC the deduction applies even when the
        // top-up is off.
        return if (toNetwork.name != bscName) {
            amount
        } else {
            val bnbAmount = when (
                view?.findViewById<RadioGroup>(R.id.rgroupSwapBNB)!!.checkedRadioButtonId
            ) {
                // Radio choices map to 0.5, 1.0 and 2.0 of BNB. This same mapping is repeated in
                // updateReceiveAmount.
                R.id.rbtn_bnb_2 -> 1.0
                R.id.rbtn_bnb_3 -> 2.0
                else -> 0.5
            }
            // the selected BNB amount, converted at the current rate, is deducted from the amount
            val usdtAmount = bnbAmount / rate
            (amount + BigDecimal(-usdtAmount)).takeIf { it > BigDecimal.ZERO } ?: BigDecimal.ZERO
        }
    }

    /**
     * Entry point of the startup chain. It shows the loading indicator that loadNetworks later
     * dismisses.
     */
    private fun loadTokens() {
        showLoading()
        rx { BinanceBridgeSDK.getAssets() }.subscribeResult { result ->
            result.onFailure {
                dismissLoading()
                showError(it, childFragmentManager)
            }
            result.onSuccess {
                // An empty asset list is treated as maintenance. The dialog's callback closes the
                // whole activity instead of leaving an unusable form.
                if (it.isEmpty()) {
                    showMessageDialog(
                        getString(R.string.msg_service_maintenance),
                        childFragmentManager,
                        DialogType.WARNING
                    ) {
                        requireActivity().finish()
                    }
                } else {
                    this.tokens = it
                    // The first asset becomes the default selection. showAssetInfo then loads that
                    // asset's networks and rate.
                    setTokenAsset(tokens[0])
                    showAssetInfo()
                }
            }
        }
    }

    /**
     * Shows or hides the gas choices and their note with the checkbox. It runs the price poll only
     * while the box is checked, then redraws and revalidates because both the receive line and the
     * minimum depend on the box.
     */
    private fun onBnbCheckChanged(btn: CompoundButton, isChecked: Boolean) {
        view?.findViewById<RadioGroup>(R.id.rgroupSwapBNB)!!.visibility =
            if (isChecked) View.VISIBLE else View.GONE
        view?.findViewById<View>(R.id.tvNoteAmountBNB)!!.visibility =
            if (isChecked) View.VISIBLE else View.GONE
        if (isChecked) {
            startPricePolling()
        } else {
            priceSubscription?.dispose()
        }

        updateReceiveAmount()
        validateAmount()
    }

    /**
     * Any new gas choice changes feeBnb and the receive amount, so both are recomputed.
     */
    private fun onBnbRadioChanged(group: RadioGroup, checkedId: Int) {
        updateReceiveAmount()
        validateAmount()
    }

    /**
     * Runs on each AppEventHub emission. It reloads the quota, the source balance and the whole
     * form for the current selection.
     */
    private fun onAvailabilityChanged() {
        checkQuota()
        loadTokenBalance()
        refreshUi()
    }

    /**
     * An empty address counts as valid here so the field shows no error while blank. buildOrder
     * rejects the empty case separately. Regex.matches requires the whole text to match the
     * network's pattern.
     */
    private fun isAddressValid(): Boolean {
        val address = view?.findViewById<EditText>(R.id.edtAddress)!!.text.toString()

        return address.isEmpty() || Regex(toNetwork.addressRegex).matches(address)
    }

    /**
     * Sets or clears the amount field's error and returns true only when no error remains. Empty
     * input clears the error and passes. Otherwise the checks run in order: balance, minimum,
     * maximum. Input above both the balance and the maximum shows only the balance message.
     */
    private fun validateAmount(): Boolean {
        if (view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString().isNotEmpty()) {
            val amountInput = view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString()
                .toBigDecimalOrZero()
            val maxAmount = tokenAsset.maxAmount
            var minAmount = tokenAsset.minAmount
            // The balance is the last token in tokenList whose symbol and chain both match the
            // source network. It is zero when none matches, so any positive amount fails until
            // balances load.
            val tokenFrom = this.tokenList.findLast { token ->
                token.symbol == fromNetwork.symbol && token.chain == fromNetwork.name
            }
            val balance = tokenFrom?.balanceBase ?: BigDecimal.ZERO

            // Example: minAmount 10 and priceBNB 3 give a required minimum of 16 while the top-up
            // is active for a BSC destination.
            if (toNetwork.name == bscName && view?.findViewById<AppCompatCheckBox>(R.id.bnbCheckBox)!!.isChecked) {
                minAmount = tokenAsset.minAmount.add(priceBNB.multiply(BigDecimal(2)))
            }


            if (amountInput > balance) {
                view?.findViewById<EditText>(R.id.edtAmount)!!.error =
                    getString(R.string.txt_insufficient_balance)
            } else if (amountInput < minAmount) {
                view?.findViewById<EditText>(R.id.edtAmount)!!.error = getString(
                    R.string.msg_error_greater,
                    minAmount.formatNumber()
                )
            } else if (amountInput > maxAmount) {
                view?.findViewById<EditText>(R.id.edtAmount)!!.error = getString(
                    R.string.msg_error_smaller,
                    maxAmount.formatNumber()
                )
            } else {
                view?.findViewById<EditText>(R.id.edtAmount)!!.error = null
            }
        } else {
            view?.findViewById<EditText>(R.id.edtAmount)!!.error = null
        }

        return view?.findViewById<EditText>(R.id.edtAmount)!!.error == null
    }

    /**
     * Valid when the destination has no label field, when the memo is empty, or when the whole
     * memo matches the network's label pattern.
     */
    private fun isMemoValid(): Boolean {
        val memo = view?.findViewById<EditText>(R.id.edtMemo)!!.text.toString()

        return !toNetwork.supportLabel ||
                memo.isEmpty() || Regex(toNetwork.labelRegex).matches(memo)
    }

    /**
     * Loads balances for the source chain into tokenList and writes the matching balance into
     * tvAvailable. The text is cut to 8 decimals toward zero and trailing zeros are removed, so
     * 1.234567891 shows as 1.23456789 and 2.50000000 as 2.5. When no token matches it shows 0.
     * Failures are ignored.
     */
    private fun loadTokenBalance() {

        BlockchainService.observeBalances(arrayOf(fromNetwork.name)).subscribeResult { result ->
            result.onSuccess {
                this.tokenList = it.toList()
                val tokenFrom = tokenList.findLast { token ->
                    token.symbol == fromNetwork.symbol && token.chain == fromNetwork.name
                }

                tokenFrom?.let { token ->
                    view?.findViewById<TextView>(R.id.tvAvailable)!!.text =
                        token.balanceBase.setScale(8, RoundingMode.DOWN).stripTrailingZeros()
                            .toPlainString() + " " + tokenAsset.symbol
                } ?: run {
                    view?.findViewById<TextView>(R.id.tvAvailable)!!.text =
                        "0 " + tokenAsset.symbol
                }
            }
        }
    }

    /**
     * The only way to change the source. Keeping the balance reload here means every change of
     * source refreshes tvAvailable and tokenList.
     */
    private fun setFromNetwork(fromNetwork: Network) {
        this.selectedFromNetwork = fromNetwork
        loadTokenBalance()
    }

    /**
     * Copies the number before the first space of tvAvailable into the amount field. This relies
     * on loadTokenBalance writing "number symbol" there.
     */
    private fun fillMaxAmount() {

        view?.findViewById<EditText>(R.id.edtAmount)!!.setText(
            view?.findViewById<TextView>(R.id.tvAvailable)!!.text.split(" ").first()
        )
    }

    private fun setTokenAsset(asset: Asset) {
        selectedAsset = asset
        viewModel.selectedAsset.value = asset
    }

    /**
     * Wires live validation. Amount edits re-run validation and the receive line, and address and
     * memo edits set or clear their own error after each change.
     */
    private fun bindInputListeners() {
        view?.findViewById<EditText>(R.id.edtAmount)!!.setDecimalFilter {
            validateAmount()
            updateReceiveAmount()
        }

        view?.findViewById<TextView>(R.id.edtAddress)!!
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // afterTextChanged also fires for programmatic setText, so refreshUi's address
                    // prefill and paste or scan results are validated too.
                    view?.findViewById<EditText>(R.id.edtAddress)!!.error = if (isAddressValid()) {
                        null
                    } else getString(
                        R.string.msg_invalid_field,
                        getString(R.string.txt_address)
                    )
                }
            })

        view?.findViewById<TextView>(R.id.edtMemo)!!
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    view?.findViewById<EditText>(R.id.edtMemo)!!.error = if (isMemoValid()) {
                        null
                    } else getString(R.string.msg_invalid_field, getString(R.string.txt_tag))
                }
            })
    }

    /**
     * Swaps the two sides. The old destination is captured first because toNetwork is overwritten
     * before setFromNetwork receives it. setFromNetwork reloads the balance, and refreshUi redraws
     * and resets the form.
     */
    private fun swapNetworks() {
        toNetwork.also { network ->
            toNetwork = fromNetwork
            setFromNetwork(network)
            refreshUi()
        }
    }

    /**
     * Recomputes feeBnb and the "receive" text. With a BSC destination and the checkbox checked,
     * the text is the deducted amount plus the chosen BNB. Example: "9 SYMBOL + 0.5 BNB", where
     * SYMBOL is the asset's symbol. Otherwise feeBnb is zero and the raw input is shown.
     */
    private fun updateReceiveAmount() {
        val amount = view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString().toBigDecimalOrZero()
        if (toNetwork.name == bscName && view?.findViewById<AppCompatCheckBox>(R.id.bnbCheckBox)!!.isChecked) {
            feeBnb = when (
                view?.findViewById<RadioGroup>(R.id.rgroupSwapBNB)!!.checkedRadioButtonId
            ) {
                R.id.rbtn_bnb_2 -> 1.0.toBigDecimal()
                R.id.rbtn_bnb_3 -> 2.0.toBigDecimal()
                else -> 0.5.toBigDecimal()
            }

            view?.findViewById<TextView>(R.id.tv_receive_amount)!!.text =
                getString(
                    R.string.exchange_withdraw_receive,
                    calculateReceiveAmount().formatNumber(symbol = tokenAsset.symbol) + " + " +
                            feeBnb.formatNumber(symbol = "BNB", decimals = 1)
                )

            validateAmount()
        } else {
            feeBnb = BigDecimal.ZERO
            view?.findViewById<TextView>(R.id.tv_receive_amount)!!.text =
                getString(
                    R.string.exchange_withdraw_receive,
                    amount.formatNumber(symbol = tokenAsset.symbol)
                )

            validateAmount()
        }
    }

    /**
     * Redraws the form for the current asset and networks. It prompts wallet creation if the
     * source has no address. It publishes the destination name, prefills the destination wallet's
     * address, and shows the memo and gas rows only where supported. Finally it recomputes the
     * receive line and quota, then clears the amount.
     */
    private fun refreshUi() {
        if (NetworkWallet.walletFor(fromNetwork.name).address.isEmpty()) {
            NetworkWallet.walletFor(fromNetwork.name)
                .showCreateWallet(childFragmentManager)
        }
        // The destination name is pushed to the shared activity view model alongside
        // selectedAsset.
        viewModel.selectedNetwork.value = toNetwork.name

        view?.findViewById<TextView>(R.id.fromTokenName)!!.text = fromNetwork.getTokenName()
        view?.findViewById<TextView>(R.id.fromTokenSymbol)!!.text = fromNetwork.name

        view?.findViewById<TextView>(R.id.toTokenName)!!.text = toNetwork.getTokenName()
        view?.findViewById<TextView>(R.id.toTokenSymbol)!!.text = toNetwork.name

        view?.findViewById<ImageView>(R.id.ivTokenFrom)!!.loadImageInto(fromNetwork.getTokenLogo())
        view?.findViewById<ImageView>(R.id.ivTokenTo)!!.loadImageInto(toNetwork.getTokenLogo())

        view?.findViewById<TextView>(R.id.networkNoteTv)!!.text = getString(
            R.string.binance_transfer_network,
            tokenAsset.symbol,
            fromNetwork.getTokenName(),
            toNetwork.getTokenName()
        )

        // If no wallet exists for the destination, the address field is cleared instead of keeping
        // the previous network's address.
        val address = NetworkWallet.findWalletFor(toNetwork.name)?.address
            .orEmpty()
        view?.findViewById<EditText>(R.id.edtAddress)!!.setText(address)
        view?.findViewById<TextView>(R.id.tv_address_note)!!.text =
            getString(
                R.string.binance_bridge_address_note,
                toNetwork.getTokenName()
            )

        view?.findViewById<View>(R.id.llMemo)!!.visibility =
            if (toNetwork.supportLabel) View.VISIBLE else View.GONE
        view?.findViewById<EditText>(R.id.edtMemo)!!.hint = toNetwork.labelName
        // The memo is cleared because a label typed for one network need not fit another network's
        // pattern.
        view?.findViewById<EditText>(R.id.edtMemo)!!.setText("")

        view?.findViewById<View>(R.id.llGas)!!.visibility =
            if (toNetwork.name == bscName && tokenAsset.bscGasExchangeEnabled) View.VISIBLE else View.GONE
        // Hiding the gas row also unchecks the box. That fires onBnbCheckChanged, which stops the
        // price poll, so a hidden top-up never reaches buildOrder.
        if (view?.findViewById<View>(R.id.llGas)!!.visibility == View.GONE) {
            view?.findViewById<AppCompatCheckBox>(R.id.bnbCheckBox)!!.isChecked = false
        }

        updateReceiveAmount()

        checkQuota()

        // Clearing comes after the receive line and quota are recomputed. The validateAmount that
        // follows then sees empty input and clears any leftover error.
        view?.findViewById<EditText>(R.id.edtAmount)!!.setText("")

        validateAmount()

        isAddressValid()
    }

    /**
     * Shows the selected asset, then loads its networks and its rate. Both are asynchronous and
     * may finish in either order. The icon request carries a Referer header.
     */
    private fun showAssetInfo() {
        view?.findViewById<TextView>(R.id.assetName)!!.text = tokenAsset.name
        view?.findViewById<TextView>(R.id.assetSymbol)!!.text = tokenAsset.symbol
        view?.findViewById<ImageView>(R.id.ivAsset)!!
            .loadImageInto(
                tokenAsset.icon,
                headers = {
                    mapOf(
                        "Referer" to "https://www.binance.org/"
                    )
                }
            )

        loadNetworks(tokenAsset.symbol)
        loadRate(tokenAsset.symbol)
    }

    /**
     * Loads the networks for the asset, keeps only those named after a CoinType constant, and
     * picks the default source and destination. The loading indicator is dismissed after either
     * outcome.
     */
    private fun loadNetworks(symbol: String) {
        val supportedNames = CoinType.values().map { it.name }
        rx { BinanceBridgeSDK.getNetworks(symbol) }.subscribeResult { result ->
            result.onFailure { showError(it, childFragmentManager) }
            result.onSuccess {
                networks = it.filter { network -> supportedNames.contains(network.name) }
                // Assumes the filter keeps at least two networks. Otherwise the index lookups
                // throw.
                setFromNetwork(networks[0])
                // The destination defaults to BSC when offered and not the source, else the second network.
                toNetwork = networks.firstOrNull { network -> network.name == bscName && network != networks[0] } ?: networks[1]
                refreshUi()
            }
            dismissLoading()
        }
    }

    /**
     * Returns an order only when amount, address and memo pass validation and the amount and
     * address are non-empty. It returns null if the source wallet has no address yet, after
     * prompting its creation. Each failed check marks its field or shows the prompt and returns
     * null.
     */
    private fun buildOrder(): Order? {
        if (validateAmount() && isAddressValid() && isMemoValid()) {
            if (view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString().isEmpty()) {
                view?.findViewById<EditText>(R.id.edtAmount)!!.error =
                    getString(R.string.required)
                return null
            }

            if (view?.findViewById<EditText>(R.id.edtAddress)!!.text.toString().isEmpty()) {
                view?.findViewById<EditText>(R.id.edtAddress)!!.error = getString(R.string.required)
                return null
            }
            if (NetworkWallet.walletFor(fromNetwork.name).address.isEmpty()) {
                NetworkWallet.walletFor(fromNetwork.name)
                    .showCreateWallet(childFragmentManager)
                return null
            }

            val amount =
                view?.findViewById<EditText>(R.id.edtAmount)!!.text.toString().toBigDecimalOrZero()

            val address = view?.findViewById<EditText>(R.id.edtAddress)!!.text.toString()
            // feeBnb is read as left by the last updateReceiveAmount. It is attached below only
            // when the box is checked and the value is above zero.
            val gasExchangeAmount = if (view?.findViewById<AppCompatCheckBox>(R.id.bnbCheckBox)!!.isChecked) {
                feeBnb
            } else null
            val memoLabel = if (toNetwork.supportLabel) {
                view?.findViewById<EditText>(R.id.edtMemo)!!.text.toString()
            } else null
            // The receive amount is computed again here, so it matches what the receive line
            // showed for the same input and rate.
            val order = Order(
                tokenAsset.symbol,
                amount, fromNetwork.name, calculateReceiveAmount(),
                toNetwork.name, address
            )
            gasExchangeAmount?.let {
                if (it <= BigDecimal.ZERO) null else gasExchangeAmount
            }?.let { order.exchangeGasAmount = it }
            // A blank memo is left off the order instead of being sent empty.
            memoLabel?.let { if (it.isNotBlank()) order.toAddressLabel = it }

            return order
        } else {
            return null
        }
    }

    /**
     * Fetches the daily quota using the source wallet's address. If that wallet is missing or the
     * call fails, it retries with the destination wallet. If both fail, it shows a total and usage
     * of zero. Example: total 1000 and used 250 give 25 percent.
     */
    private fun checkQuota() {
        val symbol = tokenAsset.symbol
        rx {
            val walletAddress = NetworkWallet.findWalletFor(fromNetwork.name)?.address
                ?.takeIf { it.isNotEmpty() } ?: throw Exception("Not found wallet")
            BinanceBridgeSDK.getQuota(symbol, walletAddress)
        }.onErrorResumeNext {
            rx {
                val walletAddress = NetworkWallet.findWalletFor(toNetwork.name)?.address
                    ?.takeIf { it.isNotEmpty() } ?: throw Exception("Not found wallet")
                BinanceBridgeSDK.getQuota(symbol, walletAddress)
            }
        }.subscribeResult { result ->
            val (total, used) = result.getOrNull() ?: Quota(BigDecimal.ZERO, BigDecimal.ZERO)
            view?.findViewById<TextView>(R.id.tvLimit)!!.text =
                total.formatNumber(prefix = getString(R.string.txt_daily_limit) + " ")
            // Comparing against BigDecimal.ZERO avoids dividing by zero when no quota applies.
            val percent = if (total == BigDecimal.ZERO) 0 else used.toDouble() * 100 / total.toDouble()
            view?.findViewById<PercentProgressHorizontalView>(R.id.progressQuota)!!.setPercent(percent.toInt())
            view?.findViewById<PercentProgressHorizontalView>(R.id.progressQuota)!!.setContent(used.formatNumber())
        }
    }

    /**
     * Lists the filtered networks for one side. Picking the network already on the other side
     * swaps the two sides, so source and destination never become equal through this menu. The
     * menu filters by name or symbol, ignoring case.
     */
    private fun showNetworkDropDown(anchor: View, isFrom: Boolean) {
        val layoutId = if (AppFlags.isDebugEnabled()) R.layout.dropdown_swap_pro else R.layout.dropdown_swap
        DropDown.Builder(requireContext(), networks)
            .anchor(anchor)
            .layout(layoutId) { item, layout ->
                (layout as SwapDropDownCell).bind(
                    item.name,
                    item.getTokenName(),
                    item.getTokenLogo()
                )
            }
            .onItemPicked { parent, view, position, id ->
                if (isFrom) {
                    if (networks[position] == toNetwork) {
                        swapNetworks()
                        return@onItemPicked
                    }
                    setFromNetwork(networks[position])
                } else {
                    if (networks[position] == fromNetwork) {
                        swapNetworks()
                        return@onItemPicked
                    }
                    toNetwork = networks[position]
                }
                refreshUi()
            }
            .filter { query, item ->
                item.name.contains(query, true) || item.symbol.contains(query, true)
            }
            .build()
            .show()
    }

    /**
     * Picking an asset re-runs showAssetInfo, which reloads networks and rate and, through
     * loadNetworks, redraws the whole form.
     */
    private fun showTokenDropDown(anchor: View) {
        val layoutId = if (AppFlags.isDebugEnabled()) R.layout.dropdown_swap_pro else R.layout.dropdown_swap
        DropDown.Builder(requireContext(), tokens)
            .anchor(anchor)
            .layout(layoutId) { item, layout ->
                (layout as SwapDropDownCell).bind(
                    item.symbol,
                    item.name,
                    item.icon
                ) {
                    mapOf(
                        "Referer" to "https://www.binance.org/"
                    )
                }
            }
            .onItemPicked { parent, view, position, id ->
                setTokenAsset(tokens[position])
                showAssetInfo()
            }
            .filter { query, item ->
                item.name.contains(query, true) ||
                        item.symbol.contains(query, true)
            }
            .build()
            .show()
    }

    /**
     * Builds the order and does nothing if buildOrder returns null. It submits with the source
     * wallet's address. On success it sends the converted order, when the conversion yields one,
     * and then refreshes the quota to reflect the usage.
     */
    private fun submitOrder() {
        val order = buildOrder() ?: return
        showLoading()
        rx {
            val address = NetworkWallet.walletFor(fromNetwork.name).address
            BinanceBridgeSDK.createOrder(
                order,
                address
            )
        }.subscribeResult { result ->

            dismissLoading()

            result.onFailure { showError(it, childFragmentManager) }

            result.onSuccess { order ->
                order.toSwapOrder()?.send()

                checkQuota()
            }
        }
    }

    /**
     * Registers click and check listeners before loadTokens starts the startup chain. The
     * AppEventHub observer is tied to the view's lifecycle, so it stops with the view.
     */
    override fun onContextReady(context: Context) {
        view?.findViewById<ImageView>(R.id.ivPaste)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.llTokenFrom)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.llTokenTo)!!.setOnClickListener(this)
        view?.findViewById<RelativeLayout>(R.id.llAsset)!!.setOnClickListener(this)
        view?.findViewById<TextView>(R.id.tvMax)!!.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.ivScanQr)!!.setOnClickListener(this)
        view?.findViewById<ImageView>(R.id.ivSwap)!!.setOnClickListener(this)
        view?.findViewById<Button>(R.id.btnNext)!!.setOnClickListener(this)

        view?.findViewById<AppCompatCheckBox>(R.id.bnbCheckBox)!!.setOnCheckedChangeListener(::onBnbCheckChanged)
        view?.findViewById<RadioGroup>(R.id.rgroupSwapBNB)!!.setOnCheckedChangeListener(::onBnbRadioChanged)
        loadTokens()
        view?.findViewById<TextView>(R.id.tvEnoughBalance)!!.text =
            getString(R.string.available_crypto, ":").replace(" :", ":")

        bindInputListeners()
        AppEventHub.liveData.observe(viewLifecycleOwner, Observer<Boolean> {
            onAvailabilityChanged()
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivPaste -> ClipboardHelper.readClipboard()
                ?.let { view?.findViewById<EditText>(R.id.edtAddress)!!.setText(it) }
            R.id.ivSwap -> swapNetworks()
            R.id.llTokenFrom -> showNetworkDropDown(view?.findViewById<View>(R.id.llTokenFrom)!!, true)
            R.id.llTokenTo -> showNetworkDropDown(view?.findViewById<View>(R.id.llTokenTo)!!, false)
            R.id.llAsset -> showTokenDropDown(view?.findViewById<View>(R.id.llAsset)!!)
            R.id.tvMax -> fillMaxAmount()
            R.id.btnNext -> submitOrder()
            R.id.ivScanQr -> {
                ScanQrCodeActivity.startScanFromFragment(this, REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no text extra the method returns before checking the request code, so other results
        // are ignored here as well.
        val text = data?.getStringExtra(ExportAction.SEND_DATA.toString()) ?: return
        if (requestCode == REQUEST_CODE) {
            // The scanned address is filled in as scanned.
            view?.findViewById<EditText>(R.id.edtAddress)!!.setText(text)
        }
    }

    override fun onDestroyView() {
        // The price poll is disposed here because it otherwise keeps running after the view is
        // gone.
        priceSubscription?.dispose()
        super.onDestroyView()
    }

    override fun getLayoutId(): Int
        {
            // The same debug flag also chooses the drop-down cell layouts, so the screen and its
            // menus switch together.
            return if (AppFlags.isDebugEnabled()) {
                R.layout.fragment_bridge_swap_pro
            } else {
                R.layout.fragment_bridge_swap
            }
        }

    companion object {
        fun createFragment(): BinanceBridgeSwapFragment {
            return BinanceBridgeSwapFragment()
        }
    }
}

/**
 * Request code passed to the QR scanner and checked again in onActivityResult.
 */
const val REQUEST_CODE = 111
