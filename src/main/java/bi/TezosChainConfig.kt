/*
 * Supplies the XTZ token to ChainInfo through getToken; 6 decimals means 1 XTZ is 1,000,000 mutez.
 */
package bi

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Tezos: the native coin, 6 decimals (mutez).
 */
class TezosChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "XTZ",
        name = "Tezos",
        symbol = "XTZ",
        decimals = 6,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/tezos/info/logo.png"
    )

    override fun getToken(): Token = coin
}
