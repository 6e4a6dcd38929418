/*
 * Binds one Coin into a market row showing rank, symbol, thumbnail, price and market cap with a
 * "$" unit. It also shows the 24h market-cap change as a percent with two decimals, colored by its
 * sign. Pro users get a visible separator and gradient text on the change. Other users get no
 * separator and plain green or red text.
 */
package app.coingecko.market

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.chart.view.applyGradient
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.getThemeColor
import app.extensions.loadImageInto
import midas.service.coingecko.Coin
import app.setup.ViewIds
import java.math.BigDecimal

class MarketCell(val coin: Coin) : CellAdapter<Coin>(coin) {
    override fun getLayoutId() = R.layout.cell_coingecko_market_pro

    override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val view = holder.containerView

        val separator = view.findViewById<View>(ViewIds.separator)
        // Set in both cases on every bind, so a view never keeps the visibility from an earlier
        // bind. GONE also frees the separator's space.
        separator.visibility = if (AppFlags.isProUser()) View.VISIBLE else View.GONE

        view.findViewById<TextView>(ViewIds.tvRank).text = coin.rank.toString()
        view.findViewById<TextView>(ViewIds.tvSymbol).text = coin.symbol
        view.findViewById<TextView>(ViewIds.tvMarketCap).text = coin.marketCap.formatWithUnit("$")
        val imgCoinThumb = view.findViewById<ImageView>(ViewIds.imgCoinThumb)
        imgCoinThumb.loadImageInto(coin.imageUrl)
        view.findViewById<TextView>(ViewIds.tvPrice).text = coin.price.formatWithUnit("$")
        // Uses marketCapChange24h, the same field the list's 24h header sorts by.
        view.findViewById<TextView>(ViewIds.tv24h).text =
            coin.marketCapChange24h.formatWithUnit(suffix = "%", decimals = 2)

        // Only values strictly above zero count as a rise. Zero and negatives use the decrease
        // colors, so a change of 0.00 shows red.
        if (coin.marketCapChange24h > BigDecimal.ZERO) {
            if (AppFlags.isProUser()) {
                // The rising gradient runs from the increase color to its light variant. The
                // falling one at 336 runs in mirrored order, from light to full.
                view.findViewById<TextView>(ViewIds.tv24h).applyGradient(
                    startColor = context.getThemeColor(R.attr.color_increase),
                    endColor = context.getThemeColor(R.attr.color_increase_light)
                )
            } else {
                view.findViewById<TextView>(ViewIds.tv24h).setTextColor(context.getColor(R.color.green_1))
            }
        } else {
            if (AppFlags.isProUser()) {
                view.findViewById<TextView>(ViewIds.tv24h).applyGradient(
                    startColor = context.getThemeColor(R.attr.color_decrease_light),
                    endColor = context.getThemeColor(R.attr.color_decrease)
                )
            } else {
                view.findViewById<TextView>(ViewIds.tv24h).setTextColor(context.getColor(R.color.red))
            }
        }

    }
}
