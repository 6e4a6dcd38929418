/*
 * Supplies the ATOM token to ChainInfo, so networkName reads "Cosmos" and decimals reads 6, the
 * scale of AtomChainService's 5000 uatom default fee.
 */
package chain.atom

import app.wallet.bridge.ChainInfo
import midas.base.model.Token

/**
 * Cosmos Hub: the native coin ATOM, 6 decimals (uatom).
 */
class AtomChainConfig : ChainInfo() {
    private val coin = Token(
        chainCode = "ATOM",
        name = "Cosmos",
        symbol = "ATOM",
        decimals = 6,
        logo = "https://raw.githubusercontent.com/example-org/assets/master/blockchains/cosmos/info/logo.png"
    )

    override fun getToken(): Token = coin
}
