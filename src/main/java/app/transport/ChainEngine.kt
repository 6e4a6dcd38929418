package app.transport

import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

class ChainEngine(
    chain: Chain
) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(
        baseAddressPrefix = 140,
        baseAddressP2SHPrefix = 19
    )
}
