/*
 * getToken returns the single Token built when the config is constructed, so every caller shares
 * that instance for Zcoin's native coin.
 */
package ih

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Zcoin: the native coin, 8 decimals.
 */
class XzcChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "XZC",
        name = "Zcoin",
        symbol = "XZC",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/zcoin/info/logo.png"
    )

    override fun getToken(): Token = coin
}
