/*
 * Renders a section header in the add/remove coins list. It picks the pro or standard header
 * layout from AppFlags and shows the wrapped token's name as the title; no other Token field is
 * read.
 */
package app.order.lending

import android.content.Context
import android.widget.TextView
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token

class TokenHeaderCell(private val token: Token) : CellAdapter<Token>(token) {

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.cell_add_remove_header_pro
        } else {
            R.layout.cell_add_remove_header
        }
    }

    override fun bindCell(holder: CellViewHolder, position: Int, context: Context, data: Any?) {
        holder.containerView.findViewById<TextView>(ViewIds.txtHeaderTitle).text = token.name
    }
}
