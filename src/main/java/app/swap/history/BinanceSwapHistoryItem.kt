/*
 * Renders one bridge order as a list cell showing the deposit amount with symbol and network, the
 * addresses, a summary, the network fee and the deposit timeout, plus a status icon and two
 * optional transaction links. The pro flag selects the layout. Tapping the status icon shows a
 * tooltip with the raw status text, and each link button opens its URL in WebViewActivity.
 */
package app.swap.history

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.config.DateFormats
import app.extensions.formatWithUnit
import app.settings.DateUtils
import app.settings.TooltipFactory
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import midas.service.binancebridge.Order

class BinanceSwapHistoryItem(val order: Order) : CellAdapter<Order>(order) {

    override fun getLayoutId(): Int =
        if (AppFlags.isProUser()) R.layout.item_binance_swap_history_pro
        else R.layout.item_binance_swap_history

    override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val view = holder.view
        view.findViewById<TextView>(ViewIds.tvDepositAmount).text =
            formatWithUnit(order.depositAmount, symbol = "${order.symbol} (${order.depositNetwork})")
        view.findViewById<TextView>(ViewIds.tvDepositAddress).text = order.depositAddress
        view.findViewById<TextView>(ViewIds.tvToAddress).text = order.toAddress
        view.findViewById<TextView>(ViewIds.tvSummary).text = order.summary()
        view.findViewById<TextView>(ViewIds.tvNetworkFee).text =
            formatWithUnit(order.networkFee, symbol = order.symbol)
        view.findViewById<TextView>(ViewIds.tvDepositTimeout).text =
            DateUtils.formatTimestamp(order.depositTimeoutAt, DateFormats.instance.dateTimeFormat)


        // Completed takes precedence over pending, and an order that is neither gets the plain
        // circle drawable.
        val imgLink = if (order.isCompleted) {
            R.drawable.ic_success
        } else {
            if (order.isPending) {
                R.drawable.ic_time
            } else {
                R.drawable.circular_textview
            }
        }

        val imgSwapStatus = view.findViewById<ImageView>(ViewIds.imgSwapStatus)
        imgSwapStatus.setImageResource(imgLink)
        // Listeners are reassigned on every bind, so a recycled view acts on the order it
        // currently shows.
        imgSwapStatus.setOnClickListener { openTokenDialog(order, it) }

        val imgDeposit = view.findViewById<ImageView>(ViewIds.btnDepositLink)
        // A link button is hidden when its link is empty, so its click handler cannot fire without
        // a URL.
        imgDeposit.visibility = if (order.depositTxLink.isNotEmpty()) View.VISIBLE else View.GONE
        imgDeposit.setOnClickListener { openDepositLink(context, order, it) }

        val imgSwap = view.findViewById<ImageView>(ViewIds.btnSwapLink)
        imgSwap.visibility = if (order.swapTxLink.isNotEmpty()) View.VISIBLE else View.GONE
        imgSwap.setOnClickListener { openSwapLink(context, order, it) }

    }

    private fun openTokenDialog(order: Order, v: View) {
        // The status string is shown as it is, without being mapped to another label.
        val popupText = order.status

        TooltipFactory.createTooltipBuilder(v.context)
            .anchorView(v)
            .text(popupText)
            .build()
            .show()
    }

    private fun openDepositLink(context: Context, order: Order, v: View) {
       // The context passed to bindView starts the activity, and the clicked view is not used.
       WebViewActivity.start(context, order.depositTxLink)
    }

    private fun openSwapLink(context: Context, order: Order, v: View) {
        WebViewActivity.start(context, order.swapTxLink)
    }
}
