package ih

import app.endpoints.BaseChainWallet
import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet

/**
 * Zcoin over the Blockbook nodes listed under "XZC"; test-net version bytes 65 and 178.
 */
class XzcChainService(chain: XzcChainConfig) : BaseChainWallet(XzcChannel(chain))

class XzcChannel(chain: XzcChainConfig) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(65, 178)
}
