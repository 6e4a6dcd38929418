/*
 * Gives the Bitcoin chain's native coin as a Token built once per instance; getToken returns that
 * same object on every call.
 */
package app.endpoints

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Bitcoin: the native coin, 8 decimals (satoshi).
 */
class BtcChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "BTC",
        name = "Bitcoin",
        symbol = "BTC",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/bitcoin/info/logo.png"
    )

    override fun getToken(): Token = coin
}
