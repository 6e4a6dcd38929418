/*
 * Gives the Cardano chain's native coin as a Token built once per instance; getToken returns that
 * same object on every call.
 */
package app.chain.ada

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Cardano: the native coin, 6 decimals (lovelace).
 */
class AdaChain : ChainInfo() {
    private val coin = Token(
        chainCode = "ADA",
        name = "Cardano",
        symbol = "ADA",
        decimals = 6,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/cardano/info/logo.png"
    )

    override fun getToken(): Token = coin
}
