/*
 * Lists a user's orders as rows showing side, price, amount and a status action. OrderViewHolder
 * looks up its views once per inflation, and bind rewrites their text, colors and click listeners
 * for each order. The pro flag chooses the row layout, gradient or flat side colors, and the
 * action's background. The adapter mutates the caller's list: updateOrders replaces it and rebinds
 * all rows, while removeOrder removes one order and animates only that row.
 */
package app.order.lending

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.getAppColor
import app.extensions.getThemeColor
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Order

/**
 * orders is the caller's list by reference, so removeOrder and updateOrders change that same list
 * object.
 */
class OrderListAdapter(
    private val orders: MutableList<Order> = mutableListOf(),
    private val itemClickListener: (Order) -> Unit,
    private val onClickCancel: (Order) -> Unit
) : RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

    /**
     * The views are looked up once, when the holder is created, so both row layouts must contain
     * all five ids.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val sideText: TextView = itemView.findViewById(R.id.tvSide)
        private val priceText: TextView = itemView.findViewById(R.id.tvPrice)
        private val totalText: TextView = itemView.findViewById(R.id.tvTotal)
        private val actionText: TextView = itemView.findViewById(R.id.tvAction)
        private val mainLayout: LinearLayout = itemView.findViewById(R.id.llMain)

        fun bind(orderInfo: Order, itemClickListener: (Order) -> Unit, onClickCancel: (Order) -> Unit) {
            with(itemView.context) {
                // Every side other than BUY is shown as a sell.
                when (orderInfo.side) {
                    Order.OrderSide.BUY -> {
                        sideText.text = getString(R.string.buy)
                        if (AppFlags.isProUser())
                            sideText.applyGradient(getThemeColor(R.attr.color_increase_light), getThemeColor(R.attr.color_increase))
                        else
                            sideText.setTextColor(getAppColor(R.color.green_1))
                    }
                    else -> {
                        sideText.text = getString(R.string.sell)
                        if (AppFlags.isProUser())
                        sideText.applyGradient(getThemeColor(R.attr.color_decrease_light), getThemeColor(R.attr.color_decrease))
                        else
                            sideText.setTextColor(getAppColor(R.color.red))
                    }
                }


                // Limit orders show their price to 8 decimals, and every other order type shows
                // the literal text "MARKET".
                if (orderInfo.type == Order.OrderType.LIMIT)
                    priceText.text = orderInfo.price.formatWithUnit(inflateFuLengthDecimal = 8)
                else
                    priceText.text = Order.OrderType.MARKET.name
                totalText.text = orderInfo.amount.formatWithUnit(inflateFuLengthDecimal = 4)

                // Only opened orders get a cancel handler. Other statuses clear the listener, so a
                // recycled row cannot cancel an order it no longer shows.
                when (orderInfo.status) {
                    Order.OrderStatus.OPENED -> {
                        actionText.text = getString(R.string.btn_cancel)
                        if (!AppFlags.isProUser())
                        actionText.setTextColor(getAppColor(R.color.red))
                        actionText.setOnClickListener { onClickCancel.invoke(orderInfo) }
                    }

                    else -> {
                        // The status name is lowercased and then capitalized, so a display name
                        // "FINISHED" becomes "Finished".
                        actionText.text =
                            orderInfo.status.getDisplayName(itemView.context).toLowerCase().capitalize()
                        if (!AppFlags.isProUser())
                        actionText.setTextColor(getAppColor(R.color.red))
                        actionText.setOnClickListener(null)
                    }
                }

                // Pro rows set the action's background by status; an unlisted status leaves the
                // background unchanged.
                if (AppFlags.isProUser()) {
                    when (orderInfo.status) {
                        Order.OrderStatus.OPENED -> actionText.setBackgroundResource(
                            R.drawable.btn_red_gradient
                        )

                        Order.OrderStatus.FAILED -> actionText.setBackgroundResource(
                            R.drawable.btn_grey_gradient
                        )

                        Order.OrderStatus.FINISHED -> actionText.setBackgroundResource(
                            R.drawable.btn_primary_gradient
                        )

                        Order.OrderStatus.CANCELLED -> actionText.setBackgroundResource(
                            R.drawable.btn_grey_gradient
                        )

                        else -> {}
                    }
                }

                mainLayout.setOnClickListener { itemClickListener.invoke(orderInfo) }
            }
        }
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(orders[position], itemClickListener, onClickCancel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val layoutRes = if (AppFlags.isProUser()) R.layout.list_item_order_pro else R.layout.list_item_order
        val view = LayoutInflater.from(parent.context).inflate(
            layoutRes,
            parent,
            false
        )
        return OrderViewHolder(view)
    }

    /**
     * indexOf compares by equals and returns -1 when the order is absent, in which case nothing
     * changes; only the first equal order is removed.
     */
    fun removeOrder(orderInfo: Order) {
        val indexOf = orders.indexOf(orderInfo)
        if(indexOf > -1 && indexOf < orders.size) {
            orders.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    fun updateOrders(newList: List<Order>) {
        orders.clear()
        orders.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount() = orders.size
}
