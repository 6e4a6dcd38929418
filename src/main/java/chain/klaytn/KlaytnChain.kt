package chain.klaytn

import midas.chain.eth.EthSigner

class KlaytnChain(override val chain: KlaytnBlockChain) : EthSigner(chain) {
    private val channel by lazy {
        KlaytnChannel(this.chain)
    }

    /**
     * This is prepended before signing and begins with byte 0x19, as the Ethereum signed-message
     * prefix does.
     */
    private val signedMessagePrefix = "\u0019Klaytn Signed Message:\n"

    override val baseChannel: KlaytnChannel
        get() = channel

    override fun getMessagePrefix(): String {
        return signedMessagePrefix
    }
}
