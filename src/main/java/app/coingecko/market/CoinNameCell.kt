/*
 * Fills one coin cell with a single title line made of the upper-cased symbol and the name.
 */
package app.coingecko.market

import android.content.Context
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import app.config.AppFlags
import midas.service.coingecko.Coin
import app.setup.ViewIds
import java.util.Locale

class CoinNameCell(private val coin: Coin) : CellAdapter<Coin>(coin) {
    override fun getLayoutId() =
        if (AppFlags.isProUser()) R.layout.cell_coingecko_coin
        else R.layout.cell_coingecko_coin

    override fun bind(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val view = holder.containerView

        // The symbol is upper-cased with the default locale. Example: symbol "btc" and name
        // "Bitcoin" give "BTC - Bitcoin".
        view.findViewById<TextView>(ViewIds.tvTitle).text =
            "${coin.symbol.uppercase(Locale.getDefault())} - ${coin.name}"
    }
}
