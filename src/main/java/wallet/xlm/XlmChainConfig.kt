/*
 * Supplies the wallet bridge with this chain's coin as one Token, built with the config and
 * returned by every getToken call.
 */
package wallet.xlm

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Stellar: the native coin XLM, 7 decimals (stroops).
 */
class XlmChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "XLM",
        name = "Stellar",
        symbol = "XLM",
        decimals = 7,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/stellar/info/logo.png"
    )

    /**
     * Always the same instance, so a change made to it is seen by every later caller.
     */
    override fun getToken(): Token = coin
}
