/*
 * Runs the shared fee section of a send-crypto dialog and keeps it in step with the
 * activity-scoped TransferViewModel. Subclasses supply the fee field and setup through onPreInit
 * or initFeeViews, then react to changes in onFeeUpdated. Setup runs in onContextReady: it builds
 * the views, binds the fee text and registers a feeReady observer. That observer is removed in
 * onDestroyView. Fee amounts flow in as subunits through updateFeeText, are scaled by the base
 * token's decimals for display, and the shown text is copied back into the view model's memo.
 */
package app.send

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.Observable
import androidx.fragment.app.activityViewModels
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.getAppColor
import app.extensions.resolveThemeAttr
import app.settings.ViewVisibilityAnimator
import app.transfer.TransferViewModel
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendSpeedListener
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.view.customviews.QrTransactionEditTextView
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import java.math.BigDecimal

abstract class BaseSendCryptoFragment : BaseRxDialogFragment(), SendSpeedListener {

    val viewModel: TransferViewModel by activityViewModels()
    /**
     * Starts true because showFeeLayout opens the fee section during setup, so the first click on
     * btnExpandFee collapses it.
     */
    private var feeExpanded = true

    /**
     * Kept so onDestroyView can detach the observer from the view model, which outlives this
     * fragment's view.
     */
    private var feeReadyCallback: Observable.OnPropertyChangedCallback? = null

    /**
     * The pro layout is chosen from the same AppFlags check that turns off radio recoloring and
     * adds hints in addSubExtraView.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.fragment_send_crypto_pro else R.layout.fragment_send_crypto
    }

    protected lateinit var edtFee: TransactionEditTextView
    val currentToken: Token
        get() = viewModel.token

    open fun initFeeViews() {
        onPreInit()

        showFeeLayout()
    }


    /**
     * initFeeViews must run before bindFeeText, because bindFeeText does nothing unless a subclass
     * has assigned edtFee by then.
     */
    override fun onContextReady(context: Context) {
        initFeeViews()
        bindFeeText()

        // Refresh the fee whenever the view model reports it as ready
        viewModel.feeReady.addOnPropertyChangedCallback(
            object : Observable.OnPropertyChangedCallback() {
                override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                    // The callback fires on every change to feeReady, including a change to false,
                    // so only the true state triggers a refresh.
                    if (!viewModel.feeReady.get()) return
                    refreshFee()
                }
            }.also { feeReadyCallback = it })

        // Binding tiers
        val rgFee = view?.findViewById<RadioGroup>(R.id.rgFee)
        // The fee field can be edited only for the custom tier; standard and fast lock it and
        // leave the fee to onFeeSpeedSelected.
        rgFee?.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rbStandard -> {
                    edtFee.enable = false
                    onFeeSpeedSelected(SendSpeedListener.FeeSpeed.standard)
                    updateRadioColors(view?.findViewById<RadioButton>(R.id.rbStandard)!!)
                }

                R.id.rbFast -> {
                    edtFee.enable = false
                    onFeeSpeedSelected(SendSpeedListener.FeeSpeed.fast)
                    updateRadioColors(view?.findViewById<RadioButton>(R.id.rbFast)!!)
                }

