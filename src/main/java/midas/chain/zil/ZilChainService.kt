package midas.chain.zil

import midas.chain.eth.EthSigner

/**
 * Zilliqa: account transfers go through the EVM-style signer, with ZILChannel talking to the
 * Zilliqa JSON-RPC node and the viewblock explorer.
 */
class ZilChainService(chain: ZilChainConfig) : EthSigner(chain) {
    /**
     * Built on the first getBaseChannel call and reused afterwards.
     */
    private val channel by lazy { ZILChannel(chain) }

    override fun getBaseChannel(): ZILChannel = channel
}
