/*
 * A Token cell that only picks its layout from the pro flag. bindCell leaves the inflated views as
 * they are and binds no token data.
 */
package app.order.lending

import android.content.Context
import app.cell.CellAdapter
import app.cell.CellViewHolder
import app.config.AppFlags
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token

class CustomTokenCell(
    data: Token
) : CellAdapter<Token>(data) {

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.cell_add_custom_token_pro
        } else {
            R.layout.cell_add_custom_token
        }
    }
    override fun bindCell(holder: CellViewHolder, position: Int, context: Context, data: Any?) {

    }
}
