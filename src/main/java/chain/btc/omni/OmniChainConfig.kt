package chain.btc.omni

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Omni Layer on Bitcoin: fees and the dust output are paid in BTC, 8 decimals.
 */
class OmniChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "OMNI",
        name = "Omni Layer",
        symbol = "OMNI",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/omni/info/logo.png"
    )

    override fun getToken(): Token = coin
}
