/*
 * Defers building the KucoinChannel until getBaseChannel first asks, then reuses that instance.
 */
package app.chain.wallet

import app.chain.wallet.KcsChainConfig
import app.chain.wallet.KucoinChannel
import midas.chain.eth.EthSigner

class LazyEthChain(chain: KcsChainConfig) : EthSigner(chain) {
    private val lazyClient = lazy { KucoinChannel(chain) }

    override fun getBaseChannel() = lazyClient.value
}
