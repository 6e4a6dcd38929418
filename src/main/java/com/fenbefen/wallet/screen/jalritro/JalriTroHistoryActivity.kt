/*
 * Shows locally stored JalritroPayment records in a list and refreshes any that have not reached a
 * final state. loadPayments first renders every stored payment. It then asks the payment gateway
 * for the current status of each CREATED or PENDING one. It writes each answer back into the
 * payment's Realm and redraws that row. PaymentItem binds one payment into a row, colours its
 * status and opens the transaction in a block explorer on tap.
 */
package com.fenbefen.wallet.screen.jalritro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.text.Spanned
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import app.config.CoinType
import app.extensions.getAppColor
import app.extensions.resolveThemeAttr
import wallet.model.JalritroPayment
import app.payment.PaymentGatewayRepository as JalriTroRepository
import app.setup.ViewIds
import app.midas.api.subscribeIoMainResult

class JalriTroHistoryActivity : BackButtonActivity() {

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, JalriTroHistoryActivity::class.java))
        }
    }

    override fun getLayoutId(): Int
        = R.layout.activity_mcash_pay_history

    override fun initViews() {
        loadPayments()
    }

    private fun loadPayments() {
        val payments = JalritroPayment.findAll()
        // Rows are shown right away from stored data, before any network result arrives.
        findViewById<EmptyRecyclerView>(ViewIds.recyclerView).addCellsFrom(payments) { PaymentItem(it) }
        payments.forEach { payment ->
            if (payment.status == "CREATED" || payment.status == "PENDING") {
                JalriTroRepository.getPaymentById(payment.paymentID)
                    .subscribeIoMainResult { payInfo ->
                        if (isFinishing || isDestroyed) return@subscribeIoMainResult
                        // Failures are only logged. The row keeps its stored status.
                        payInfo.exceptionOrNull()?.printStackTrace()
                        payInfo.onSuccess { paymentResponse ->
                            payment.realm.executeTransaction {
                                payment.status = paymentResponse.status
                            }
                            // The row is found again by the payment's position in the loaded list,
                            // so only that one cell is rebound.
                            findViewById<EmptyRecyclerView>(ViewIds.recyclerView).updateCell(payments.indexOf(payment), payment)
                        }
                    }
            }
        }
    }

    inner class PaymentItem(val payment: JalritroPayment) : CellAdapter<JalritroPayment>(payment) {
        override fun bind(holder: CellViewHolder, position: Int, context: Context, item: Any?) {
            holder.itemView.apply {
                findViewById<TextView>(ViewIds.tvPaymentId).text = buildLabel("PaymentId: ", payment.paymentID)
                findViewById<TextView>(ViewIds.tvStatus).text = payment.status
                // FAILED is red and COMPLETED is green. Any other status, such as PENDING, uses
                // the theme's secondary text colour.
                when (payment.status) {
                    "FAILED" -> {
                        findViewById<TextView>(ViewIds.tvStatus).setTextColor(getAppColor(R.color.red))
                    }
                    "COMPLETED" -> {
                        findViewById<TextView>(ViewIds.tvStatus).setTextColor(getAppColor(R.color.green_1))
                    }
                    else -> {
                        findViewById<TextView>(ViewIds.tvStatus).setTextColor(getAppColor(holder.itemView.context.resolveThemeAttr(R.attr.secondary_text_color)))
                    }
                }
                findViewById<TextView>(ViewIds.tvPrice).text = buildLabel("Price: ", payment.priceUnit)
                findViewById<TextView>(ViewIds.tvAmount).text = buildLabel("Amount: ", payment.amountUnit)
                findViewById<TextView>(ViewIds.tvTxHash).text = payment.txHash
                findViewById<TextView>(ViewIds.tvTxHash).paintFlags = findViewById<TextView>(ViewIds.tvTxHash).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                findViewById<TextView>(ViewIds.tvTxHash).setOnClickListener {
                    // chain must match a CoinType constant name exactly, or valueOf throws. The
                    // URL is the explorer prefix with the hash appended.
                    val url = CoinType.valueOf(payment.chain).explorerUrl + payment.txHash
                    WebViewActivity.start(context, url)
                }
            }
        }

        private fun buildLabel(label: String, value: String): Spanned {
            // The label is bold and the value is plain. For example, ("Price: ", "1.5") gives the
            // markup <b>Price: </b>1.5.
            return Html.fromHtml("<b>$label</b>$value")
        }

        override fun getLayoutId() = R.layout.item_jalritro_history
    }
}
