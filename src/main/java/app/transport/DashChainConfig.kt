/*
 * Supplies the Dash token to ChainInfo, whose nativeToken, tokenInfo, networkName and decimals all
 * read it through getToken; 1 DASH is 100,000,000 duffs.
 */
package app.transport

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Dash: the native coin, 8 decimals (duffs).
 */
class DashChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "DASH",
        name = "Dash",
        symbol = "DASH",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/dash/info/logo.png"
    )

    override fun getToken(): Token = coin
}
