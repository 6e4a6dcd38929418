/*
 * Wallet engine for a Dash chain config that sets the address version values p2pkh to 140 and p2sh
 * to 19.
 */
package app.transport

import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

class ChainEngine(
    chain: DashChainConfig
) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(
        p2pkh = 140,
        p2sh = 19
    )
}
