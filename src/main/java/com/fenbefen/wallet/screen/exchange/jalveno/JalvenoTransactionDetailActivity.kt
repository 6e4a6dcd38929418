/*
 * Shows one exchange transaction passed in as JSON in the launching intent. start encodes it under
 * a key built from JalvenoTransaction.toString(), and the lazy transaction property decodes it
 * with the same Json settings before the view model is built from it. initViews shows the ID with
 * a copy action, then puts a waiting or a result fragment into flContent depending on isWaiting. A
 * waiting transaction also triggers a fresh estimate whose notice appears in a warning dialog.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import app.approve.DialogType
import app.jalveno.JalvenoTransactionResultFragment
import app.jalveno.JalvenoTransactionViewModel
import app.jalveno.TransactionWaitingFragment
import app.jalveno.isWaiting
import app.config.AppFlags
import app.extensions.getCapitalizedString
import app.extensions.rxSingle
import app.extensions.showMessageDialog
import app.midas.api.subscribeIoMainResult
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.setup.ViewIds
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import midas.base.http.withJsonDefaults
import midas.service.jalveno.JalvenoSDK
import midas.service.jalveno.JalvenoTransaction

class JalvenoTransactionDetailActivity : BackButtonActivity() {

    companion object {

        /**
         * Encoder and decoder both use Json.withJsonDefaults(), so their settings match.
         */
        fun start(context: Context, transaction: JalvenoTransaction) {
            val intent = Intent(context, JalvenoTransactionDetailActivity::class.java)
            intent.putExtra(
                JalvenoTransaction.toString(),
                Json.withJsonDefaults().encodeToString(transaction)
            )
            context.startActivity(intent)
        }
    }

    /**
     * Decoded on first access; a missing extra throws at !!, so the activity has to be launched
     * through start.
     */
    val transaction by lazy {
        intent.getStringExtra(JalvenoTransaction.toString())!!.run {
            Json.withJsonDefaults().decodeFromString(JalvenoTransaction.serializer(), this)
        }
    }

    /**
     * The factory reads transaction, so the first access to viewModel is what triggers the decode.
     */
    private val viewModel by viewModels<JalvenoTransactionViewModel> {
        JalvenoTransactionViewModel.JalvenoTransactionViewModelFactory(transaction)
    }

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.activity_jalveno_transaction_detail_pro
        else R.layout.activity_jalveno_transaction_detail

    override fun initViews() {
        findViewById<TextView>(ViewIds.tvTransactionId).text = "Transaction ID: %s".format(viewModel.transaction.id)
        findViewById<AppCompatImageView>(ViewIds.ivCopy).setOnClickListener(::onCopyTransactionId)

        showTransactionDetail()
        loadAd(findViewById<AdView>(ViewIds.adView))

    }

    private fun onCopyTransactionId(view: View?) {
        ClipboardHelper.copyToClipboard("transactionId", viewModel.transaction.id)
        ToastHelper.showMessage(getCapitalizedString(R.string.msg_copy_alert, "Transaction ID"))
    }

    /**
     * replace keeps at most one content fragment in flContent at a time.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.flContent, fragment)
            .commit()
    }

    private fun showTransactionDetail() {
        // A waiting transaction gets a fresh estimate for the same currencies and expected amount,
        // and its notice for the sent currency, if any, is shown in a warning dialog.
        if (viewModel.transaction.isWaiting()) {
            // The waiting screen is shown at once, whatever the estimate's outcome.
            showFragment(TransactionWaitingFragment.newInstance())

            rxSingle {
                val transaction = viewModel.transaction
                // toPlainString avoids exponent form, e.g. an amount of 1E+3 is sent as "1000".
                JalvenoSDK.estimateExchange(
                    transaction.currencyFrom,
                    transaction.currencyTo,
                    transaction.amountExpectedFrom.toPlainString()
                )
            }.subscribeIoMainResult {
                val estimation = it.getOrNull()
                // A failed estimate yields null and shows nothing. An empty notice or the literal
                // text "null" is also skipped.
                estimation?.message?.takeIf {
                    it.isNotEmpty() && it != "null"
                }?.also {
                    it.showMessageDialog(
                        supportFragmentManager,
                        DialogType.WARNING
                    )
                }
            }

        } else {
            // Every transaction that is not waiting gets the result fragment.
            showFragment(JalvenoTransactionResultFragment.newInstance())
        }
    }
}
