/*
 * Bitcoin-like wallet for a DogeChainConfig chain whose networkParams getter returns one fixed
 * NetworkParam(113, -1) instance.
 */
package chain.impl

import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

class ChainPolicy(chain: DogeChainConfig) : BitcoinLikeWallet(chain) {
    private val networkParam = NetworkWallet.NetworkParam(113, -1)

    override val networkParams: NetworkWallet.NetworkParam
        get() = networkParam
}
