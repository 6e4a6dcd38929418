/*
 * Gives the Factom coin as a Token built once per instance; getToken returns that same object
 * unless a subclass of this open class overrides it.
 */
package app.chain3

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Factom: the native coin, 8 decimals (factoshi).
 */
open class FctChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "FCT",
        name = "Factom",
        symbol = "FCT",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/factom/info/logo.png"
    )

    override fun getToken(): Token = coin
}
