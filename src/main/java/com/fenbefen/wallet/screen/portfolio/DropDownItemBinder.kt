/*
 * Fills each drop-down row by casting it to ImageDropDown and passing the exchange name and logo
 * resource id as text.
 */
package com.fenbefen.wallet.screen.portfolio

import android.view.View
import app.config.Exchange
import com.fenbefen.wallet.view.dropdown.ImageDropDown

object DropDownItemBinder : (Exchange, View) -> Unit {

    override fun invoke(exchange: Exchange, view: View) {
        (view as ImageDropDown).bind(exchange.name, exchange.logoRes.toString())
    }

}
