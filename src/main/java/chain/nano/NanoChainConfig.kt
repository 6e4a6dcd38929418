/*
 * Supplies the Nano token to ChainInfo through getToken; with 30 decimals, 1 NANO is 10^30 raw,
 * far beyond a Long's range.
 */
package chain.nano

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Nano: the native coin, 30 decimals (raw).
 */
class NanoChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "NANO",
        name = "Nano",
        symbol = "NANO",
        decimals = 30,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/nano/info/logo.png"
    )

    override fun getToken(): Token = coin
}
