/*
 * Binds one SwftOrder to a list row, choosing the pro or standard layout from AppFlags.
 * bindViewHolder fills in the amounts, fee, start date and a status icon, and tapping the icon
 * shows a tooltip with the order's trade state label.
 */
package app.cyrivo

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
import midas.service.swft.SwftOrder

class SwftOrderItem(item: SwftOrder) : CellAdapter<SwftOrder>(item) {

    val order: SwftOrder = item

    override fun getLayoutResource(): Int {
        // The layout is chosen on every call, and both layouts are filled through the same ViewIds
        // in bindViewHolder.
        return when (AppFlags.isProUser()) {
            true -> R.layout.item_swftorder_pro
            false -> R.layout.item_swftorder
        }
    }

    override fun bindViewHolder(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val viewHolder = holder.containerView

        // Shows the amount followed by the coin code, for example "1.5 ETH".
        viewHolder.findViewById<TextView>(ViewIds.tvFromAmount).text = "${order.fromCoinAmt} ${order.fromCoinCode}"
        viewHolder.findViewById<TextView>(ViewIds.tvToAmount).text = "${order.toCoinAmt} ${order.toCoinCode}"
        // The fee is labelled with the source coin's code, not the target coin's code.
        viewHolder.findViewById<TextView>(ViewIds.tvFee).text = order.feeCoinAmt.formatWithUnit(symbol = order.fromCoinCode)
        viewHolder.findViewById<TextView>(ViewIds.tvDate).text = DateUtils.formatTimestamp(order.beginDate, DateFormats.instance.dateTimeFormat)

        // A complete order gets the success icon even if it is also pending. Any other state gets
        // the plain circle.
        val image = when {
            order.isComplete -> R.drawable.ic_success
            order.isPending -> R.drawable.ic_time
            else -> R.drawable.circular_textview
        }

        viewHolder.findViewById<ImageView>(ViewIds.imvStatus).setImageResource(image)
        // The listener is set again on every bind, so a recycled view shows the tooltip for the
        // order it is bound to now.
        viewHolder.findViewById<ImageView>(ViewIds.imvStatus).setOnClickListener(::onItemClick)
    }

    private fun onItemClick(view: View) {
        TooltipFactory.createTooltipBuilder(view.context)
                .anchorView(view)
                .text(order.tradeStateLabel)
                .showArrow(true)
                .build().show()
    }

}
