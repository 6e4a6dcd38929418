/*
 * Supplies the Dogecoin token to ChainInfo through getToken; with 8 decimals, 1 DOGE is
 * 100,000,000 base units.
 */
package chain.impl

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Dogecoin: the native coin, 8 decimals.
 */
class DogeChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "DOGE",
        name = "Dogecoin",
        symbol = "DOGE",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/doge/info/logo.png"
    )

    override fun getToken(): Token = coin
}
