/*
 * Runs a dialog for buying entry credits with FCT: the user types a whole-number amount, and each
 * edit asks the presenter for a fee estimate, which is shown and kept in estimate. That estimate
 * is checked against the token balance to block amounts the balance cannot cover. The buy button
 * checks the amount and balance again, asks for a PIN, then submits the purchase through rxSingle,
 * posts an outgoing transaction on the event bus and shows a success alert. initViews must run
 * first, since it creates the presenter that every fee and purchase call uses.
 */
package elsalia

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.chain4.FeeData
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.rxSingle
import app.extensions.showError
import app.fees.DefaultTxListener
import kotlinx.android.synthetic.main.dialog_fct_buy_ec.*
import org.greenrobot.eventbus.EventBus
import app.transfer2.SendFactomPresenter
import app.wallet.FctWallet
import java.math.BigInteger
import java.math.MathContext

class BuyEntryCreditDialog(val token: Token) : BaseCoroutineFragment() {
    lateinit var presenter: SendFactomPresenter
    /**
     * Set only by updateFees; the balance checks and the posted transaction read it with !!, so
     * they assume an amount has already been estimated.
     */
    var estimate: SendFactomPresenter.FeeEstimate? = null
        private set

    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.dialog_fct_buy_ec_pro else R.layout.dialog_fct_buy_ec

    //--- Views ---
    override fun initViews() {
        // Number-only input keeps the amount a non-negative whole number.
        tevAmount.etTextTev!!.inputType = InputType.TYPE_CLASS_NUMBER
        presenter = SendFactomPresenter(FctWallet.privateKey, null, object : DefaultTxListener() {
            override fun onFeeLoaded(data: FeeData?, error: Throwable?) {
                // Just update the total once we know it
                (data ?: return).takeIf { it.standard > BigInteger.ZERO }?.also {
                    // Once a positive standard fee is known, the fees are shown for the entered amount, or zero if none.
                    updateFees(tevAmount.text.toBigIntegerOrNull() ?: BigInteger.ZERO)
                }
            }
        })

        tevAmount.etTextTev!!.addTextChangedListener(object  : TextWatcher {
            // Last accepted text, recorded only while no error is showing, so it is the value to
            // fall back to.
            private var previousText = ""
            override fun afterTextChanged(editable: Editable?) {
                // Empty or unparseable text leaves fees and state untouched.
                val value = tevAmount.text.toBigIntegerOrNull() ?: return
                val previousValue = previousText.toBigIntegerOrNull() ?: BigInteger.ZERO
                // While the insufficient-balance error is showing, an edit that raises the amount
                // is undone and the error is set again; an edit that keeps or lowers the amount
                // stays in the field but is neither recorded nor re-estimated.
                if (tevAmount.etTextTev!!.error != null) {
                    if (value > previousValue) {
                        tevAmount.text = previousText
                        tevAmount.etTextTev!!.error = getString(R.string.txt_insufficient_balance)
                        tevAmount.etTextTev!!.setSelection(previousText.length)
                    }
                    return
                }

                previousText = editable?.toString() ?: ""

                updateFees(value)

                // toBigDecimal(8) reads the fee integer as having eight decimals, so 150000000
                // becomes 1.50000000 and is compared with the balance in whole FCT.
                if (estimate!!.totalFee.toBigDecimal(8) > token.balanceBase) {
                    tevAmount.etTextTev!!.error = getString(R.string.txt_insufficient_balance)

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        ivClose.setOnClickListener(::onCancelClick)
        btnBuy.setOnClickListener(::onBuyClick)
    }

    private fun onCancelClick(target: View?) {
        dismiss()
    }

    private fun onBuyClick(target: View?) {
        // A blank or non-numeric amount does nothing, while zero fails the check below.
        val amount = tevAmount.text.toBigIntegerOrNull() ?: return

        // Ensure input is valid
        if (amount <= BigInteger.ZERO) {
            tevAmount.etTextTev!!.error = getString(R.string.msg_error_greater, "0")
            return
        }

        // Ensure balance is sufficient
        if (estimate!!.totalFee.toBigDecimal(8) > token.balanceBase) {
            tevAmount.etTextTev!!.error = getString(R.string.txt_insufficient_balance)
            return
        }

        // The purchase starts only if the PIN check reports success; otherwise the dialog stays
        // open.
        PinDialog.show(requireActivity()) { success ->
            if (success) buyEntryCredit(amount)
        }
    }

    private fun buyEntryCredit(amount: BigInteger) {
        // Dismissed in the result callback whatever the outcome.
        LoadingDialog.obtain(requireContext()).show()
        subscribeResult(rxSingle {
            val hash = presenter.buyEntryCredit(amount)
            // Looks up the FCT token by symbol, shadowing the dialog's token, and records the
            // estimated total fee; if no token is found, nothing is posted but the purchase still
            // succeeds.
            Token.findBySymbolAndChain("FCT")?.let { token ->
                EventBus.getDefault().post(Transaction.createOutgoing(hash, token, estimate!!.totalFee.toBigDecimal(8, MathContext.UNLIMITED), presenter.address))
            }
        }) {
            LoadingDialog.dismiss(requireContext())
            it.exceptionOrNull()?.also { error -> error.showError(childFragmentManager) }
            // Only a success closes the dialog; on failure the error is shown and the user can
            // retry.
            if (it.isSuccess) {
                AlertDialogFragment.Builder(parentFragmentManager)
                        .setType(DialogType.SUCCESS)
                        .setTitle(getString(R.string.txt_success))
                        .setMessage(getString(R.string.txt_transaction_successful))
                        .build()

                dismiss()
            }
        }
    }

    fun updateFees(amount: BigInteger) {
        val estimate = presenter.estimateFee(amount)

        fees.text = listOf(getString(R.string.txt_transaction_fee), estimate.networkFee.toBigDecimal(8, MathContext.UNLIMITED).formatWithUnit(unit = "FCT", decimals = 8)).joinToString(" ")
        totalFees.text = listOf(getString(R.string.total_fee), estimate.totalFee.toBigDecimal(8, MathContext.UNLIMITED).formatWithUnit(unit = "FCT", decimals = 8)).joinToString(": ")

        // Stored after the labels are updated, so later balance checks use the fee that is on
        // screen.
        this.estimate = estimate
    }
}
