package bh

import app.endpoints.BaseChainWallet
import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

/**
 * Bitcoin Cash over the Blockbook nodes listed under "BCH"; legacy version bytes on test-net.
 */
class BchChainService(chain: BchChainConfig) : BaseChainWallet(BchChannel(chain))

class BchChannel(chain: BchChainConfig) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(0x6f, 0xc4)
}
