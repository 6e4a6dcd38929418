/*
 * An Ethereum-style signer for Klaytn that lazily builds one KlaytnChannel and prefixes signed
 * messages with a Klaytn-specific marker.
 */
package chain.klaytn

import midas.chain.eth.EthSigner

class KlaytnChain(val chain: KlaytnChainConfig) : EthSigner(chain) {
    private val channel by lazy {
        KlaytnChannel(this.chain)
    }

    private val signedMessagePrefix = "\u0019Klaytn Signed Message:\n"

    override fun getBaseChannel(): KlaytnChannel = channel

    override fun getMessagePrefix(): String {
        return signedMessagePrefix
    }
}
