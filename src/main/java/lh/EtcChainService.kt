package lh

import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthChannelAdapter
import midas.chain.eth.EthSigner

/**
 * Ethereum Classic: EVM signing through EthSigner; history and balances from the Blockbook nodes
 * listed under "ETC".
 */
class EtcChainService(chain: EtcChainConfig) : EthSigner(chain) {
    /**
     * Created on the first getBaseChannel call, then that same instance is returned.
     */
    private val channel by lazy { EtcChannel(chain) }

    override fun getBaseChannel(): EtcChannel {
        return channel
    }
}

class EtcChannel(chain: EtcChainConfig) : EthChannelAdapter(chain) {
    override val mainNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://www.ethercluster.com/etc", 61)
    override val testNetParam: BaseEthChannel.NetworkParam = BaseEthChannel.NetworkParam("https://www.ethercluster.com/mordor", 63)
}
