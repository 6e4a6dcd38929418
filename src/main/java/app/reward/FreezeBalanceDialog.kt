/*
 * Shows a dialog that cannot be cancelled by the back key or an outside tap, in which the user
 * freezes part of the shared view model's token balance to gain either bandwidth or energy. show()
 * stores the preferred resource in a companion field before creating the fragment, and
 * onViewCreated reads it to preselect the spinner. Amount edits refresh the checkbox label, and
 * both amount edits and checkbox toggles run updateButtonState to gate the confirm button. Confirm
 * turns the whole-number amount into base units using the token's decimals, then hands it and the
 * resource choice to the view model's freeze call.
 */
package app.reward

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import app.approve.BaseDialogFragment
import app.config.AppFlags
import app.eos.delegate.CoinDetailViewModel
import app.extensions.onTextChanged
import app.extensions.formatDecimal
import app.extensions.formatWithUnit
import app.extensions.getDecimalValue
import app.extensions.getThemeColor
import app.extensions.hide
import app.extensions.show
import app.order.lending.DropDownAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import java.math.BigDecimal
import kotlin.math.pow

class FreezeBalanceDialog : BaseDialogFragment() {

    /**
     * Fraction returned through getWidthRatio to the base dialog.
     */
    private val widthRatio = 0.95f

    companion object {

        private val TAG = FreezeBalanceDialog::class.java.name
        /**
         * Lives in the companion, so every instance shares it and only show() writes it; a
         * recreated dialog reads whatever value was last stored.
         */
        private var preferEnergy = false

        fun show(fragmentManager: FragmentManager, isEnergy: Boolean) {
            // When a dialog with this tag is already attached, nothing happens and preferEnergy
            // keeps its previous value.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                preferEnergy = isEnergy
                FreezeBalanceDialog().apply {
                    // Only the close icon or the confirm button can dismiss the dialog.
                    isCancelable = false
                    show(fragmentManager, TAG)
                }
            }
        }
    }

    // View model shared with the hosting activity
    @get:JvmName("viewModelLazy")
    private val viewModel by activityViewModels<CoinDetailViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val units =
            listOf(
                getString(R.string.gain_bandwidth),
                getString(R.string.gain_energy)
            )

        val adapter = DropDownAdapter(requireContext(), units)
        requireView().findViewById<AppCompatSpinner>(ViewIds.spinnerResource).adapter = adapter
        // Positions follow the units list order: 0 is bandwidth and 1 is energy.
        if (preferEnergy) requireView().findViewById<AppCompatSpinner>(ViewIds.spinnerResource).setSelection(1)
        else requireView().findViewById<AppCompatSpinner>(ViewIds.spinnerResource).setSelection(0)

        // Sets the label once before any edit, so the checkbox text matches the initial field
        // contents.
        updateConfirmText()
        requireView().findViewById<EditText>(ViewIds.edtAmount).onTextChanged {
            updateConfirmText()
            updateButtonState()
        }
        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbConfirm).setOnCheckedChangeListener { checkBox, isChecked ->
            onCheckChanged(checkBox, isChecked)
        }
        requireView().findViewById<TextView>(ViewIds.tvMax).setOnClickListener {
            onMaxClick()
        }
        requireView().findViewById<AppCompatImageView>(ViewIds.ivClose).setOnClickListener {
            onCancelClick()
        }
        requireView().findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
            onConfirmClick()
        }
        // On API 23 exactly, pro users get the default checkbox tinted with the theme's primary
        // color; on other versions the button drawable is replaced.
        if (AppFlags.isProUser()) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                val checkbox = requireView().findViewById<CheckBox>(ViewIds.cbConfirm)
                checkbox.buttonTintList = ColorStateList.valueOf(
                    requireContext().getThemeColor(R.attr.color_primary)
                )
            } else {
                val checkbox = requireView().findViewById<AppCompatCheckBox>(ViewIds.cbConfirm)
                checkbox.setButtonDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bg_checkbox_pro
                    )
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        // Both layouts are searched with the same ViewIds, so each must contain every view this
        // class looks up.
        return if (AppFlags.isProUser())
            R.layout.dialog_freezing_coins_pro
        else
            R.layout.dialog_freezing_coins
    }

    override fun getWidthRatio() = widthRatio

    /**
     * The token provides decimals for scaling the amount and code for the label.
     */
    private fun getSelectedToken() = getViewModel().token

    private fun getViewModel() = viewModel

    private fun onMaxClick() {
        // Puts the view model's balance, formatted with formatDecimal(0), into the field and
        // places the cursor after the last character.
        requireView().findViewById<EditText>(ViewIds.edtAmount).setText(
            getViewModel().balance.formatDecimal(0)
        )
        requireView().findViewById<EditText>(ViewIds.edtAmount).setSelection(requireView().findViewById<EditText>(ViewIds.edtAmount).text.length)
    }

    private fun onCheckChanged(button: CompoundButton, isChecked: Boolean) {
        updateButtonState()
    }

    private fun onCancelClick() {
        dismiss()
    }

    private fun onConfirmClick() {
        // toLong() drops any fraction before scaling: with input 12.7 and 6 decimals, 12 ×
        // 1,000,000 gives 12,000,000.
        val amount = requireView().findViewById<EditText>(ViewIds.edtAmount).getDecimalValue().toLong() *
                (10.0.pow(getSelectedToken().decimals)).toLong()
        // Passes true when position 0 (bandwidth) is selected and false for energy.
        getViewModel().freeze(amount, requireView().findViewById<AppCompatSpinner>(ViewIds.spinnerResource).selectedItemPosition == 0)
        dismiss()
    }

    private fun updateConfirmText() {
        // Builds the label from confirm_freeze and the typed amount, shown with the token code and
        // zero decimals.
        requireView().findViewById<AppCompatCheckBox>(ViewIds.cbConfirm).text = getString(
            R.string.confirm_freeze,
            requireView().findViewById<EditText>(ViewIds.edtAmount).getDecimalValue().formatWithUnit(
                symbol = getSelectedToken().code,
                decimals = 0
            )
        )
    }

    private fun updateButtonState() {
        // enable confirm button if amount valid and check box is checked
        val amount = requireView().findViewById<EditText>(ViewIds.edtAmount).getDecimalValue()
        // BigDecimal comparison goes through compareTo, so 5 and 5.00 count as equal.
        val enoughBalance = amount <= getViewModel().balance
        requireView().findViewById<Button>(ViewIds.btnConfirm).isEnabled =
            requireView().findViewById<AppCompatCheckBox>(ViewIds.cbConfirm).isChecked &&
                    amount > BigDecimal.ZERO && enoughBalance
        // The warning appears only when the amount is above the balance; a zero amount hides it
        // while confirm stays disabled.
        if(!enoughBalance){
            requireView().findViewById<TextView>(ViewIds.tvWarning).show()
        }else{
            requireView().findViewById<TextView>(ViewIds.tvWarning).hide()
        }
    }

}
