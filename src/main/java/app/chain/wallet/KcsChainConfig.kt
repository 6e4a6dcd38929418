/*
 * Gives the KCS coin as a Token built once per instance of this WalletConfig; getToken returns
 * that same object on every call.
 */
package app.chain.wallet

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * KuCoin Community Chain: the native coin, 18 decimals.
 */
class KcsChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "KCS",
        name = "KuCoin Token",
        symbol = "KCS",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/kcc/info/logo.png"
    )

    override fun getToken(): Token = coin
}
