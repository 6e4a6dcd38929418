/*
 * Binds a token's symbol, plain-string balance and logo into a dropdown cell; the view must be a
 * SwapDropDownCell, or the cast throws.
 */
package milavia.conversation

import android.view.View
import com.fenbefen.wallet.view.dropdown.SwapDropDownCell
import midas.base.model.Token

object SwapCellBinder : Function2<Token, View, Unit> {
    override fun invoke(item: Token, cell: View) {
        (cell as SwapDropDownCell).bind(item.symbol, item.amount.toPlainString(), item.logo)
    }
}
