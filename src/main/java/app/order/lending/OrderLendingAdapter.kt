/*
 * Lists lending orders, one row per order, with side, amount, interest, term and a status or
 * cancel cell. The adapter owns a mutable list: setOrders replaces it wholesale, and removeOrder
 * deletes one entry and notifies only that position. AppFlags.isProUser() chooses the row layout
 * and the styling, gradients and status backgrounds for pro users and plain text colors otherwise.
 * A click on the row's main layout calls itemClickListener, and a click on the action cell calls
 * onClickCancel, but only for OPENED orders.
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
 * The list reference is kept as given, so a list the caller passes in is the one that setOrders
 * and removeOrder modify.
 */
class OrderLendingAdapter(
        private val orders: MutableList<Order> = mutableListOf()
,   private val itemClickListener: (Order) -> Unit
,   private val onClickCancel: (Order) -> Unit
) : RecyclerView.Adapter<OrderLendingAdapter.OrderViewHolder>()
{
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int)
    {
        holder.bind(orders[position], itemClickListener, onClickCancel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : OrderViewHolder
    {
        val layout =
                if (AppFlags.isProUser()) R.layout.list_item_orde_lending_pro
                else R.layout.list_item_orde_lending

        val view = LayoutInflater.from(parent.context)
                .inflate(layout, parent, false)

        return OrderViewHolder(view)
    }

    fun removeOrder(orderInfo: Order)
    {
        // indexOf finds the first element equal to orderInfo; if none exists it returns -1 and
        // nothing is removed.
        val indexOf = orders.indexOf(orderInfo)
        if (indexOf > -1 && indexOf < orders.size)
        {
            orders.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }

    fun setOrders(newList: List<Order>)
    {
        orders.clear()
        orders.addAll(newList)
        // Every row is rebound, since the whole list may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = orders.size

    /**
     * The child views are looked up once, when the holder is created, and reused on every bind.
     */
    class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        private val sideView: TextView = itemView.findViewById(R.id.tvSide)
        private val amountView: TextView = itemView.findViewById(R.id.tvAmount)
        private val interestView: TextView = itemView.findViewById(R.id.tvInterest)
        private val termView: TextView = itemView.findViewById(R.id.tvTerm)
        private val actionView: TextView = itemView.findViewById(R.id.tvAction)
        private val mainLayout: LinearLayout = itemView.findViewById(R.id.llMain)

        fun bind(
                orderInfo: Order
            ,   itemClickListener: (Order) -> Unit
            ,   onClickCancel: (Order) -> Unit
        )
        {
            val context  = itemView.context

            // Pro borrow gradients run from light to full increase color, while lend gradients run
            // from full to light decrease color.
            when (orderInfo.side)
            {
                Order.OrderSide.BUY ->
                {
                    sideView.setText(R.string.borrow)

                    if(AppFlags.isProUser())
                        sideView.applyGradient(
                                getThemeColor(context, R.attr.color_increase_light),
                                getThemeColor(context, R.attr.color_increase)
                        )
                    else
                        sideView.setTextColor(getAppColor(R.color.green_1))
                }
                else ->
                {
                    sideView.setText(R.string.lend)

                    if(AppFlags.isProUser())
                        sideView.applyGradient(
                                getThemeColor(context, R.attr.color_decrease),
                                getThemeColor(context, R.attr.color_decrease_light)
                        )
                    else
                        sideView.setTextColor(getAppColor(R.color.red))
                }
            }
            // The amount is shown with at most 4 fraction digits.
            amountView.text = orderInfo.amount.formatWithUnit(maximumFractionDigits = 4)

            // Only LIMIT orders show their price as interest; every other type shows the enum name
            // "MARKET" as-is.
            if (orderInfo.type == Order.OrderType.LIMIT)
                interestView.text = orderInfo.price.formatWithUnit(maximumFractionDigits = 8).toString()
            else
                interestView.text = Order.OrderType.MARKET.name

            termView.text = orderInfo.remain.formatWithUnit(maximumFractionDigits = 4)

            // OPENED rows become a cancel button, while other statuses show their display name
            // lowercased and then capitalized, for example "FINISHED" becomes "Finished".
            when (orderInfo.status)
            {
                Order.OrderStatus.OPENED ->
                {
                    actionView.setText(R.string.btn_cancel)
                    if(!AppFlags.isProUser())
                        actionView.setTextColor(getAppColor(R.color.red))
                    actionView.setOnClickListener {

                        onClickCancel(orderInfo)

                    }
                }
                else ->
                {
                    // The listener is cleared so that a recycled row that last showed an OPENED
                    // order cannot trigger a cancel for this one.
                    actionView.setOnClickListener(null)
                    actionView.text = orderInfo.status.getDisplayName(
                            itemView.context
                    ).toLowerCase().capitalize()

                    if(!AppFlags.isProUser())
                        actionView.setTextColor(getAppColor(R.color.red))
                }
            }
            if(AppFlags.isProUser())
            {
                val strokeColor = getThemeColor(itemView.context!!, R.attr.color_background)
                // Only these four statuses get a background here; any other status leaves the
                // action cell's background unchanged.
                when(orderInfo.status)
                {
                    Order.OrderStatus.OPENED ->
                    {  actionView.setBackgroundResource(R.drawable.btn_red_gradient)  }
                    Order.OrderStatus.FAILED ->
                    {  actionView.setBackgroundResource(R.drawable.btn_grey_gradient) }
                    Order.OrderStatus.FINISHED ->
                    {  actionView.setBackgroundResource(R.drawable.btn_primary_gradient) }
                    Order.OrderStatus.CANCELLED ->
                    {  actionView.setBackgroundResource(R.drawable.btn_grey_gradient) }
                    else -> {}
                }
            }
            // The listener is set on every bind, so its lambda captures the order currently bound
            // to this row.
            mainLayout.setOnClickListener {
                itemClickListener(orderInfo)
            }
        }
    }

}
