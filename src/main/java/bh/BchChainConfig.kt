/*
 * Supplies the Bitcoin Cash token to ChainInfo; getToken returns the one instance built at
 * construction, so networkName reads "Bitcoin Cash" and decimals reads 8.
 */
package bh

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Bitcoin Cash: the native coin, 8 decimals.
 */
class BchChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "BCH",
        name = "Bitcoin Cash",
        symbol = "BCH",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/bitcoincash/info/logo.png"
    )

    override fun getToken(): Token = coin
}
