/*
 * Supplies the ZEC chain's native Token to the wallet layer.
 */
package jh

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Zcash transparent addresses: the native coin, 8 decimals (zatoshi).
 */
class ZecChainConfig : ChainInfo() {
    /**
     * With 8 decimals, 150000000 raw units read as 1.5 ZEC.
     */
    private val coin = Token(
        chainCode = "ZEC",
        name = "Zcash",
        symbol = "ZEC",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/zcash/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
