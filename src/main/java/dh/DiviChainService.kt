package dh

import app.endpoints.BaseChainWallet
import app.endpoints.BitcoinLikeWallet
import app.endpoints.NetworkWallet
import app.endpoints.nodeUrls

/**
 * Divi. Its explorer node is not in the built-in node list; ChainConfig.loadConfig hands one in
 * through DiviClient.setEndpoint.
 */
class DiviChainService(chain: DiviChainConfig) : BaseChainWallet(DiviClient(chain))

class DiviClient(chain: DiviChainConfig) : BitcoinLikeWallet(chain) {
    override val networkParams: NetworkWallet.NetworkParam = NetworkWallet.NetworkParam(139, 19)

    /**
     * Makes url the only node the explorer calls for DIVI go to.
     */
    fun setEndpoint(url: String) {
        nodeUrls["DIVI"] = listOf(url)
    }
}
