/*
 * Turns a list of Market items into RecyclerView rows that show a trading pair, its last price and
 * its daily change. onCreateViewHolder picks the pro or regular row layout from
 * AppFlags.isProUser(). bind reads the same flag to choose between a gradient and a flat theme
 * color for the pair's first symbol, and to decide whether a trend arrow is shown. The adapter
 * mutates the list it was given, replaces it wholesale through updateMarkets, and each row reports
 * clicks on its item layout with its own Market.
 */
package app.order.lending

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.chart.view.GradientSpan
import app.config.AppFlags
import app.extensions.getAppColor
import app.extensions.hide
import app.extensions.isZero
import app.extensions.resolveThemeAttr
import app.setup.AppContextHolder
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.view.customviews.PercentView
import java.math.BigDecimal

/**
 * markets is the caller's list by reference, so updateMarkets clears and refills that same list
 * object.
 */
class MarketListAdapter(
    private val markets: MutableList<Market> = mutableListOf(),
    private val compact: Boolean = false,
    private val itemClickListener: (Market) -> Unit
) : RecyclerView.Adapter<MarketListAdapter.MarketViewHolder>() {

    class MarketViewHolder(val containerView: View) :
        RecyclerView.ViewHolder(containerView) {

        fun bind(market: Market, compact: Boolean, itemClickListener: (Market) -> Unit) {
            containerView.findViewById<View>(ViewIds.imvIcon).hide()
            // The pair reads tokenTo first, so tokenTo ETH and tokenFrom BTC give "ETH/BTC"; a
            // null symbol is formatted as the text "null".
            val text = String.format(
                "%s/%s",
                market.tokenTo?.symbol,
                market.tokenFrom?.symbol
            )
            val spannableString = SpannableString(text)
            if (AppFlags.isProUser()) {
                val colors =
                    listOf(
                        getAppColor(
                            AppContextHolder.currentContext().resolveThemeAttr(R.attr.color_primary)
                        ),
                        getAppColor(
                            AppContextHolder.currentContext().resolveThemeAttr(R.attr.color_primary_light)
                        )
                    ).toIntArray()

                // The span runs from 0 to the length of tokenTo's symbol, so only the first symbol
                // is styled: in "ETH/BTC" it covers indices 0 to 3, which is "ETH".
                spannableString.setSpan(
                    GradientSpan(colors),
                    0,
                    market.tokenTo?.symbol?.length ?: 0,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                spannableString.setSpan(
                    ForegroundColorSpan(
                        getAppColor(
                            AppContextHolder.currentContext().resolveThemeAttr(R.attr.primary_text_color)
                        )
                    ),
                    0,
                    market.tokenTo?.symbol?.length ?: 0,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            containerView.findViewById<TextView>(ViewIds.tvPair).text = spannableString

            if (compact) {
                containerView.findViewById<TextView>(ViewIds.tvPrice).text =
                    market.lastPrice.stripTrailingZeros().toPlainString()
            } else {
                containerView.findViewById<TextView>(ViewIds.tvPrice).text =
                    market.lastPrice.stripTrailingZeros().toPlainString()
            }
            containerView.findViewById<PercentView>(ViewIds.percentView)
                .setValue(containerView.context, market.dailyChange)
            // The trend arrow exists only for pro rows; the safe calls leave a row untouched when
            // its layout has no such view.
            if (AppFlags.isProUser()) {
                containerView.findViewById<AppCompatImageView>(ViewIds.imvTrend)
                    ?.apply {
                        // compareTo ignores scale, so a change of 0.00 counts as zero and hides
                        // the arrow.
                        visibility =
                            if (market.dailyChange.compareTo(BigDecimal.ZERO) == 0) View.GONE
                            else View.VISIBLE
                    }
                containerView.findViewById<AppCompatImageView>(ViewIds.imvTrend)
                    ?.apply {
                        // Any change that is not above zero gets the decrease icon, but a zero
                        // change is already hidden above.
                        if (market.dailyChange > BigDecimal.ZERO)
                            setImageResource(R.drawable.ic_increase_pro)
                        else
                            setImageResource(R.drawable.ic_decrease_pro)
                    }
            }

            // This runs after the price and percent have been written, so a zero last price
            // overrides both with "---" placeholders.
            if (market.lastPrice.isZero()) {
                containerView.findViewById<PercentView>(ViewIds.percentView).getTextView().text = "---"
                containerView.findViewById<TextView>(ViewIds.tvPrice).text =
                    "---"
            }

            // The listener is set again on every bind, so a recycled row reports the market it
            // currently shows.
            containerView.findViewById<LinearLayout>(ViewIds.llItem).setOnClickListener{
                itemClickListener.invoke(market)
            }
        }
    }

    override fun onBindViewHolder(holder: MarketViewHolder, position: Int) {
        holder.bind(markets[position], compact, itemClickListener)
    }

    /**
     * Inflating with a null parent drops the layout params declared on the item layout's root
     * view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketViewHolder {
        val layoutRes =
            if (AppFlags.isProUser()) R.layout.item_swap_pro else R.layout.item_swap
        val view =
            View.inflate(parent.context, layoutRes, null)
        return MarketViewHolder(view)
    }

    /**
     * The whole list is replaced and every row is rebound, with no per-item animations.
     */
    fun updateMarkets(newList: List<Market>) {
        markets.clear()
        markets.addAll(newList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = markets.size
}
