/*
 * Supplies the BSC chain's native Token to the wallet layer.
 */
package nh

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * BNB Smart Chain: the native coin BNB, 18 decimals.
 */
class BscChainConfig : WalletConfig() {
    /**
     * Keyed by chainCode BSC while showing symbol BNB; 18 decimals make 10^18 raw units one BNB.
     */
    private val coin = Token(
        chainCode = "BSC",
        name = "BNB Smart Chain",
        symbol = "BNB",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/smartchain/info/logo.png"
    )

    /**
     * Same instance on every call.
     */
    override fun getToken(): Token = coin
}
