/*
 * Gives the EOS chain's native coin as a Token built once per instance; getToken returns that same
 * object on every call.
 */
package app.eos

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * EOS: the native coin, 4 decimals.
 */
class EosChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "EOS",
        name = "EOS",
        symbol = "EOS",
        decimals = 4,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/eos/info/logo.png"
    )

    override fun getToken(): Token = coin
}
