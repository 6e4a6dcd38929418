/*
 * Renders a token row that can only be removed. It loads the token logo with a default
 * placeholder, shows "name - symbol" and sets the remove icon in the pro or standard style. Tokens
 * that are not chains themselves also get a small badge with their chain's logo.
 */
package app.order.lending

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.extensions.hide
import app.extensions.loadImageInto
import app.extensions.show
import app.setup.ViewIds
import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token

class TokenRemoveCell(private val token: Token) : CellAdapter<Token>(token) {

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.cell_add_remove_coins_pro
        } else {
            R.layout.cell_add_remove_coins
        }
    }

    override fun bindCell(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
        holder.containerView.findViewById<ImageView>(ViewIds.imgCoinThumb).loadImageInto(token.logo, R.drawable.ic_coindefault)
        // Uses symbol, where TokenCoinCell shows code.
        holder.containerView.findViewById<TextView>(ViewIds.txtCoinName).text = token.name + " - " + token.symbol

        if (!token.isChain) {
            holder.containerView.findViewById<ImageView>(ViewIds.imvChainThumb).show()
            // If no Token matches the chain code, chain is null, so chainInitial is null and the
            // badge is hidden again. Otherwise Glide's into returns its target and the badge stays
            // visible.
            val chain = Token.findByCode(token.chain)
            val chainInitial = chain?.let { Glide.with(context).load(it.logo).into(holder.containerView.findViewById<ImageView>(ViewIds.imvChainThumb)) }
            if (chainInitial == null) holder.containerView.findViewById<ImageView>(ViewIds.imvChainThumb).hide()
        } else {
            holder.containerView.findViewById<ImageView>(ViewIds.imvChainThumb).hide()
        }

        if (AppFlags.isProUser()) {
            holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_remove_wallet_pro)
        } else {
            holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_remove_wallet)
        }
    }
}
