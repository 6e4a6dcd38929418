/*
 * Supplies the ZIL chain's native Token to the wallet layer.
 */
package midas.chain.zil

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Zilliqa: the native coin ZIL, 12 decimals (Qa).
 */
class ZilChainConfig : WalletConfig() {
    /**
     * With 12 decimals, 10^12 raw units make one ZIL.
     */
    private val coin = Token(
        chainCode = "ZIL",
        name = "Zilliqa",
        symbol = "ZIL",
        decimals = 12,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/zilliqa/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
