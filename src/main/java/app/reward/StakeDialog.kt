/*
 * A dialog that takes an amount of the activity's token and stakes it. The confirm button is
 * enabled only for an amount above zero and no more than the balance. On confirm, the amount goes
 * to the view model in base units and the dialog closes. Max fills in the whole balance, and every
 * text change rechecks the button.
 */
package app.reward

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import app.approve.BaseDialogFragment
import app.eos.delegate.CoinDetailViewModel
import app.extensions.formatDecimal
import app.extensions.getDecimalValue
import app.extensions.onTextChanged
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import java.math.BigDecimal

/**
 * Asks for an amount of the view model's token and stakes it.
 */
class StakeDialog : BaseDialogFragment() {

    companion object {
        private val TAG = StakeDialog::class.java.name

        fun show(fragmentManager: FragmentManager) {
            // A dialog already attached under this tag is not stacked again.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                StakeDialog().show(fragmentManager, TAG)
            }
        }
    }

    /**
     * Shared with the hosting activity, so balance, token and stake belong to the screen that
     * opened the dialog.
     */
    private val viewModel by activityViewModels<CoinDetailViewModel>()

    override fun getLayoutId() = R.layout.dialog_stake

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val amountInput = view.findViewById<EditText>(ViewIds.edtAmount)
        amountInput.onTextChanged { updateButtonState() }
        view.findViewById<TextView>(ViewIds.tvMax).setOnClickListener {
            amountInput.setText(viewModel.balance.formatDecimal(viewModel.token.decimals))
            amountInput.setSelection(amountInput.text.length)
        }
        view.findViewById<AppCompatImageView>(ViewIds.ivClose).setOnClickListener { dismiss() }
        view.findViewById<Button>(ViewIds.btnConfirm).setOnClickListener {
            // The amount is sent in base units, e.g. 1.5 with 8 decimals stakes 150000000.
            val amount = amountInput.getDecimalValue().scaleByPowerOfTen(viewModel.token.decimals).toLong()
            viewModel.stake(amount)
            dismiss()
        }
        // Runs once at start so the button matches the empty field before any edit.
        updateButtonState()
    }

    private fun updateButtonState() {
        val amount = requireView().findViewById<EditText>(ViewIds.edtAmount).getDecimalValue()
        // With a balance of 2, typing 2 enables confirm, while 2.01, 0 or a negative amount
        // disables it.
        requireView().findViewById<Button>(ViewIds.btnConfirm).isEnabled =
            amount > BigDecimal.ZERO && amount <= viewModel.balance
    }
}
