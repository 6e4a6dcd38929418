/*
 * Supplies the ETC chain's native Token to the wallet layer.
 */
package lh

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Ethereum Classic: the native coin, 18 decimals (wei).
 */
class EtcChainConfig : WalletConfig() {
    /**
     * With 18 decimals, 10^18 raw units make one ETC.
     */
    private val coin = Token(
        chainCode = "ETC",
        name = "Ethereum Classic",
        symbol = "ETC",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/classic/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
