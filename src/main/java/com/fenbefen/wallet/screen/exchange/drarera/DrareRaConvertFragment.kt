/*
 * Lets the user enter an amount, pick a currency from a drop-down and see a fee summary before
 * moving on to the receiving-address step. Each edit schedules a delayed validation on a Handler,
 * which either shows a minimum-amount error or asks the shared view model for a quote. The quote
 * LiveData then fills or hides the summary panel. A Timer refreshes the rate every ten seconds,
 * and both the timer and any pending validation are cancelled in onDestroyView.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import app.chart.view.DualTextDrawable
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.addFocusAwareChangeListener
import app.extensions.getDecimalValue
import app.extensions.getFieldRequiredMessage
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.isNonZero
import app.extensions.loadImageInto
import app.extensions.navigateSafely
import app.extensions.setDecimalFilter
import app.extensions.show
import app.extensions.showError
import app.midas.api.subscribeIoMainResult
import app.payment.Quote
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.drarera.Currency
import com.fenbefen.wallet.view.dropdown.SwapDropDownCell
import kotlinx.android.synthetic.main.fragment_moon_pay.*
import kotlinx.android.synthetic.main.fragment_moon_pay_convert.*
import drarera.DrareRaService
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Timer
import java.util.TimerTask

/**
 * All conversion state (selected currency, quote, isEnabled) lives in the activity-scoped view
 * model, so it is shared across the DrareRa screens.
 */
@SuppressLint("SetTextI18n")
class DrareRaConvertFragment : DrareRaBaseFragment() {

    /**
     * Created in setupViews and cancelled in onDestroyView, so rate refreshes stop with the view.
     */
    private var refreshTimer: Timer? = null
    /**
     * Stays null until the first currency list arrives, and onCurrenciesLoaded uses that to tell
     * the first load from later ones.
     */
    private var currencyDropDown: DropDown<Currency>? = null
    /**
     * Bound to the looper of the thread that creates the fragment, and amountUpdater runs there,
     * which lets it touch views.
     */
    private val handler = Handler()
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending validation before a new
     * one is posted.
     */
    private val amountUpdater = Runnable { validateAmountInput() }
    override fun getLayoutResId() = if (AppFlags.isProUser()) R.layout.fragment_moon_pay_convert_pro else R.layout.fragment_moon_pay_convert

