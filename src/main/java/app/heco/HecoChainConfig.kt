/*
 * Gives the wallet configuration one Token, built once with the config and returned by every
 * getToken call.
 */
package app.heco

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Huobi ECO Chain: the native coin HT, 18 decimals.
 */
class HecoChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "HT",
        name = "Huobi ECO Chain",
        symbol = "HT",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/heco/info/logo.png"
    )

    override fun getToken(): Token = coin
}
