/*
 * Supplies the wallet bridge with this chain's coin as one Token, built with the config and
 * returned by every getToken call.
 */
package tomo

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * TomoChain: the native coin TOMO, 18 decimals.
 */
class TomoChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "TOMO",
        name = "TomoChain",
        symbol = "TOMO",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/tomochain/info/logo.png"
    )

    /**
     * Always the same instance, so a change made to it is seen by every later caller.
     */
    override fun getToken(): Token = coin
}
