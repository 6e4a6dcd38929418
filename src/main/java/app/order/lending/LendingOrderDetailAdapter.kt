/*
 * Shows seven label/value rows describing one lending order in a RecyclerView. onCreateViewHolder
 * picks GradientDetailViewHolder when AppFlags.isProUser() is true and DetailTextViewHolder
 * otherwise, and onBindViewHolder builds a localized label/value pair per position and hands it to
 * whichever holder was created. Both holders color the value by comparing its text against
 * localized strings such as borrow, lend, opened and the failed, finished and canceled statuses,
 * so coloring follows the displayed text rather than the order's fields.
 */
package app.order.lending

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.extensions.formatDecimal
import app.extensions.getAppColor
import app.extensions.getThemeColor
import app.settings.DateUtils
import app.setup.AppContextHolder
import app.setup.ViewIds
import app.ui.binding.DetailTextBinding
import app.ui.binding.GradientDetailBinding
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Order

class LendingOrderDetailAdapter(private val order: Order) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    override fun getItemCount(): Int
    {
        // This fixed count matches positions 0 to 6 in onBindViewHolder, so adding or removing a
        // row means changing both places.
        return 7
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        val context = holder.itemView.context
        // Market is "BASE_QUOTE"; shown as "QUOTE/BASE"
        val marketParts = order.market.toUpperCase().split("_")
        // For "btc_usdt" this gives "USDT/BTC"; a market with no underscore has no index 1, and %s
        // then prints "null" for the quote part.
        val pair = String.format("%s/%s", marketParts.getOrNull(1), marketParts.getOrNull(0))

        val keyValue = when (position)
        {
            0 ->  context.getString(R.string.date) to DateUtils.formatSeconds(order.createdAt)
            1 ->  context.getString(R.string.pair) to pair
            // BUY is shown as borrow and every other side as lend; the holders later color the row
            // by matching these same strings.
            2 ->  context.getString(R.string.side) to context.getString(if (order.side == Order.OrderSide.BUY) R.string.borrow else R.string.lend)
            // The amount's unit is the first market part, for example "BTC" for "BTC_USDT".
            3 ->  context.getString(R.string.txt_amount) to "${order.amount.formatDecimal(8, true)} ${marketParts.getOrNull(0)}"
            // The order's price is shown as the interest, as a percentage.
            4 ->  context.getString(R.string.interest) to "${order.price.formatDecimal(8, true)}%"
            // The remain field is shown as the term, in days, with 4 fraction digits.
            5 ->  context.getString(R.string.term) to "${order.remain.formatDecimal(4, true)} ${context.getString(R.string.txt_days)}"
            6 ->  context.getString(R.string.status) to order.status.getDisplayName(context)
            else -> context.getString(R.string.pair) to pair
        }

        // Any holder that is not a DetailTextViewHolder is cast to GradientDetailViewHolder; these
        // are the only two types onCreateViewHolder creates.
        if (holder is DetailTextViewHolder)
            holder.bind(keyValue.first, keyValue.second)
        else
            (holder as GradientDetailViewHolder).bind(
                    keyValue.first, keyValue.second)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder
    {
        // viewType is ignored, and the flag is read once per created holder, so every row from
        // this call takes the same style.
        return if(AppFlags.isProUser())
        {
            val binding = GradientDetailBinding.inflate(
                LayoutInflater.from(parent.context), parent, false)
            GradientDetailViewHolder(binding)
        }
        else
        {
            val binding = DetailTextBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false)
            DetailTextViewHolder(binding)
        }
    }

    /**
     * Plain-text row that finds tvValue through ViewIds.tvValue and sets a solid text color.
     */
    class DetailTextViewHolder(private val binding: DetailTextBinding) :
            RecyclerView.ViewHolder(binding.root)
    {

        fun bind(key: String, value: String)
        {
            binding.key = key
            binding.value = value

            // borrow, lend and opened must match the whole value, while failed, finished and
            // canceled match case-insensitively anywhere in it, so a status name such as "Failed"
            // still turns red.
            if (value == AppContextHolder.context.getString(R.string.borrow))
            {
                binding.root.findViewById<TextView>(ViewIds.tvValue).setTextColor(getAppColor(R.color.green_1))
            }
            else if (value == AppContextHolder.context.getString(R.string.lend)
                    || value.contains(AppContextHolder.context.getString(R.string.failed), true)
                    || value.contains(AppContextHolder.context.getString(R.string.finished), true)
                    || value.contains(AppContextHolder.context.getString(R.string.txt_canceled), true))
            {
                binding.root.findViewById<TextView>(ViewIds.tvValue).setTextColor(getAppColor(R.color.red))
            }
            else if (value == AppContextHolder.context.getString(R.string.opened))
            {
                binding.root.findViewById<TextView>(ViewIds.tvValue).setTextColor(getAppColor(R.color.yellow))
            }
            // Forces the key and value bindings onto the views now instead of on the next frame.
            binding.executePendingBindings()
        }
    }

    /**
     * Gradient row that uses the same matching rules as DetailTextViewHolder, but with theme
     * attributes: increase colors for borrow, decrease colors for lend and ended statuses, and
     * primary colors for opened.
     */
    class GradientDetailViewHolder(private val binding: GradientDetailBinding) :
            RecyclerView.ViewHolder(binding.root)
    {

        @SuppressLint("ResourceType")
        fun bind(key: String, value: String)
        {
            // Theme colors resolve against the row's own context, while the label comparisons use
            // AppContextHolder.context.
            val context = binding.root.context

            binding.key = key
            binding.value = value

            if (value == AppContextHolder.context.getString(R.string.borrow))
            {
                binding.tvValue.setGradientColors(
                        getThemeColor(context, R.attr.color_increase),
                        getThemeColor(context, R.attr.color_increase_light)
                )
            }

            else if (value == AppContextHolder.context.getString(R.string.lend)
                    || value.contains(AppContextHolder.context.getString(R.string.failed), true)
                    || value.contains(AppContextHolder.context.getString(R.string.finished), true)
                    || value.contains(AppContextHolder.context.getString(R.string.txt_canceled), true))
            {
                binding.tvValue.setGradientColors(
                        getThemeColor(context, R.attr.color_decrease_light),
                        getThemeColor(context, R.attr.color_decrease)
                )
            }
            else if (value == AppContextHolder.context.getString(R.string.opened))
            {
                binding.tvValue.setGradientColors(
                        getThemeColor(context, R.attr.color_primary_light),
                        getThemeColor(context, R.attr.color_primary)
                )
            }
            binding.executePendingBindings()

        }
    }
}
