/*
 * Supplies a fixed NetworkParam, built once from 120 and -1, as the network parameters of a
 * Bitcoin-like wallet.
 */
package app.chain

import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

class DefaultChain(chain: ChainLink) : BitcoinLikeWallet(chain) {

    private val limits = NetworkWallet.NetworkParam(120, -1)

    override val networkParams: NetworkWallet.NetworkParam get() = limits

}
