/*
 * Binds order-book rows of MarketPrice into a RecyclerView, choosing one of two layouts per row
 * and setting data-binding variables for the market and a fill percentage. submitList records the
 * largest total among buy rows and among sell rows before passing the list to the base adapter.
 * onBindViewHolder then scales each row's total against the maximum for its side. For pro users,
 * last-price rows get a green or red background and other rows get gradient price text, chosen by
 * side.
 */
package app.orderlist

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.getThemeColor
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseListAdapter
import com.fenbefen.wallet.base.BaseViewHolder
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.MarketPrice
import java.math.BigDecimal
import java.math.RoundingMode
import adapter.ItemClickListener

class OrderBookAdapter(private val market: Market,
                       onClickItemListener: ItemClickListener<MarketPrice>)
    : BaseListAdapter<MarketPrice, OrderBookAdapter.ViewHolder>(onClickItemListener, MarketPrice.DiffCallback())
{

    /**
     * Largest total per side from the latest submitList; it stays zero when that side has no rows,
     * which makes the percentage 0.
     */
    private var maxBuyAmount = BigDecimal.ZERO
    private var maxSellAmount = BigDecimal.ZERO

    override fun submitList(list: List<MarketPrice>) {
        maxBuyAmount = list.filter { it.isBuy }.maxByOrNull { it.total }?.total ?: BigDecimal.ZERO
        maxSellAmount = list.filter { !it.isBuy }.maxByOrNull { it.total }?.total ?: BigDecimal.ZERO

        super.submitList(list)
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val context = holder.itemView.context

        // Binding variable ids: 5 is the market, 7 the fill percentage
        holder.setVariable(5, market)

        val maxAmount = if (getCurrentList()[i].isBuy) maxBuyAmount else maxSellAmount
        if(getItemViewType(i) == ITEM_BUY) {
            // Example: a total of 25 against a maximum of 200 gives 2500/200 = 12.5, which
            // HALF_EVEN rounds to 12 when the product has scale 0; the quotient keeps the
            // product's scale, and toInt then drops any fraction.
            val percentage = if(maxAmount.compareTo(BigDecimal.ZERO) == 0) 0
            else getCurrentList()[i].total.times(BigDecimal(100)).divide(maxAmount, RoundingMode.HALF_EVEN).toInt()
            holder.setVariable(7, percentage)
        }

        super.onBindViewHolder(holder, i)

        if(getItemViewType(i) == ITEM_LASTPRICE){

            if (AppFlags.isProUser()) {
                val labelslastprice = holder.itemView.findViewById<TextView>(ViewIds.priceText)
                // The last-price text is drawn in the theme's background color over the green or
                // red container set below.
                labelslastprice.setTextColor(getThemeColor(holder.itemView.context, R.attr.color_background))

                if (getCurrentList()[i].isBuy) {
                    holder.itemView.findViewById<LinearLayout>(ViewIds.container).setBackgroundResource(R.drawable.btn_green_gradient)
                } else {

                    holder.itemView.findViewById<LinearLayout>(ViewIds.container).setBackgroundResource(R.drawable.btn_red_gradient)
                }
            }

        }else{
            if (AppFlags.isProUser()) {
                if (getCurrentList()[i].isBuy) {
                    // Buy rows fade from the increase color to its light variant, and sell rows
                    // fade from the light decrease color to the full one.
                    holder.itemView.findViewById<TextView>(ViewIds.priceText).applyGradient(
                        getThemeColor(context, R.attr.color_increase),
                        getThemeColor(context, R.attr.color_increase_light)
                    )
                } else {
                    holder.itemView.findViewById<TextView>(ViewIds.priceText).applyGradient(
                        getThemeColor(context, R.attr.color_decrease_light),
                        getThemeColor(context, R.attr.color_decrease)
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any view type other than ITEM_BUY inflates the last-price layout.
        return if(viewType == ITEM_BUY) {
            ViewHolder(inflateBinding(parent, R.layout.item_order_book))
        }else{
            ViewHolder(inflateBinding(parent, R.layout.item_last_price))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(getCurrentList()[position].quantity >= BigDecimal.ZERO) {
            ITEM_BUY
        }
        else{
            ITEM_LASTPRICE
        }
    }

    class ViewHolder(binding: ViewDataBinding)
        : BaseViewHolder<MarketPrice>(binding)

    companion object {
        // Rows with a negative quantity show the last price
        private const val ITEM_BUY = 0
        private const val ITEM_LASTPRICE = 1
    }

}
