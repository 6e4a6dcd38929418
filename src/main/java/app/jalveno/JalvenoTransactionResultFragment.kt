/*
 * Shows the outcome of an exchange transaction held by the JalvenoTransactionViewModel shared with
 * the host activity. The layout is picked by the pro flag, and onContextReady reads the
 * transaction once and fills the views. A finished transaction gets its amounts, dates and
 * underlined hash values that copy to the clipboard on tap. Any other transaction gets a warning
 * icon and a zero received amount, and its sent and output-hash rows are hidden.
 */
package app.jalveno

import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import app.config.AppFlags
import app.extensions.getCapitalizedString
import app.settings.ClipboardHelper
import app.settings.DateUtils
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment

class JalvenoTransactionResultFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this reads whatever transaction the activity-level instance
     * already holds.
     */
    private val viewModel: JalvenoTransactionViewModel by activityViewModels()

    /**
     * Both layouts are expected to carry every id looked up in onContextReady, since none of those
     * lookups is null-checked.
     */
    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.fragment_jalveno_transaction_result_pro
        } else {
            R.layout.fragment_jalveno_transaction_result
        }
    }

    override fun onContextReady(context: Context) {
        val transaction = viewModel.transaction

        requireView().findViewById<TextView>(R.id.id_receiver_address).text = transaction.payoutAddress

        // The status icon and progress bar are exclusive: an in-progress transaction shows only
        // the spinner.
        requireView().findViewById<View>(R.id.ivStatus).visibility =
            if (transaction.isInProgress()) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.progressBar).visibility =
            if (transaction.isInProgress()) View.VISIBLE else View.GONE

        // Default text, replaced below unless the transaction is still in progress, so only that
        // case shows the raw status.
        requireView().findViewById<TextView>(R.id.id_transaction_result_guidance).text =
            transaction.status.capitalize()

        if (transaction.isFinished()) {
            requireView().findViewById<TextView>(R.id.id_transaction_result_guidance).text =
                getString(R.string.transaction_is_completed)

            requireView().findViewById<TextView>(R.id.id_sent_amount).text = "%s %s".format(
                transaction.amountFrom, transaction.currencyFrom.toUpperCase()
            )

            requireView().findViewById<TextView>(R.id.id_received_amount).text = "%s %s".format(
                transaction.amountTo, transaction.currencyTo.toUpperCase()
            )

            // Timestamps are treated as seconds and scaled to milliseconds, so 1700000000 becomes
            // 1700000000000. A zero value falls back to the current time.
            requireView().findViewById<TextView>(R.id.id_date_received).text =
                DateUtils.formatMillis(if (transaction.moneyReceived == 0L) System.currentTimeMillis() else transaction.moneyReceived * 1000)

            requireView().findViewById<TextView>(R.id.id_input_hash_value).text = transaction.payinHash

            // ORing keeps the existing paint flags and adds the underline.
            requireView().findViewById<TextView>(R.id.id_input_hash_value).paintFlags =
                requireView().findViewById<TextView>(R.id.id_input_hash_value).paintFlags or Paint.UNDERLINE_TEXT_FLAG

            requireView().findViewById<TextView>(R.id.id_input_hash_value).setOnClickListener {
                // With a null hash the tap does nothing, and no toast is shown.
                transaction.payinHash?.let { hash ->
                    ClipboardHelper.copyToClipboard("inputHash", hash)
                    ToastHelper.showMessage(
                        getCapitalizedString(
                            R.string.msg_copy_alert,
                            getString(R.string.input_hash)
                        )
                    )
                }
            }

            // Uses the same seconds-to-milliseconds scaling and zero fallback as the received
            // date.
            requireView().findViewById<TextView>(R.id.id_date_sent).text =
                DateUtils.formatMillis(if (transaction.moneySent == 0L) System.currentTimeMillis() else transaction.moneySent * 1000)

            requireView().findViewById<TextView>(R.id.id_output_hash_value).text = transaction.payoutHash

            requireView().findViewById<TextView>(R.id.id_output_hash_value).paintFlags =
                requireView().findViewById<TextView>(R.id.id_output_hash_value).paintFlags or Paint.UNDERLINE_TEXT_FLAG

            requireView().findViewById<TextView>(R.id.id_output_hash_value).setOnClickListener {
                transaction.payoutHash?.let { hash ->
                    ClipboardHelper.copyToClipboard("outputHash", hash)
                    ToastHelper.showMessage(
                        getCapitalizedString(
                            R.string.msg_copy_alert,
                            getString(R.string.output_hash)
                        )
                    )
                }
            }

        } else {
            // Set even while in progress, though ivStatus is hidden then.
            requireView().findViewById<ImageView>(R.id.ivStatus).setImageResource(R.drawable.ic_warning_wallet)

            // Only a transaction that is neither finished nor in progress is reported as payment
            // not received.
            if (!transaction.isInProgress()) {
                requireView().findViewById<TextView>(R.id.id_transaction_result_guidance).text =
                    getString(R.string.payment_was_not_received)
            }

            requireView().findViewById<TextView>(R.id.id_sent_amount).text = formatPayinAmount(transaction)

            requireView().findViewById<View>(R.id.clFrom).visibility = View.GONE

            // Shows zero in the target currency, for example "0 BTC" when currencyTo is "btc".
            requireView().findViewById<TextView>(R.id.id_received_amount).text = "0 %s".format(
                transaction.currencyTo.toUpperCase()
            )

            // The money-sent and output-hash labels and rows are all hidden in this branch.
            requireView().findViewById<View>(R.id.tvMoneySentLabel).visibility = View.GONE

            requireView().findViewById<View>(R.id.llMoneySent).visibility = View.GONE

            requireView().findViewById<View>(R.id.tvOutputHashLabel).visibility = View.GONE

            requireView().findViewById<View>(R.id.llOutputHash).visibility = View.GONE
        }
    }

    companion object {
        /**
         * Takes no arguments because all data comes from the shared view model.
         */
        fun newInstance(): JalvenoTransactionResultFragment {
            return JalvenoTransactionResultFragment()
        }
    }

}
