/*
 * Shows lending orders for one market as rows, each with a share-of-largest percentage computed
 * against the largest totalInterest of its own side. submitList finds one maximum for type 10 rows
 * and another for all other rows before passing the list on. onBindViewHolder reads those maxima,
 * so they must be recomputed whenever the list changes. A negative amount marks a row as a
 * last-price row, which gets its own layout and its own styling for pro users.
 */
package app.lending

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.hide
import adapter.ItemClickListener
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseListAdapter
import com.fenbefen.wallet.base.BaseViewHolder
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.OrderLending
import java.math.BigDecimal
import java.math.RoundingMode

class OrderLendingAdapter(
    private val market: Market,
    onClickItemListener: ItemClickListener<OrderLending>
) : BaseListAdapter<OrderLending, OrderLendingAdapter.LendingViewHolder>(
    onClickItemListener,
    OrderLending.DiffCallback()
) {
    class LendingViewHolder(binding: ViewDataBinding) : BaseViewHolder<OrderLending>(binding)

    private val orderViewType = 0
    private val lastPriceViewType = 1

    /**
     * Largest totalInterest among type 10 rows, used as the 100% reference for those rows; it
     * stays zero when no such row is present.
     */
    var primaryMaxAmount: BigDecimal = BigDecimal.ZERO
    /**
     * Largest totalInterest among rows of any other type, the 100% reference for them.
     */
    var secondaryMaxAmount: BigDecimal = BigDecimal.ZERO

    override fun submitList(list: List<OrderLending>) {
        // Both maxima are reset first so values from an earlier list cannot inflate the reference;
        // an empty list leaves them at zero.
        secondaryMaxAmount = BigDecimal.ZERO
        primaryMaxAmount = BigDecimal.ZERO

        list.forEach {
            val isPrimary = it.type == 10
            if (isPrimary && primaryMaxAmount < it.totalInterest) {
                primaryMaxAmount = it.totalInterest
            }

            if (!isPrimary && secondaryMaxAmount < it.totalInterest) {
                secondaryMaxAmount = it.totalInterest
            }
        }

        super.submitList(list)
    }

    override fun onBindViewHolder(holder: LendingViewHolder, position: Int) {
        val context = holder.itemView.context

        // Data binding variable id of the market
        (holder.setVariable(5, market))

        // Each row is scaled against the maximum of its own side, so type 10 rows never compare
        // against the other side's amounts.
        val totalInterest = if (getCurrentList()[position].type == 10) primaryMaxAmount else secondaryMaxAmount

        if (getItemViewType(position) == orderViewType) {
            // A zero maximum would make divide throw ArithmeticException, so every row then shows
            // 0. Otherwise 30 against a maximum of 80 gives 3000 / 80 = 37.5, which HALF_EVEN
            // rounds at the dividend's scale of 0 to 38.
            val p = if (totalInterest.signum() == 0) {
                0
            } else {
                (getCurrentList()[position].totalInterest
                    .multiply(BigDecimal(100))
                    .divide(totalInterest, RoundingMode.HALF_EVEN)).toInt()
            }

            // Data binding variable id of the row's share of the largest amount, in percent
            holder.setVariable(7, p)
        }

        super.onBindViewHolder(holder, position)

        if (getItemViewType(position) == lastPriceViewType) {
            if (AppFlags.isProUser()) {
                holder.itemView.findViewById<ImageView>(ViewIds.ivPrice).hide()
                // Pro last-price rows hide the price icon, color the texts with the background
                // color and fill the row with a green gradient for type 10 or a red one otherwise.
                val c = context.getThemeColor(R.attr.color_background)
                holder.itemView.findViewById<TextView>(ViewIds.tvLastPrice).setTextColor(c)
                holder.itemView.findViewById<TextView>(ViewIds.tvNegative).setTextColor(c)
                if (getCurrentList()[position].type == 10) {
                    holder.itemView.findViewById<LinearLayout>(ViewIds.layoutLastPrice)
                        .setBackgroundResource(R.drawable.btn_green_gradient)
                } else {
                    holder.itemView.findViewById<LinearLayout>(ViewIds.layoutLastPrice)
                        .setBackgroundResource(R.drawable.btn_red_gradient)
                }
            }

            // For every user, the negative marker is shown only while the market's dailyChange is
            // below zero.
            holder.itemView.findViewById<TextView>(ViewIds.tvNegative).visibility =
                if ((market.dailyChange < BigDecimal.ZERO)) View.VISIBLE else View.GONE
        } else if (AppFlags.isProUser()) {
            if (getCurrentList()[position].type == 10) {
                // Pro order rows draw the amount text with an increase gradient for type 10 and a
                // decrease gradient otherwise, with the light and full colors in reverse order.
                holder.itemView.findViewById<TextView>(ViewIds.tvAmount).applyGradient(
                    context.getThemeColor(R.attr.color_increase),
                    context.getThemeColor(R.attr.color_increase_light)
                )
            } else {
                holder.itemView.findViewById<TextView>(ViewIds.tvAmount).applyGradient(
                    context.getThemeColor(R.attr.color_decrease_light),
                    context.getThemeColor(R.attr.color_decrease)
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LendingViewHolder {
        // Any view type other than orderViewType inflates the last-price layout.
        return if (viewType == orderViewType) {
            LendingViewHolder(inflateBinding(parent, R.layout.item_order_lending))
        } else {
            LendingViewHolder(inflateBinding(parent, R.layout.item_last_price_lending))
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A negative amount marks a last-price row; zero and positive amounts are ordinary order
        // rows.
        return if (getCurrentList()[position].amount < BigDecimal.ZERO) {
            lastPriceViewType
        } else {
            orderViewType
        }
    }
}
