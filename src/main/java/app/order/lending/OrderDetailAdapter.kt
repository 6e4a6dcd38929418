/*
 * Shows one order's details as eight fixed key/value rows. onBindViewHolder derives the label and
 * the value for each position from the order and passes them to a holder. onCreateViewHolder
 * chooses that holder from AppFlags.isProUser(): a data-bound gradient row for pro users, a plain
 * text row otherwise. Both holder types color the value by comparing its text with localized
 * strings for buy, sell, failed, finished, canceled and opened. Because onBindViewHolder treats
 * any holder that is not a PlainRowHolder as a GradientRowHolder, onCreateViewHolder must return
 * only these two types.
 */
package app.order.lending

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.extensions.formatDecimal
import app.extensions.formatWithUnit
import app.extensions.getAppColor
import app.extensions.getThemeColor
import app.settings.DateUtils
import app.setup.AppContextHolder
import app.setup.ViewIds
import app.ui.binding.DetailTextBinding
import app.ui.binding.GradientDetailBinding
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Order

class OrderDetailAdapter(private val order: Order) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Plain row: the value turns green on an exact match with the buy string and yellow on an
     * exact match with opened. It turns red on an exact match with sell, or when it contains
     * failed, finished or canceled, ignoring case. The first matching branch wins, and a value
     * matching none of them keeps whatever text color the view already had.
     */
    class PlainRowHolder(private val binding: DetailTextBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(key: String, value: String) {
            val context = binding.root.context

            binding.key = key
            binding.value = value

            when {
                value == AppContextHolder.appContext().getString(R.string.buy) -> {
                    binding.root.findViewById<TextView>(ViewIds.tvValue)
                        .setTextColor(getAppColor(R.color.green_1))
                }

                value == AppContextHolder.appContext().getString(R.string.sell) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.failed), true) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.finished), true) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.txt_canceled), true) -> {
                    binding.root.findViewById<TextView>(ViewIds.tvValue)
                        .setTextColor(getAppColor(R.color.red))
                }

                value == AppContextHolder.appContext().getString(R.string.opened) -> {
                    binding.root.findViewById<TextView>(ViewIds.tvValue)
                        .setTextColor(getAppColor(R.color.yellow))
                }
            }
            // Applies the key and value to the views immediately instead of on the next frame, so
            // the row has its text before it is measured.
            binding.executePendingBindings()
        }

    }

    /**
     * Gradient row: it matches values by the same rules as PlainRowHolder. It passes the increase
     * colors dark first, and the decrease and primary colors light first.
     */
    class GradientRowHolder(private val binding: GradientDetailBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(key: String, value: String) {
            val context = binding.root.context

            binding.key = key
            binding.value = value

            when {
                value == AppContextHolder.appContext().getString(R.string.buy) -> {
                    binding.tvValue.setGradientColors(
                        context.getThemeColor(R.attr.color_increase),
                        context.getThemeColor(R.attr.color_increase_light)
                    )
                }

                value == AppContextHolder.appContext().getString(R.string.sell) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.failed), true) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.finished), true) ||
                        value.contains(AppContextHolder.appContext().getString(R.string.txt_canceled), true) -> {
                    binding.tvValue.setGradientColors(
                        context.getThemeColor(R.attr.color_decrease_light),
                        context.getThemeColor(R.attr.color_decrease)
                    )
                }

                value == AppContextHolder.appContext().getString(R.string.opened) -> {
                    binding.tvValue.setGradientColors(
                        context.getThemeColor(R.attr.color_primary_light),
                        context.getThemeColor(R.attr.color_primary)
                    )
                }
            }
            binding.executePendingBindings()
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        // A market string such as "btc_eth" becomes ["BTC", "ETH"], and the pair is shown as
        // tokens[1]/tokens[0], that is "ETH/BTC". The pair row tolerates a missing part and shows
        // "null", but rows 3 to 6 index tokens directly, so they need a market string containing
        // an underscore.
        val tokens = order.market.toUpperCase().split("_")
        val pair = String.format("%s/%s", tokens.getOrNull(1), tokens.getOrNull(0))

        val item = when (position) {
            0 -> Pair(
                context.getString(R.string.date),
                DateUtils.formatSeconds(order.createdAt)
            )

            1 -> Pair(
                context.getString(R.string.pair),
                pair
            )

            2 -> Pair(
                context.getString(R.string.side),
                order.side.getDisplayName(context)
            )

            3 -> Pair(
                "Volume", order.amount.formatWithUnit(
                    to = tokens[1]
                )
            )

            // Filled is amount minus remain; for example, an amount of 10 with 4 remaining shows 6
            // in tokens[1].
            4 -> Pair(
                "Filled", order.amount.subtract(order.remain)
                    .formatWithUnit(to = tokens[1])
            )

            // Limit orders show their price to 8 decimals, and every other order type shows the
            // literal text "MARKET".
            5 -> Pair(
                context.getString(R.string.price_crypto, tokens[0]),
                when (order.type) {
                    Order.OrderType.LIMIT -> order.price.formatDecimal(8, false)
                    else -> Order.OrderType.MARKET.name
                }
            )

            6 -> Pair(
                context.getString(R.string.total_crypto, tokens[1]),
                order.amount.formatDecimal(4, false)
            )

            7 -> Pair(
                context.getString(R.string.status),
                order.status.getDisplayName(context)
            )

            else -> Pair(
                context.getString(R.string.pair),
                pair
            )
        }
        // The holder type was fixed when the row was created, so this dispatch follows the pro
        // flag as it stood then, not as it is now.
        when (holder) {
            is PlainRowHolder -> {
                holder.bind(item.first, item.second)
            }

            else -> {
                (holder as GradientRowHolder).bind(item.first, item.second)
            }
        }
    }

    /**
     * viewType is ignored; the pro flag alone decides which binding is inflated.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (AppFlags.isProUser()) {
            val binding = GradientDetailBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return GradientRowHolder(binding)
        } else {
            val binding = DetailTextBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return PlainRowHolder(binding)
        }
    }


    /**
     * The count matches positions 0 to 7 above, so the fallback branch in onBindViewHolder is not
     * reached.
     */
    override fun getItemCount(): Int {
        return 8
    }
}
