/*
 * Callback passed to Portfolio.update for an already-stored portfolio; it sets the typed name and
 * reads the trading checkbox from the activity when invoked.
 */
package com.fenbefen.wallet.screen.portfolio

import app.setup.ViewIds
import com.google.android.material.checkbox.MaterialCheckBox
import wallet.model.Portfolio

class PortfolioUpdater(
    private val name: String,
    private val activity: AddPortfolioActivity
) : (Portfolio) -> Unit {

    override fun invoke(portfolio: Portfolio) {
        portfolio.name = name
        portfolio.isEnableTrading = activity.findViewById<MaterialCheckBox>(ViewIds.cbEnableTrading).isChecked
    }

}
