/*
 * getToken hands back the same Token on every call; it is built once, when the config is
 * constructed, so all callers share one object.
 */
package dh

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Divi: the native coin, 8 decimals.
 */
class DiviChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "DIVI",
        name = "Divi",
        symbol = "DIVI",
        decimals = 8,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/divi/info/logo.png"
    )

    override fun getToken(): Token = coin
}
