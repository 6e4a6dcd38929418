/*
 * Supplies the LTC chain's native Token to the wallet layer.
 */
package midas.chain.config

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Litecoin: the native coin, 8 decimals (litoshi).
 */
class LtcChainConfig : ChainInfo() {
    /**
     * With 8 decimals, 150000000 raw units read as 1.5 LTC.
     */
    private val coin = Token(
        chainCode = "LTC",
        name = "Litecoin",
        symbol = "LTC",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/litecoin/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
