/*
 * Binds one Ticker into an exchange row. The row shows the exchange name, base and target, price
 * and volume with a "$" unit, and a trust-score icon tinted by score. The layout is chosen by
 * AppFlags.isProUser() each time getLayoutId runs, picking either the Pro or the standard variant.
 */
package app.coingecko.market

import android.content.Context
import android.graphics.PorterDuff
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import app.extensions.formatWithUnit
import midas.service.coingecko.Ticker
import app.setup.ViewIds

class ExchangeCell(private val ticker: Ticker) : CellAdapter<Ticker>(ticker) {
    override fun getLayoutId() =
        if (AppFlags.isProUser()) R.layout.cell_coingecko_exchange_pro
        else R.layout.cell_coingecko_exchange

    override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val view = holder.containerView

        view.findViewById<TextView>(ViewIds.tvExchangeName).text = ticker.name
        view.findViewById<TextView>(ViewIds.tvBase).text = ticker.base
        view.findViewById<TextView>(ViewIds.tvTarget).text = ticker.target
        view.findViewById<TextView>(ViewIds.tvPrice).text = ticker.price.formatWithUnit("$")
        // This field shows the ticker volume, not a price change.
        view.findViewById<TextView>(ViewIds.tv24h).text = ticker.volume.formatWithUnit("$")

        // SRC_IN keeps the icon's shape but paints it entirely in the given color. RED, GREEN and
        // YELLOW map to matching colors, and any other score falls through to grey_1.
        when (ticker.trustScore) {
            Ticker.TrustScore.RED -> view.findViewById<ImageView>(ViewIds.imgTrustScore).setColorFilter(
                context.getColor(R.color.red),
                PorterDuff.Mode.SRC_IN
            )

            Ticker.TrustScore.GREEN -> view.findViewById<ImageView>(ViewIds.imgTrustScore).setColorFilter(
                context.getColor(R.color.green_1),
                PorterDuff.Mode.SRC_IN
            )

            Ticker.TrustScore.YELLOW -> view.findViewById<ImageView>(ViewIds.imgTrustScore).setColorFilter(
                context.getColor(R.color.yellow),
                PorterDuff.Mode.SRC_IN
            )

            else -> view.findViewById<ImageView>(ViewIds.imgTrustScore).setColorFilter(
                context.getColor(R.color.grey_1),
                PorterDuff.Mode.SRC_IN
            )
        }

    }
}
