/*
 * Lazily resolves this chain code's client from ChainConfig's chain services and, on first use,
 * derives the chain info from that client's channel. Neither lookup happens until one of the
 * getters is called.
 */
package app.bnb.api

import app.chain2.ChainConfig
import app.presenter.CoroutinePresenter
import app.wallet.bridge.BlockChain
import app.wallet.bridge.ChainClient
import midas.network.ChainCode

open class ChainHolder(chainCode: ChainCode) : CoroutinePresenter() {
    private val clientLazy = lazy { ChainConfig.chainServices.getChainService(chainCode) }
    /**
     * Reading this value goes through getChainClient, so the first getChainInfo call also resolves
     * the client. The cast in getChainInfo throws if the channel is not a BlockChain.
     */
    private val infoLazy = lazy { getChainClient().getChannel() }

    fun getChainInfo(): BlockChain {
        // The client's channel, seen as a BlockChain.
        return infoLazy.value as BlockChain
    }

    fun getChainClient(): ChainClient {
        return clientLazy.value
    }
}