    override fun setupViews(context: Context) {
        rlActionBar.hide()

        // Starts with the default currency's precision, and updateCurrencySwitch switches to the
        // selected currency's precision when the flag is off.
        edtAmount.setDecimalFilter(activityViewModel.defaultCurrency.precision)

        loadProfileIfNeeded()

        activityViewModel.selectedIndexLiveData.observe(viewLifecycleOwner) { index -> updateCurrencySwitch(context, index) }
        activityViewModel.quoteLiveData.observe(viewLifecycleOwner) { quote -> updateSummary(quote) }
        activityViewModel.currenciesLiveData.observe(viewLifecycleOwner) { currencies -> onCurrenciesLoaded(currencies) }

        spnCurrency.setOnClickListener { view -> onCurrencyDropDownClicked(view) }
        swcCurrency.setOnCheckedChangeListener { button, checked -> onCurrencySwitchChanged(context, button, checked) }
        // The switch is the inverse of isEnabled: checked means disabled. It is set after the
        // listener is attached, so a change here also runs onCurrencySwitchChanged.
        swcCurrency.isChecked = !activityViewModel.isEnabled()

        // Each edit restarts a 200 ms delay, so validation and quote fetching run only once typing
        // pauses.
        edtAmount.addFocusAwareChangeListener(true) { rescheduleAmountValidation(200) }

        activityViewModel.loadCurrencies()
        refreshTimer = Timer()
        // Runs on the timer's own background thread, first immediately and then every 10000 ms, so
        // refreshRate is called off the main thread.
        refreshTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                activityViewModel.refreshRate()
            }
        }, 0, 10000)

        view?.findViewById<Button>(R.id.btnNext)?.setOnClickListener { onNextClicked(it) }

        loadAds()
    }

    fun loadProfileIfNeeded() {
        // Fetches the profile only when the info is incomplete and no user details are cached. On
        // failure an error is shown, and dismissing it closes the activity.
        if (activityViewModel.isUserInfoIncomplete() && activityViewModel.userDetails == null) {
            DrareRaService.profile.subscribeIoMainResult {
                it.exceptionOrNull()?.showError(childFragmentManager) { activity?.finish() }
                it.onSuccess {
                    activityViewModel.userInfo = it
                    // If the info is still incomplete after fetching, the user is sent to the
                    // profile update screen.
                    if (activityViewModel.isUserInfoIncomplete()) {
                        findNavController().navigate(R.id.action_drareRaHomeFragment_to_drareRaUpdateProfileFragment)
                    }
                }
            }
        }
    }

    private fun validateAmountInput() {
        val defaultCurrency = activityViewModel.defaultCurrency
        val baseCurrency = activityViewModel.selectedCurrency() ?: return
        // When enabled, the typed number is already in the default currency; otherwise it is
        // multiplied by getRateAgainst. For example, 0.5 with a rate of 50 gives 25, which scales
        // to 25.00 at precision 2 and passes the minimum.
        val quoteAmount = if (activityViewModel.isEnabled()) edtAmount.getDecimalValue()
        else edtAmount.getDecimalValue()
            .multiply(baseCurrency.getRateAgainst(defaultCurrency))
        val scaledAmount = quoteAmount.setScale(defaultCurrency.precision, RoundingMode.HALF_EVEN)
        // A result below 20 posts a null quote, which hides the summary through the quote
        // observer, and shows the minimum error. Note that 19.995 at precision 2 rounds HALF_EVEN
        // to 20.00 and so passes.
        if (scaledAmount < BigDecimal(20)) {
            activityViewModel.quoteLiveData.postValue(null)
            tvError.text =
                getString(R.string.validate_min_amount, "20 ${defaultCurrency.code}")
            tvError.show()
        } else {
            tvError.text = ""
            tvError.hide()
            activityViewModel.fetchQuote(scaledAmount)
        }
    }

    private fun rescheduleAmountValidation(delay: Long = 0) {
        // Any pending run is cancelled first, so at most one validation is queued. With no
        // currency selected or a zero amount, the summary is simply hidden.
        handler.removeCallbacks(amountUpdater)
        if (activityViewModel.hasSelectedCurrency() && edtAmount.getDecimalValue().isNonZero()) {
            handler.postDelayed(amountUpdater, delay)
        } else {
            clSummary.hide()
        }
    }

    private fun setupCurrencyDropDown() {
        // Selecting index 0 here stores the index, refreshes the rate and schedules validation
        // before the drop-down exists.
        val currencies = activityViewModel.currenciesLiveData.value ?: ArrayList()
        if (currencies.isNotEmpty()) {
            selectCurrency(0)
        }
        val layout =
            if (AppFlags.isProUser()) R.layout.dropdown_swap_pro else R.layout.dropdown_swap
        currencyDropDown = DropDown.Builder<Currency>(requireContext(), currencies)
            .anchor(spnCurrency)
            .itemLayout(layout) { item, view ->
                (view as? SwapDropDownCell)?.apply {
                    findViewById<ImageView>(R.id.ivLogo)?.loadImageInto(item.logoUrl)
                    findViewById<TextView>(R.id.tvTitle)?.setText(item.code)
                    findViewById<TextView>(R.id.tvContent)?.setText(item.name)
                }
            }
            .onItemClick { _, _, position, _ ->
                onCurrencySelected(position)
            }
            .build()
    }

    /**
     * Unlike selectCurrency, which refreshes only when the index changes, this path always
     * refreshes the rate and revalidates, even if the same item is picked again.
     */
    private fun onCurrencySelected(position: Int) {
        selectCurrency(position)
        activityViewModel.selectedIndexLiveData.value = position
        activityViewModel.refreshRate()
        rescheduleAmountValidation(0)
    }

    private fun updateCurrencySwitch(context: Context, index: Int?) {
        // A negative index means nothing is selected, so the switch is hidden.
        if (index!! < 0) {
            return swcCurrency.hide()
        }
        val baseCurrency = activityViewModel.selectedCurrency() ?: return
        swcCurrency.show()
        // The track shows the base and default currency codes; the last argument is fixed to true
        // here, while onCurrencySwitchChanged passes !checked.
        swcCurrency.trackDrawable = DualTextDrawable(
            context,
            baseCurrency.code,
            activityViewModel.defaultCurrency.code,
            true
        )
        // When disabled, the amount is typed in the base currency, so the allowed decimals follow
        // that currency's precision.
        if (!activityViewModel.isEnabled()) {
            edtAmount.setDecimalFilter(baseCurrency.precision)
        }
    }

    private fun updateSummary(quote: Quote?) {
        val baseCurrency = activityViewModel.selectedCurrency()
        // The summary appears only when both a quote and a selected currency exist, so the null
        // posted by validateAmountInput falls into the else branch.
        if (quote != null && baseCurrency != null) {
            clSummary.show()
            val quoteCurrency = activityViewModel.defaultCurrency.code
            tvEstimate.text =
                "~ ${quote.quoteCurrencyAmount} ${baseCurrency.code} @ ${baseCurrency.usdRate} $quoteCurrency"
            tvBaseAmount.text = "${quote.baseCurrencyAmount} $quoteCurrency"
            tvFee.text = "${quote.feeAmount} $quoteCurrency"
            tvExtraFee.text = "${quote.extraFeeAmount} $quoteCurrency"
            tvTotal.text = "${quote.totalAmount} $quoteCurrency"
        } else {
            clSummary.hide()
        }
    }

    private fun onCurrenciesLoaded(currencies: List<Currency>?) {
        // On the first delivery it loads transactions, builds the drop-down and seeds the amount
        // with 20, the minimum. Later deliveries only reapply the stored index, defaulting to 0.
        if (currencyDropDown == null) {
            activityViewModel.loadTransactions()
            setupCurrencyDropDown()
            edtAmount.setText("20")
        } else {
            selectCurrency(index = activityViewModel.selectedIndexLiveData.value ?: 0)
        }
        rescheduleAmountValidation(0)
    }

    private fun onCurrencyDropDownClicked(view: View) {
        currencyDropDown?.show()
    }

    private fun onCurrencySwitchChanged(context: Context, button: CompoundButton, checked: Boolean) {
        // The state is stored before the redraw and revalidation, so validateAmountInput reads the
        // new mode.
        activityViewModel.setEnabled(!checked)
        val baseCurrency = activityViewModel.selectedCurrency() ?: return
        swcCurrency.trackDrawable = DualTextDrawable(
            context,
            baseCurrency.code,
            activityViewModel.defaultCurrency.code,
            !checked
        )
        // Moves the cursor to the end of the existing text after the mode switch.
        edtAmount.setSelection(edtAmount.text.length)
        rescheduleAmountValidation(0)
    }

    private fun onNextClicked(view: View) {
        if (activityViewModel.selectedCurrency() == null) {
            return ToastHelper.showMessage(getString(R.string.msg_warning_select_currency))
        } else if (edtAmount.text.isEmpty()) {
            return ToastHelper.showMessage(getFieldRequiredMessage(getString(R.string.txt_amount)))
        } else if (activityViewModel.quoteLiveData.value?.baseCurrencyAmount
                ?: BigDecimal.ZERO < BigDecimal(20)
        ) {
            return ToastHelper.showMessage(
                getString(
                    R.string.validate_min_amount,
                    "20 ${activityViewModel.defaultCurrency.code}"
                )
            )
        }
        // navigateSafely is used so the move to the receiving-address step happens only after all
        // three checks pass.
        findNavController().navigateSafely(R.id.action_drareRaHomeFragment_to_drareRaReceivingAddressFragment)
    }

    private fun selectCurrency(index: Int) {
        // Requires the currency list to be loaded and the index to lie within it.
        val currency = activityViewModel.currenciesLiveData.value!![index]
        // Only a changed index stores the index, refreshes the rate and revalidates, so reapplying
        // the same index just redraws the spinner.
        if (activityViewModel.selectedIndexLiveData.value == null || activityViewModel.selectedIndexLiveData.value != index) {
            activityViewModel.selectedIndexLiveData.value = index
            activityViewModel.refreshRate()
            rescheduleAmountValidation(0)
        }

        spnCurrency.findViewById<ImageView>(R.id.imvIcon).loadImageInto(currency.logoUrl)
        spnCurrency.findViewById<TextView>(R.id.tvName).text = currency.code
        if (AppFlags.isProUser()) {
            spnCurrency.findViewById<TextView>(R.id.tvName).applyGradient(
                requireContext().getThemeColor(R.attr.color_primary),
                requireContext().getThemeColor(R.attr.color_primary_light)
            )
        }
        spnCurrency.findViewById<TextView>(R.id.tvCost).text = currency.name
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer and pending validation belong to the view, and setupViews creates a new timer
        // when the view is recreated.
        refreshTimer?.cancel()
        refreshTimer = null
        handler.removeCallbacks(amountUpdater)
    }
}
