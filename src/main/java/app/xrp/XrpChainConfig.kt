/*
 * Supplies the XRP token to ChainInfo through getToken; with 6 decimals, 2.5 XRP is 2,500,000
 * drops.
 */
package app.xrp

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * XRP Ledger: the native coin, 6 decimals (drops).
 */
class XrpChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "XRP",
        name = "XRP",
        symbol = "XRP",
        decimals = 6,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/ripple/info/logo.png"
    )

    override fun getToken(): Token = coin
}
