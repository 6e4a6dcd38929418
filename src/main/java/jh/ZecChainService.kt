package jh

import app.endpoints.BaseChainWallet
import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

/**
 * Zcash transparent addresses over the Blockbook nodes listed under "ZEC". The version prefixes
 * are two bytes (test-net t-addresses: 0x1D25 and 0x1CBA).
 */
class ZecChainService(chain: ZecChainConfig) : BaseChainWallet(ZecChannel(chain))

class ZecChannel(chain: ZecChainConfig) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(0x1D25, 0x1CBA)
}