                R.id.rbCustom -> {
                    edtFee.enable = true
                    onFeeSpeedSelected(SendSpeedListener.FeeSpeed.custom)
                    updateRadioColors(view?.findViewById<RadioButton>(R.id.rbCustom)!!)
                }
            }
        }

        view?.findViewById<RelativeLayout>(R.id.btnExpandFee)?.setOnClickListener {
            // Only the arrow is animated; layoutFee is shown or hidden at once.
            feeExpanded = !feeExpanded
            if (feeExpanded) {
                ViewVisibilityAnimator.expand(view?.findViewById<View>(R.id.tvFeeArrowDown))
                view?.findViewById<LinearLayout>(R.id.layoutFee)?.visibility = View.VISIBLE
            } else {
                ViewVisibilityAnimator.collapse(view?.findViewById<View>(R.id.tvFeeArrowDown))
                view?.findViewById<LinearLayout>(R.id.layoutFee)?.visibility = View.GONE
            }
        }
    }


    override fun onDestroyView() {
        // Removing the observer before super.onDestroyView stops refreshFee from running against a
        // view that is gone.
        feeReadyCallback?.let { viewModel.feeReady.removeOnPropertyChangedCallback(it) }
        feeReadyCallback = null
        super.onDestroyView()
    }

    fun isEdtFeeInitialized(): Boolean {
        return ::edtFee.isInitialized
    }

    /**
     * Takes a fee in the token's smallest unit; for example 150000000 with 8 decimals becomes 1.5,
     * and at a priceUSD of 2 it reads as 1.5 ≈ $3.
     */
    protected open fun updateFeeText(feeSubunit: BigDecimal) {
        viewModel.updateFee(feeSubunit.stripTrailingZeros())

        // Set fee display string
        val isAllFeeZero = viewModel.fee == BigDecimal.ZERO
        // BigDecimal equality also compares scale, so this branch matches only a zero stored with
        // scale 0.
        if (isAllFeeZero) {
            view?.findViewById<TextView>(R.id.tvFee)?.apply {
                text = java.lang.String.format("0 ${token.code} = $0")
            }
            return
        }

        val actualFee = viewModel.fee.scaleByPowerOfTen(-token.decimals)
            .stripTrailingZeros()

        // A fee that scales to zero leaves tvFee unchanged and clears the memo.
        if (actualFee == BigDecimal.ZERO) {
            viewModel.memo = ""
            return
        }

        val priceUsd = token.priceUSD
        val priceFiat = actualFee.multiply(BigDecimal(priceUsd))

        // Amounts under 0.00000001 are shown as an upper bound, e.g. 21000 subunits at 18 decimals
        // gives 2.1E-14 and shows "< 0.00000001" plus the token code.
        val minFeeBd = BigDecimal(1e-8.toString()).stripTrailingZeros()

        view?.findViewById<TextView>(R.id.tvFee)?.apply {
            text = if (actualFee < minFeeBd) {
                "< ${minFeeBd.toPlainString()} ${token.code}"
            } else {
                String.format(
                    "%s ≈ %s",
                    formatWithUnit(actualFee, symbol = token.symbol, maxFrac = token.decimals),
                    formatWithUnit(priceFiat, "$", maxFrac = 4)
                )
            }
        }
        // The memo receives exactly the text that was displayed, or the string "null" when the
        // view is absent.
        viewModel.memo = view?.findViewById<TextView>(R.id.tvFee)?.getText().toString()
    }

    val chainInfo: NetworkWallet
        get() = NetworkWallet.walletFor(token.chain)

    protected open fun onPreInit() {}
    abstract fun onFeeUpdated()

    private fun bindFeeText() {
        // Each edit writes the raw text to priorityFee and then notifies the subclass.
        if (::edtFee.isInitialized) {
            edtFee.etTextTev!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    viewModel.priorityFee = s.toString()
                    onFeeUpdated()
                }
            })
            // Setting the text to its current value fires the watcher once, so the field's
            // starting value reaches priorityFee right away.
            edtFee.etTextTev!!.setText(edtFee.etTextTev!!.getText())
        }
    }

    /**
     * The max sendable amount is recalculated from the fee before subclasses react.
     */
    open fun refreshFee() {
        viewModel.updateMaxAmount(viewModel.fee)
        onFeeUpdated()
    }

    /**
     * Appends a plain input row to layoutFee; the view must exist, and the default input type
     * accepts decimal numbers.
     */
    fun addSubView(
        title: String,
        value: String = "",
        unit: String = "",
        inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
    ): TransactionEditTextView {
        val receiveAddressTextInputView = TransactionEditTextView(requireContext())
        receiveAddressTextInputView.title = title
        receiveAddressTextInputView.text = value
        receiveAddressTextInputView.unit = unit
        receiveAddressTextInputView.etTextTev?.inputType = inputType
        view?.findViewById<LinearLayout>(R.id.layoutFee)!!.addView(receiveAddressTextInputView)
        return receiveAddressTextInputView
    }

    fun addSubExtraView(
        title: String,
        value: String = "",
        unit: String = "",
        inputType: Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
    ): TransactionEditTextView {
        // Same as addSubView but builds a QrTransactionEditTextView, and pro users get the title
        // as a hint.
        val tev: TransactionEditTextView = QrTransactionEditTextView(requireContext())
        tev.title = title
        tev.text = value
        tev.unit = unit
        tev.etTextTev?.inputType = inputType
        if (AppFlags.isProUser()) tev.etTextTev?.hint = title

        view?.findViewById<LinearLayout>(R.id.layoutFee)!!.addView(tev)

        return tev

    }

    private fun updateRadioColors(selectedRadio: RadioButton) {
        // Pro users keep the layout's own colors.
        if (AppFlags.isProUser()) return

        val primaryTextColor = requireContext().resolveThemeAttr(R.attr.primary_text_color)
        val secondaryTextColor = requireContext().resolveThemeAttr(R.attr.secondary_text_color)

        val normalColor = getAppColor(primaryTextColor)
        val mutedColor = getAppColor(secondaryTextColor)

        // Update each radio button's text color
        val radioButtons = listOfNotNull(
            view?.findViewById<RadioButton>(R.id.rbStandard),
            view?.findViewById<RadioButton>(R.id.rbFast),
            view?.findViewById<RadioButton>(R.id.rbCustom)
        )

        // The selected button gets the primary text color for both label and circle, and the
        // others get the secondary color.
        radioButtons.forEach { radioButton ->
            // Set text color
            radioButton.setTextColor(if (radioButton === selectedRadio) normalColor else mutedColor)

            // Change circle color by updating buttonTintList
            radioButton.buttonTintList = ColorStateList.valueOf(
                if (radioButton === selectedRadio) normalColor else mutedColor
            )
        }
    }

    /**
     * This cast requires the fragment to be hosted by SendTokenActivity.
     */
    val sendTokenActivity: SendTokenActivity get() {
        return activity as SendTokenActivity
    }

    /**
     * token reads baseToken while currentToken reads token; fee display and chainInfo both use
     * baseToken.
     */
    val token: Token
        get() = viewModel.baseToken

    private fun showFeeLayout() {
        ViewVisibilityAnimator.expand(view?.findViewById<View>(R.id.tvFeeArrowDown))
        view?.findViewById<LinearLayout>(R.id.layoutFee)?.visibility = View.VISIBLE
    }

}
