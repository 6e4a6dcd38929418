/*
 * Lets the user burn an amount of this token. In `initViews`, a `SendFactomPresenter` is built
 * whose fee callback sets `minimum` and the input hint. The burn button checks the typed amount
 * against `minimum` and the balance, then asks for a PIN before calling `burn`. `burn` sends the
 * transaction in the background, posts an outgoing `Transaction` on the `EventBus`, and shows
 * either the error or a success dialog.
 */
package elsalia

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.approve.PinDialog
import app.config.AppFlags
import app.extensions.rxSingle
import app.extensions.showError
import app.chain4.FeeData
import app.fees.DefaultTxListener
import app.setup.ViewIds
import app.transfer2.SendFactomPresenter
import app.wallet.FctWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseCoroutineFragment
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import midas.math.stripToPlainString
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import org.greenrobot.eventbus.EventBus

class ElsaLiaDialog(val token: Token) : BaseCoroutineFragment() {
    lateinit var presenter: SendFactomPresenter
    /**
     * Starts at zero, so until a positive fee has loaded the minimum check lets any non-negative
     * amount through.
     */
    var minimum = BigDecimal.valueOf(0)

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.dialog_fct_burn_pro else R.layout.dialog_fct_burn

    override fun initViews() {
        presenter = SendFactomPresenter(FctWallet.privateKey, null, object : DefaultTxListener() {
            override fun onFeeLoaded(feeData: FeeData?, error: Throwable?) {
                feeData?.takeIf { it.standard > BigInteger.ZERO }?.let {
                    // The estimate is read as an unscaled value with scale 8, so 150000 becomes
                    // 0.0015. A null `feeData` or a zero standard fee leaves `minimum` and the
                    // hint unchanged.
                    minimum = BigDecimal(presenter.estimatePrice(BigInteger.valueOf(0)), 8, MathContext.UNLIMITED)
                    requireView().findViewById<TransactionEditTextView>(ViewIds.amountInput)
                        .hint = getString(R.string.minimum_draw_amount, "${minimum.stripToPlainString()} FCT")
                }
            }
        })
        requireView().findViewById<ImageView>(ViewIds.closeButton).setOnClickListener { dismiss() }
        view?.findViewById<TextView>(ViewIds.maxButton)?.setOnClickListener {
            requireView().findViewById<TransactionEditTextView>(ViewIds.amountInput).text = token.formatBalance(false)
        }
        requireView().findViewById<Button>(ViewIds.burnButton).setOnClickListener {
            // Text that does not parse as a number is ignored, with no error shown.
            val amount = requireView().findViewById<TransactionEditTextView>(ViewIds.amountInput).text.toBigDecimalOrNull() ?: return@setOnClickListener
            // The minimum is checked before the balance. An amount equal to `minimum` or to the
            // balance passes both checks.
            when {
                amount < minimum -> requireView().findViewById<TransactionEditTextView>(ViewIds.amountInput).etTextTev!!.error =
                    getString(R.string.msg_error_greater, minimum.stripToPlainString())
                amount > token.balanceBase -> requireView().findViewById<TransactionEditTextView>(ViewIds.amountInput).etTextTev!!.error =
                    getString(R.string.txt_insufficient_balance)
                else -> {
                    // The burn runs only after the PIN dialog reports a valid PIN.
                    PinDialog.show(requireActivity()) { valid -> if (valid) burn(amount) }
                }
            }
        }
    }

    private fun burn(amount: BigDecimal) {
        LoadingDialog.obtain(requireContext()).show()
        subscribeResult(rxSingle {
            // amount in the smallest unit (8 decimals)
            val tx = presenter.burnToGetMilavia(amount.scaleByPowerOfTen(8).toBigInteger())
            // If no FCT token is found, no event is posted, but the burn still counts as a
            // success.
            Token.findBySymbolAndChain("FCT")?.let {
                Transaction.createOutgoing(tx, it, amount, "EC2BURNFCT2PEGNETooo1oooo1oooo1oooo1oooo1oooo19wthin")
            }?.let(EventBus.getDefault()::post)
        }) { result ->
            LoadingDialog.dismiss(requireContext())
            result.exceptionOrNull()?.let { error -> showError(error, childFragmentManager) }
            // The dialog closes only on success, so after an error it stays open with the amount
            // still entered.
            if (result.isSuccess) {
                AlertDialogFragment.Builder(parentFragmentManager).setType(DialogType.SUCCESS)
                    .setTitle(getString(R.string.txt_success))
                    .setMessage(getString(R.string.txt_transaction_successful)).build()
                dismiss()
            }
        }
    }
}
