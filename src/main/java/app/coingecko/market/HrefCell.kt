/*
 * Binds one HrefCoingecko into a row, with name as the title and content as the value. The layout
 * variant follows AppFlags.isProUser() when getLayoutId runs.
 */
package app.coingecko.market

import android.content.Context
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import app.setup.ViewIds

class HrefCell(private val href: HrefCoingecko) : CellAdapter<HrefCoingecko>(href) {
    override fun getLayoutId() =
        if (AppFlags.isProUser()) R.layout.cell_coingecko_href_pro
        else R.layout.cell_coingecko_href

    override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val view = holder.containerView

        view.findViewById<TextView>(ViewIds.tvTitle).text = href.name
        view.findViewById<TextView>(ViewIds.tvValue).text = href.content
    }
}
