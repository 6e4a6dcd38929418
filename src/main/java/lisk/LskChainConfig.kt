/*
 * Supplies the LSK chain's native Token to the wallet layer.
 */
package lisk

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Lisk: the native coin LSK, 8 decimals (beddows).
 */
class LskChainConfig : ChainInfo() {
    /**
     * With 8 decimals, 250000000 raw units read as 2.5 LSK.
     */
    private val coin = Token(
        chainCode = "LSK",
        name = "Lisk",
        symbol = "LSK",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/lisk/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
