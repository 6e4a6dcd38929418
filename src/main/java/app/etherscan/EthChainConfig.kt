/*
 * Gives the Ethereum coin as a Token built once per instance of this WalletConfig; getToken
 * returns that same object on every call.
 */
package app.etherscan

import app.wallet.bridge.WalletConfig
import midas.base.model.Token

/**
 * Ethereum: the native coin, 18 decimals (wei).
 */
class EthChainConfig : WalletConfig() {
    private val coin = Token(
        chainCode = "ETH",
        name = "Ethereum",
        symbol = "ETH",
        decimals = 18,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/ethereum/info/logo.png"
    )

    override fun getToken(): Token = coin
}
