/*
 * Binds one token row in the swap token search list: its logo, "symbol - name" and its balance
 * with the symbol as unit. A remove button is shown only for tokens whose type is exactly
 * "custom", and it hands this cell to onRemoveCustomToken. An icon opens the token's page on the
 * chain's explorer in a web view.
 */
package app.swap.search

import android.content.Context
import android.view.View
import app.cell.CellAdapter
import app.cell.CellViewHolder
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.webview.WebViewActivity
import app.config.CoinType
import app.extensions.asDecimal
import app.extensions.formatWithUnit
import app.extensions.loadImageInto
import kotlinx.android.synthetic.main.item_search_swap_token.view.*
import midas.base.model.Token
import app.setup.AppContextHolder

class SwapTokenItem(
    data: Token,
    val onRemoveCustomToken: (SwapTokenItem) -> Unit
) : CellAdapter<Token>(data) {

    private fun onRemoveClick(view: View) {
        onRemoveCustomToken.invoke(this)
    }

    // The explorer's transaction URL is turned into its token URL
    private fun openTokenWebsite(item: Token, view: View) {
        // valueOf throws IllegalArgumentException when chainCode names no CoinType constant.
        // replace changes every "tx", so a base ending in /tx/ ends in /token/ before tokenId is
        // appended.
        val baseUrl = CoinType.valueOf(item.chainCode).explorerUrl.replace("tx", "token")
        WebViewActivity.start(AppContextHolder.getContext(), baseUrl + item.tokenId)
    }

    override fun bindViewHolder(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
        val data = item
        holder.itemView.run {
            img.loadImageInto(data.logo)
            tvTokenName.text = "${data.symbol} - ${data.name}"
            tvBalance.text = data.amount.asDecimal().formatWithUnit(unit = data.symbol)
            btnRemove.run {
                visibility = if (data.type == "custom") View.VISIBLE else View.GONE
                // Listeners are set again on each bind, so a recycled view acts on the token it
                // currently shows.
                setOnClickListener(::onRemoveClick)
            }
            ivOpenWebsite.setOnClickListener {
                openTokenWebsite(data, it)
            }
        }
    }

    override fun getLayoutId() = R.layout.item_search_swap_token
}
