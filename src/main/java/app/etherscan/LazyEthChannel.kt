/*
 * Defers building the EtherscanEthChannel until getBaseChannel first runs, then reuses it.
 */
package app.etherscan

import midas.chain.eth.EthSigner

class LazyEthChannel(chain: EthChainConfig) : EthSigner(chain) {
    private val channel by lazy { EtherscanEthChannel(chain) }

    override fun getBaseChannel(): EtherscanEthChannel {
        return channel
    }
}
