/*
 * Supplies the KLAY token to WalletConfig, the account-based descriptor, through getToken; 18
 * decimals means 1 KLAY is 10^18 peb.
 */
package chain.klaytn

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Klaytn: the native coin KLAY, 18 decimals (peb).
 */
class KlaytnChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "KLAY",
        name = "Klaytn",
        symbol = "KLAY",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/klaytn/info/logo.png"
    )

    override fun getToken(): Token = coin
}
