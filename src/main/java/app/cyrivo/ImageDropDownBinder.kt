/*
 * Puts a token's symbol and logo into a dropdown row, and does nothing when the row is not an
 * ImageDropDown.
 */
package app.cyrivo

import android.view.View
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.dropdown.ImageDropDown

internal object ImageDropDownBinder : (Token, View) -> Unit {

    override fun invoke(token: Token, view: View) {
        bindImageDropDown(token, view)
    }
}

private fun bindImageDropDown(token: Token, view: View) {
    (view as? ImageDropDown)?.bind(token.symbol, token.logo)
}
