/*
 * Filters drop-down exchanges by a case-insensitive substring match of the typed term against each
 * exchange name.
 */
package com.fenbefen.wallet.screen.portfolio

import app.config.Exchange

object DropDownNameMatcher : (String, Exchange) -> Boolean {

    override fun invoke(term: String, exchange: Exchange) =
        exchange.name.contains(term, ignoreCase = true)

}
