/*
 * Supplies the MATIC chain's native Token to the wallet layer.
 */
package midas.chain.matic

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Polygon: the native coin MATIC, 18 decimals.
 */
class MaticChainConfig : WalletConfig() {
    /**
     * Keyed as MATIC while named Polygon; 18 decimals make 10^18 raw units one MATIC.
     */
    private val coin = Token(
        chainCode = "MATIC",
        name = "Polygon",
        symbol = "MATIC",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/polygon/info/logo.png"
    )

    /**
     * Same instance on every call.
     */
    override fun getToken(): Token = coin
}
