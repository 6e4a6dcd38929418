/*
 * Shows a swap settings dialog where the user picks a gas price, a slippage tolerance and a
 * deadline in minutes. It keeps no state of its own: every value is read from and written to the
 * parent SwapFragment and its sdk object. Preset buttons and free-text fields share each setting,
 * so a click or a valid edit deselects the other choices before it stores the new value. Slippage
 * and deadline fields are filled before their watchers are attached, so those first writes are not
 * echoed back; the gas field is filled after its watcher exists, so that watcher runs.
 */
package app.swap.search

import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import app.exchange.SwapFragment
import app.extensions.asDecimal
import app.extensions.formatFixedTrimmed
import app.extensions.formatWithUnit
import app.extensions.getCapitalizedString
import app.extensions.rx
import app.extensions.setDecimalFilter
import java.math.BigDecimal
import java.math.MathContext
import kotlinx.android.synthetic.main.dialog_swap_setting.*
import midas.math.fromBigInteger
import midas.math.getDecimalZero
import midas.math.movePointByPowerOfTen
import app.settings.setSnackbarOnClick

class SwapSettingDialog : BaseCoroutineFragment() {

    /**
     * requireParentFragment throws if there is no parent, and the cast throws ClassCastException
     * if the parent is anything other than SwapFragment.
     */
    private val viewModel: SwapFragment
        get() = requireParentFragment() as SwapFragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelableOnTouchOutside(true)
    }

    override fun onResume() {
        dialog?.window?.let {
            val size = Point()
            it.windowManager.defaultDisplay.getSize(size)
            // Width is 90% of the display, e.g. 1080 px gives 972, and height wraps the content.
            // The transparent window background leaves only the layout's own drawing visible.
            val width = (size.x * 0.9).toInt()
            it.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawableResource(android.R.color.transparent)
        }
        super.onResume()
    }

    override fun initViews() {
        // setSlippage ignores a stored value outside (0, 0.5], which leaves the parent's current
        // slippage in place.
        setSlippage(swapSettings.slippage)
        // Only values above the largest preset of 1% go into the custom field, e.g. 0.02 shows as
        // "2.0". The slippage watcher is not attached yet, so this write does not call
        // setSlippage.
        if (slippage > 0.01) {
            etCustomSlippage.setText((slippage * 100).toString())
        }
        setupGasListeners()
        setupSlippageListeners()
        btnClose.setOnClickListener(::onCloseClick)

        btnSlippageTooltip.setSnackbarOnClick(getString(R.string.swap_tooltip_slippage))
        btnDealineTooltip.setSnackbarOnClick(getString(R.string.swap_tooltip_deadline))
        btnSpeedTooltip.setSnackbarOnClick(getString(R.string.swap_tooltip_fee), Gravity.TOP)

        etCustomDeadline.setText(swapSettings.deadlineMinutes.toString())
        // Two characters cap the deadline at 99 minutes.
        etCustomDeadline.filters = arrayOf(InputFilter.LengthFilter(2))
        etCustomDeadline.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Empty, non-numeric or zero input is ignored, and the previous deadline stays.
                editable.toString().toIntOrNull()?.takeIf { it > 0 }?.let { minutes ->
                    swapSettings.deadlineMinutes = minutes
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, beforeCount: Int, afterCount: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, beforeCount: Int, afterCount: Int) {
            }
        })

        // Fees load asynchronously. Only on success are the preset labels and selection redrawn
        // from the fresh feeData; a failure keeps the labels drawn during setupGasListeners.
        rx {
            viewModel.loadFee()
        }.subscribeResult { result ->
            if (result.isSuccess) {
                updateGasPriceButtons()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_swap_setting

    val gasPriceViewsList
        get() = listOf(
            btn_gas_price_1,
            btn_gas_price_2,
            fastGas,
        )

    val slippageViewsList
        get() = listOf(
            slippageItem1,
            slippageItem2,
            slippageItem3
        )

    /**
     * Holds the safeLow, standard and fast prices in the same scaled-integer form as gasPrice, so
     * the two can be compared and assigned directly.
     */
    val gasOptions
        get() = viewModel.feeData

    var gasPrice
        get() = viewModel.gasPrice
        set(value) {
            viewModel.gasPrice = value
        }

    // Slippage is kept as a fraction; the input field shows it as a percentage
    val slippage
        get() = viewModel.slippage

    /**
     * Shared settings object that holds slippage and deadlineMinutes.
     */
    val swapSettings
        get() = viewModel.sdk


    fun setupGasListeners() {
        gasPriceViewsList.forEach { view ->
            view.setOnClickListener(::onGasPresetClick)
        }

        etCustomGas.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Only positive numbers are taken. Clearing the field, as onGasPresetClick does,
                // parses to null and leaves the preset untouched.
                editable.toString().toBigDecimalOrNull()?.takeIf { it > getDecimalZero() }?.let { value ->
                    gasPriceViewsList.forEach {
                        it.isSelected = false
                    }
                    // For example, "1.5" becomes 1500000000. toBigInteger drops any digits beyond
                    // the ninth decimal place.
                    gasPrice = value.scaleByPowerOfTen(9).toBigInteger()
                    tvSelectedSpeed.text = getString(R.string.txt_custom)
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, beforeCount: Int, afterCount: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, beforeCount: Int, afterCount: Int) {
            }
        })
        // Runs here once so the buttons have labels before the fee load completes.
        updateGasPriceButtons()
    }

    // Gas prices are stored as integers scaled by 10^9 and shown unscaled
    private fun updateGasPriceButtons() {
        // A tier equal to the next faster one is hidden, so two equal prices appear only once, on
        // the faster button.
        btn_gas_price_1.visibility = if (gasOptions.safeLow != gasOptions.standard) View.VISIBLE else View.GONE
        btn_gas_price_2.visibility = if (gasOptions.standard != gasOptions.fast) View.VISIBLE else View.GONE

        btn_gas_price_1.text = gasOptions.safeLow.fromBigInteger().movePointByPowerOfTen(-9).asDecimal().formatWithUnit(decimalCount = 2)
        btn_gas_price_2.text = gasOptions.standard.fromBigInteger().movePointByPowerOfTen(-9).asDecimal().formatWithUnit(decimalCount = 2)
        fastGas.text = gasOptions.fast.fromBigInteger().movePointByPowerOfTen(-9).asDecimal().formatWithUnit(decimalCount = 2)

        // fast is checked first, so equal tiers select the visible faster button, and performClick
        // runs onGasPresetClick. Any other price goes into the custom field, e.g. 2500000000 shows
        // "2.5", and that field's watcher then labels it custom.
        when (gasPrice) {
            gasOptions.fast -> fastGas.performClick()
            gasOptions.standard -> btn_gas_price_2.performClick()
            gasOptions.safeLow -> btn_gas_price_1.performClick()
            else -> etCustomGas.setText(BigDecimal(gasPrice, 9, MathContext.UNLIMITED).stripTrailingZeros().toPlainString())
        }
    }

    fun setupSlippageListeners() {
        slippageViewsList.forEach { view ->
            view.setOnClickListener(::onSlippagePresetClick)
        }

        etCustomSlippage.setDecimalFilter(2)
        etCustomSlippage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                editable.toString().toDoubleOrNull()?.let { value ->
                    if (value >= 50) {
                        tvSlippageWarning.text = getCapitalizedString(R.string.msg_invalid_field, getString(R.string.swap_tx_slippage))
                    } else {
                        slippageViewsList.forEach {
                            it.isSelected = false
                        }
                        // Converts percent to a fraction, e.g. 0.5 becomes 0.005. setSlippage
                        // reselects a preset whose constant matches, and it ignores 0, which
                        // leaves the presets deselected and the old value stored.
                        setSlippage(value / 100)
                    }
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, end: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, end: Int) {
            }

        })
        // Fires both when the field gains focus and when it loses it.
        etCustomSlippage.setOnFocusChangeListener(::onSlippageFocusChanged)
    }

    fun setSlippage(value: Double) {
        // Accepts fractions in (0, 0.5]; anything else returns before touching state or views.
        if (value <= 0 || value > 0.5) return

        viewModel.slippage = value

        // These are exact Double comparisons, so only a value equal to a preset's constant
        // highlights that preset.
        slippageItem1.isSelected = slippage == 0.001
        slippageItem2.isSelected = slippage == 0.005
        slippageItem3.isSelected = slippage == 0.01

        // The 0.001 preset itself triggers the low warning. Values above 0.05 warn high, and
        // anything in between clears the warning.
        if (slippage <= 0.001) {
            tvSlippageWarning.text = getString(R.string.swap_warning_slippage_low)
        } else if (slippage > 0.05) {
            tvSlippageWarning.text = getString(R.string.swap_warning_slippage_high)
        } else {
            tvSlippageWarning.text = ""
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onGasPresetClick(view: View) {
        // The custom field is cleared first, so its watcher cannot override the preset; the
        // watcher ignores empty text.
        etCustomGas.text.clear()
        gasPriceViewsList.forEach {
            it.isSelected = false
        }
        view.isSelected = true

        // The view selected just above decides which tier is applied and which label is shown.
        if (btn_gas_price_1.isSelected) {
            tvSelectedSpeed.text = getString(R.string.txt_safe_low)
            gasPrice = gasOptions.safeLow
        } else if (btn_gas_price_2.isSelected) {
            tvSelectedSpeed.text = getString(R.string.txt_standard)
            gasPrice = gasOptions.standard
        } else if (fastGas.isSelected) {
            tvSelectedSpeed.text = getString(R.string.txt_fast)
            gasPrice = gasOptions.fast
        }
    }

    private fun onSlippagePresetClick(view: View) {
        slippageViewsList.forEach {
            it.isSelected = false
        }
        view.isSelected = true

        // setSlippage then sets the highlights again from the stored value.
        if (slippageItem1.isSelected) {
            setSlippage(0.001)
        } else if (slippageItem2.isSelected) {
            setSlippage(0.005)
        } else if (slippageItem3.isSelected) {
            setSlippage(0.01)
        }
    }

    private fun onSlippageFocusChanged(view: View, hasFocus: Boolean) {
        // Rewrites the field from the stored value as a percentage, which also discards rejected
        // text such as 50 or more. The watcher then calls setSlippage with the same value.
        etCustomSlippage.setText(formatFixedTrimmed(slippage * 100, 2, true))
    }


}
