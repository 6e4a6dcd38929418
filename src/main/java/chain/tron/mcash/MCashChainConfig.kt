/*
 * Supplies the MCASH token to WalletConfig through getToken, so networkName reads "MCash" and
 * decimals reads 8: 1 MCASH is 100,000,000 base units.
 */
package chain.tron.mcash

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * MCashChain: the native coin MCASH, 8 decimals.
 */
class MCashChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "MCASH",
        name = "MCash",
        symbol = "MCASH",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/mcash/info/logo.png"
    )

    override fun getToken(): Token = coin
}
