/*
 * Supplies the Qtum chain's native coin as one Token built with each instance, which getToken
 * hands back unchanged on every call.
 */
package app.chain

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Qtum: the native coin, 8 decimals.
 */
class ChainLink : ChainInfo() {
    private val coin = Token(
        chainCode = "QTUM",
        name = "Qtum",
        symbol = "QTUM",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/qtum/info/logo.png"
    )

    override fun getToken(): Token = coin
}
