/*
 * Shows the details of one Transaction, passed through fragment arguments together with optional
 * base and quote currencies. bindTransaction fills the status, ids, failure styling, rate line and
 * fee breakdown, and hides the hash row when there is no crypto transaction id. Tapping the
 * transaction id or hash copies it to the clipboard and names the copied field in a toast. Unlike
 * the login dialog, this one can be cancelled.
 */
package app.drarera

import android.graphics.Point
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.extensions.getAppColor
import app.extensions.hide
import app.extensions.show
import app.extensions.safeDivide
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.drarera.Currency
import com.fenbefen.wallet.model.drarera.Transaction
import java.math.RoundingMode

class DrareRaTransactionDialog : DialogFragment() {
    companion object {
        private val tag: String = DrareRaTransactionDialog::class.java.name

        fun show(
            fragmentManager: FragmentManager,
            transaction: Transaction,
            currencyBase: Currency?,
            currencyQuote: Currency?
        ) {
            // Skips showing when a dialog with this tag is already attached.
            if (fragmentManager.findFragmentByTag(tag) == null) {
                DrareRaTransactionDialog().apply {
                    arguments = Bundle().apply {
                        // The "javaClass" key must match the one read back in onViewCreated, or
                        // nothing gets bound.
                        putParcelable("javaClass", transaction)
                        putParcelable("KEY_BASE", currencyBase)
                        putParcelable("KEY_QUOTE", currencyQuote)
                    }
                }.show(fragmentManager, tag)
            }
        }
    }

    private fun bindTransaction(
        transaction: Transaction,
        currencyBase: Currency?,
        currencyQuote: Currency?
    ) {
        // A failed transaction hides the success icon, and its failure reason is styled red and
        // bold below. For other transactions the failure reason view keeps whatever the layout
        // gives it.
        if (transaction.isFailed) {
            requireView().findViewById<View>(ViewIds.iv_success).hide()
        }

        requireView().findViewById<TextView>(ViewIds.tvStatus).text = transaction.status
        requireView().findViewById<TextView>(ViewIds.tvTransactionId).text = transaction.id
        requireView().findViewById<TextView>(ViewIds.tvCreatedAt).text = transaction.createdDate

        if (transaction.isFailed) {
            requireView().findViewById<TextView>(ViewIds.tvFailureReason).text = transaction.failureReason
            requireView().findViewById<TextView>(ViewIds.tvFailureReason).setTextColor(getAppColor(R.color.red))
            requireView().findViewById<TextView>(ViewIds.tvFailureReason).typeface = Typeface.DEFAULT_BOLD
        }

        // Both the label and the value are hidden for a null or empty hash, though the copy
        // listener is still attached to the hidden value.
        if (transaction.cryptoTransactionId.isNullOrEmpty()) {
            requireView().findViewById<View>(ViewIds.lblTransactionHash).hide()
            requireView().findViewById<View>(ViewIds.tvTransactionHash).hide()
        } else {
            requireView().findViewById<TextView>(ViewIds.tvTransactionHash).text = transaction.cryptoTransactionId
        }

        requireView().findViewById<View>(ViewIds.clSummary).show()

        // The rate line is set only when a quote amount exists. The rate is baseCurrencyAmount
        // divided through safeDivide with the base precision, which is null when currencyBase is
        // missing. A quote of 0.5 and a rate of 200 renders as "0.5 XYZ @ 200 ABC".
        if (transaction.quoteCurrencyAmount != null) {
            val rate = transaction.baseCurrencyAmount.safeDivide(
                transaction.quoteCurrencyAmount,
                currencyBase?.precision
            )
            // orEmpty leaves the code blank when a currency is missing instead of printing "null".
            requireView().findViewById<TextView>(ViewIds.tvQuoteAmount).text = "${transaction.quoteCurrencyAmount} ${currencyQuote?.upperCode.orEmpty()} @ $rate ${currencyBase?.upperCode.orEmpty()}"
        }

        // The base, fee, extra fee and total views are filled only when the base currency is
        // known.
        currencyBase?.let { currency ->
            requireView().findViewById<TextView>(ViewIds.tvBaseAmount).text = "${transaction.baseCurrencyAmount} ${currency.upperCode}"
            requireView().findViewById<TextView>(ViewIds.tvFeeAmount).text = "${transaction.feeAmount} ${currency.upperCode}"
            requireView().findViewById<TextView>(ViewIds.tvExtraFee).text = "${transaction.extraFeeAmount} ${currency.upperCode}"
            // The total is base plus fee plus extra fee, rounded half-even to the currency
            // precision. For example, 100.00 + 3.99 + 0.005 = 103.995 at precision 2 becomes
            // 104.00.
            requireView().findViewById<TextView>(ViewIds.tvTotal).text = "${transaction.baseCurrencyAmount
                .add(transaction.feeAmount)
                .add(transaction.extraFeeAmount).setScale(currency.precision, RoundingMode.HALF_EVEN)} ${currency.upperCode} "
        }
    }

    override fun onStart() {
        val window = dialog?.window ?: return super.onStart()

        val size = Point()

        window.windowManager.defaultDisplay.getSize(size)

        // Uses 90% of the display width, so a 1080 px wide screen gives 972 px. The transparent
        // background below leaves only the layout's own drawing visible.
        val width = (size.x * 0.9).toInt()

        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        window.setBackgroundDrawableResource(android.R.color.transparent)

        super.onStart()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_moon_pay_transaction_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back press and outside touches dismiss this dialog, in addition to ivClose.
        isCancelable = true

        // With null arguments or no transaction, the views keep their layout defaults. Missing
        // currencies are passed on as null.
        arguments?.let {
            val currencyBase = it.getParcelable<Currency>("KEY_BASE")
            val currencyQuote = it.getParcelable<Currency>("KEY_QUOTE")

            (it.getParcelable("javaClass") as Transaction?)?.let {
                bindTransaction(it, currencyBase, currencyQuote)
            }
        }

        requireView().findViewById<ImageView>(ViewIds.ivClose).apply {
            setOnClickListener { dismiss() }
        }

        // Copies the displayed id under the clip label "transactionId". The toast names the field
        // by reading the text of lblTransactionID.
        requireView().findViewById<TextView>(ViewIds.tvTransactionId).apply {
            setOnClickListener {
                ClipboardHelper.copyToClipboard(
                    "transactionId",
                    requireView().findViewById<TextView>(ViewIds.tvTransactionId).text.toString()
                )

                ToastHelper.showMessage(
                    getString(
                        R.string.msg_copy_alert,
                        requireView().findViewById<TextView>(ViewIds.lblTransactionID).text
                    )
                )
            }
        }

        // Works the same way for the hash, using the clip label "transactionHash" and the text of
        // lblTransactionHash.
        requireView().findViewById<TextView>(ViewIds.tvTransactionHash).apply {
            setOnClickListener {
                ClipboardHelper.copyToClipboard(
                    "transactionHash",
                    requireView().findViewById<TextView>(ViewIds.tvTransactionHash).text.toString()
                )

                ToastHelper.showMessage(
                    getString(
                        R.string.msg_copy_alert,
                        requireView().findViewById<TextView>(ViewIds.lblTransactionHash).text
                    )
                )
            }
        }
    }
}
