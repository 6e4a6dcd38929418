/*
 * Supplies the TRX token through getToken to WalletConfig, so networkName reads "Tron" and
 * decimals reads 6: 1 TRX is 1,000,000 sun.
 */
package app.tron

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Tron: the native coin, 6 decimals (sun).
 */
class ChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "TRX",
        name = "Tron",
        symbol = "TRX",
        decimals = 6,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/tron/info/logo.png"
    )

    override fun getToken(): Token = coin
}
