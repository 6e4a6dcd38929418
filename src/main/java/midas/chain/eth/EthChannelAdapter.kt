package midas.chain.eth

import app.endpoints.ITrezor
import app.wallet.bridge.BroadcastResponse
import app.wallet.bridge.ChainInfo
import kotlinx.serialization.json.JsonObject
import midas.base.model.Token
import midas.base.model.UTXO
import midas.base.model.Transaction

/**
 * Base class which extends the BaseEthChannel class and implements the ITrezor functions
 */

abstract class EthChannelAdapter(chain: ChainInfo) : BaseEthChannel(chain), ITrezor {

    /**
     * Both BaseEthChannel and ITrezor supply these members, so Kotlin requires an explicit
     * override naming which parent to use. These three take the ITrezor version.
     */
    override fun enrichTransaction(transaction: Transaction, json: JsonObject) =
        super<ITrezor>.enrichTransaction(transaction, json)

    override suspend fun getRequest(url: String, retry: Int) =
        super<ITrezor>.getRequest(url, retry)

    /**
     * Paging is left to ITrezor.
     */
    override suspend fun getAllTransaction(
        address: String,
        token: Token,
        pageSize: Int,
        offset: Int
    ): List<Transaction> =
        super<ITrezor>.getAllTransaction(address, token, pageSize, offset)

    /**
     * Uses the BaseEthChannel implementation
     */
    override suspend fun getChainBalance(address: String): Token =
        super<BaseEthChannel>.getChainBalance(address)

    /** Raw transactions go out through the explorer, as ITrezor sends them. */
    override suspend fun broadcast(raw: String): BroadcastResponse = super<ITrezor>.broadcast(raw)

    /** An account chain has no unspent outputs, so the base (empty) answer is kept. */
    override suspend fun getUTXOs(address: String): List<UTXO> = super<BaseEthChannel>.getUTXOs(address)

}
