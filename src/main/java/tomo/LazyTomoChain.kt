/*
 * Signs for the chain, creating its TomoChannel only on first use.
 */
package tomo

import midas.chain.eth.EthSigner

class LazyTomoChain(chain:TomoChainConfig):EthSigner(chain) {
    private val channel = lazy { TomoChannel(chain) }

    override fun getBaseChannel() =  channel.value
}
