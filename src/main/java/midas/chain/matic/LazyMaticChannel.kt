/*
 * Matic signer that builds its MaticChannel only on the first getBaseChannel() call and reuses it
 * afterwards.
 */
package midas.chain.matic

import midas.chain.eth.EthSigner

class LazyMaticChannel(chain: MaticChainConfig) : EthSigner(chain) {
    @get:JvmName("baseChannelLazy")
    private val baseChannel: MaticChannel by lazy { MaticChannel(chain) }
    override fun getBaseChannel(): MaticChannel = baseChannel

}
