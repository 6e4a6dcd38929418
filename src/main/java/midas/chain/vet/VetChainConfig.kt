/*
 * Supplies the VET chain's native Token to the wallet layer.
 */
package midas.chain.vet

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * VeChain: the native coin VET, 18 decimals.
 */
class VetChainConfig : ChainInfo() {
    /**
     * With 18 decimals, 10^18 raw units make one VET.
     */
    private val coin = Token(
        chainCode = "VET",
        name = "VeChain",
        symbol = "VET",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/vechain/info/logo.png"
    )

    /**
     * Returns the same instance on every call.
     */
    override fun getToken(): Token = coin
}
