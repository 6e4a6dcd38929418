/*
 * A cell for one Token in a show/hide list. bindCell loads the token logo, shows "symbol - name",
 * and for tokens that are not chains adds the parent chain's logo when Token.findByCode finds it.
 * The switch is checked when the token's code is absent from hiddenTokens.
 */
package app.order.lending

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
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

class ShowHideTokenCell(
    private val token: Token,
    private val hiddenTokens: Set<String>
) : CellAdapter<Token>(token) {

    override fun getLayoutId(): Int {

        // Choose the cell layout dynamically
        return if (AppFlags.isProUser()) {
            R.layout.cell_show_hide_token_pro
        } else {
            R.layout.cell_show_hide_token
        }
    }
    override fun bindCell(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
        // Hidden means the token's code is in hiddenTokens; the switch then shows the inverse, so
        // a hidden token appears unchecked.
        val isHidden = hiddenTokens.contains(token.code)

        // R.drawable.ic_coindefault is passed alongside token.logo.
        holder.view.findViewById<ImageView>(ViewIds.imgCoinThumb).loadImageInto(token.logo, R.drawable.ic_coindefault)
        holder.view.findViewById<TextView>(ViewIds.tvTokenName).text = "${token.symbol} - ${token.name}"

        if (!token.isChain) {
            // The badge is shown first so that a view hidden during an earlier bind is visible
            // again before the parent lookup.
            holder.view.findViewById<View>(ViewIds.imvChainThumb).show()
            val parentToken = Token.findByCode(token.chain)
            // If no token matches the chain code, the badge is hidden instead of keeping a stale
            // image.
            if (parentToken == null) {
                holder.view.findViewById<View>(ViewIds.imvChainThumb).hide()
            } else {
                Glide.with(context).load(parentToken.logo).into(holder.view.findViewById<ImageView>(ViewIds.imvChainThumb))
            }
        } else {
            // Chain tokens never show a parent badge.
            holder.view.findViewById<View>(ViewIds.imvChainThumb).hide()
        }

        holder.view.findViewById<SwitchCompat>(ViewIds.switchShowToken).setChecked(!isHidden)
    }
}
