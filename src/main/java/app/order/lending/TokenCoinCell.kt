/*
 * Renders one token row in an add/remove coins list and picks the pro or standard layout from
 * AppFlags. A watch-address token shows its address and a watch icon in place of the logo. Any
 * other token shows "name - code" and a logo that Glide loads with a default placeholder. The
 * add/remove icon and whether it is shown depend on whether the wallet for the token's chain has
 * an address, on addable, and on the token's selection flag.
 */
package app.order.lending

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.extensions.applyPlaceholder
import app.extensions.getAppColor
import app.extensions.hide
import app.extensions.resolveThemeAttr
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.bumptech.glide.Glide
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token

class TokenCoinCell(private val token: Token, private val addable: Boolean = false) : CellAdapter<Token>(token) {

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.cell_add_remove_coins_pro
        } else {
            R.layout.cell_add_remove_coins
        }
    }

    override fun bindCell(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
        val address = NetworkWallet.walletFor(token.chain).address
        // True when the wallet for this chain has an empty address.
        val addServiceCoin = address.isEmpty()
        val watchAddress = token.isWatchAddress

        holder.containerView.findViewById<View>(ViewIds.imgCoinThumb).visibility = if (watchAddress) View.INVISIBLE else View.VISIBLE
        holder.containerView.findViewById<View>(ViewIds.imgWatchAddress).visibility = if (watchAddress) View.VISIBLE else View.GONE

        if (watchAddress) {
            holder.containerView.findViewById<TextView>(ViewIds.txtCoinName).text = token.watchAddress
        } else {
            holder.containerView.findViewById<TextView>(ViewIds.txtCoinName).text = token.name + " - " + token.code
            Glide.with(context).applyPlaceholder(R.drawable.ic_coindefault).load(token.logo).into(holder.containerView.findViewById<ImageView>(ViewIds.imgCoinThumb))
        }

        holder.containerView.findViewById<ImageView>(ViewIds.imvChainThumb).hide()

        // The icon is hidden in just one case: there is no address, addable is set, and the token
        // is not a watch address.
        holder.containerView.findViewById<View>(ViewIds.imv_add_or_remove).visibility =
            if (!addServiceCoin || !addable || watchAddress) View.VISIBLE else View.GONE

        // Without an address on this chain the shown selection state is inverted
        val selected = if (token.isWatchAddress) token.isSelected else addServiceCoin xor token.isSelected

        // Worked cases for selected: with no address and isSelected false it is true, which gives
        // the add icon. With an address and isSelected true it is also true. A watch-address token
        // uses isSelected as it is.
        if (AppFlags.isProUser()) {
            if (selected) {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_add_wallet_pro)
            } else {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_remove_wallet_pro)
            }
        } else {
            if (selected) {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_add_wallet)
            } else {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove).setImageResource(R.drawable.ic_remove_wallet)
            }

            // The tint follows token.isSelected itself, not the derived selected value. So with no
            // address and isSelected false, the add icon is tinted grey. The pro branch sets no
            // tint.
            if (token.isSelected) {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove)
                    .setColorFilter(getAppColor(context.resolveThemeAttr(R.attr.primary_text_color)))
            } else {
                holder.containerView.findViewById<ImageView>(ViewIds.imv_add_or_remove)
                    .setColorFilter(getAppColor(R.color.grey_3))
            }
        }
    }
}
