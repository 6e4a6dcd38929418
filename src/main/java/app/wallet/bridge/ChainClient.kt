package app.wallet.bridge

import app.chain4.MessageResponse
import java.math.BigInteger
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.Token

/**
 * The per-chain service WalletManager builds: the chain's descriptor, its channel, fees, transfer
 * building and sending, signing and dapp messages.
 */
interface ChainClient {
    fun getChain(): ChainInfo

    fun getChannel(): BaseChannel

    fun getDefaultFee(): BigInteger

    fun buildTransfer(privateKey: String, tokenInfo: Token, receiver: String, amount: String, fee: String): HashMap<String, Any>

    fun buildTransferParams(
        privateKey: String,
        tokenInfo: Token,
        receiver: String,
        amount: String,
        fee: String,
        options: HashMap<String, Any>
    ): HashMap<String, Any>

    fun buildDefaultTransfer(privateKey: String, receiver: String, amount: String, fee: String, options: HashMap<String, Any>): HashMap<String, Any>

    suspend fun estimateDefaultFee(): BigInteger

    suspend fun estimateFee(options: HashMap<String, Any>): BigInteger

    suspend fun validateAddress(address: String): Boolean

    /** Whether the address already exists on chain; chains without account activation say true. */
    suspend fun isActiveAccount(address: String): Boolean = true

    fun signBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray

    fun signTxBytes(privateKey: String, txn: ByteArray, options: HashMap<String, Any>?): ByteArray

    suspend fun handleMessage(privateKey: String, message: MessagePayload, options: HashMap<String, Any>?): MessageResponse

    suspend fun parseMessage(message: MessagePayload): ParsedMessagePayloadData

    /** Signs and broadcasts the transfer that params describe (as built by buildTransfer...). */
    suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord
}
