/*
 * Shows the summary of a pending exchange and submits it when the user confirms. All values come
 * from the view model scoped to the hosting activity, which JalvenoCreateTransactionActivity
 * builds from its intent. Confirming shows a loading dialog and runs createTransaction through
 * subscribeIoMainResult. On success it shows a success dialog whose dismissal opens the
 * transaction detail, posts an update event for the history and finishes the activity.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.content.Context
import android.view.View
import androidx.fragment.app.activityViewModels
import app.jalveno.JalvenoCreateTransactionViewModel
import app.jalveno.JalvenoHistoryFragment.UpdateJalvenoTransactions as UpdateJalvenoTransactionsEvent
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import app.config.AppFlags
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.extensions.formatDecimal
import app.extensions.formatFixed
import app.extensions.formatFixedTrimmed
import app.extensions.logError
import kotlinx.android.synthetic.main.fragment_jalveno_confirm_transaction.*
import org.greenrobot.eventbus.EventBus
import app.midas.api.subscribeIoMainResult

class JalvenoConfirmTransactionFragment : BaseFragment() {

    private val viewModel: JalvenoCreateTransactionViewModel by activityViewModels()

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.fragment_jalveno_confirm_transaction_pro else R.layout.fragment_jalveno_confirm_transaction

    private fun onConfirmClicked(context: Context, view: View) {
        LoadingDialog.show(context)

        subscribeIoMainResult(viewModel.createTransaction()) { result ->
            LoadingDialog.dismiss(context)

            // A failure is only logged once the loading dialog closes. The user stays on this
            // screen, and the confirm button can be tapped again.
            result.exceptionOrNull()?.logError()

            if (result.isSuccess) {
                // getOrThrow cannot throw here because isSuccess was checked.
                val transaction = result.getOrThrow()
                AlertDialogFragment.Builder(childFragmentManager)
                    .setType(DialogType.SUCCESS)
                    .setMessage(getString(R.string.make_payment_successful))
                    .setOnDismissListener {
                        // These steps run only after the success dialog is dismissed. The detail
                        // screen opens and the history learns of the new transaction before the
                        // creation activity finishes.
                        JalvenoTransactionDetailActivity.start(context, transaction)
                        EventBus.getDefault()
                            .post(UpdateJalvenoTransactionsEvent(transaction, true))
                        requireActivity().finish()
                    }
                    .build()
            }
        }
    }

    override fun onContextReady(context: Context) {
        val estimation = viewModel.estimation

        fromAmountText.text = viewModel.fromAmount.formatDecimal(decimal = 8)
        toAmountText.text = estimation.estimatedAmount.toBigDecimal().formatDecimal(decimal = 8)
        fromCurrencyText.text = viewModel.from
        toCurrencyText.text = viewModel.to
        destinationLabel.text = getString(R.string.destination_address, "").trim() + ":"
        payoutAddressText.text = viewModel.payoutAddress
        rateText.text = "1 %s = %s %s".format(
            viewModel.from,
            formatFixed(estimation.rate, 6),
            viewModel.to
        )
        feeText.text = "%s %s".format(
            formatFixed(estimation.fee, 6),
            viewModel.to
        )
        // Unlike the fee and the rate, the expected amount is formatted with trimming turned on.
        expectedText.text = "%s %s".format(
            formatFixedTrimmed(estimation.estimatedAmount, 6, trim = true),
            viewModel.to
        )
        extraIdText.text = viewModel.extraId

        confirmButton.setOnClickListener { onConfirmClicked(context, it) }

        loadAdBanner(adView)
    }
}
