package midas.chain.matic

import midas.chain.eth.EthSigner

class LazyMaticChannel(chain: Chain) : EthSigner(chain) {
    /**
     * MaticChannel is created on first access of baseChannel, not when this signer is constructed.
     */
    override val baseChannel: MaticChannel by lazy { MaticChannel(chain) }

}
