package app.wallet.bridge

import java.math.BigInteger
import midas.base.model.Token
import midas.base.model.Transaction
import midas.base.model.UTXO

/** What a chain channel offers: balances, history, fees and broadcasting for one chain. */
interface BlockChain {
    val nativeTokenSymbol: String

    fun formatAddress(address: String, format: String): String

    /** One page of the address's history for token; limit and offset are in the chain's own terms. */
    suspend fun getAllTransaction(address: String, token: Token, limit: Int, offset: Int): List<Transaction>

    /** The network fee for the transfer described by params, in base units. */
    suspend fun getFee(params: HashMap<String, Any>): BigInteger

    /** The native token with the address's balance. */
    suspend fun getChainBalance(address: String): Token

    /** The address's unspent outputs, for UTXO chains. */
    suspend fun getUTXOs(address: String): List<UTXO>

    /** Sends a signed raw transaction. */
    suspend fun broadcast(raw: String): BroadcastResponse
}
