package app.wallet.bridge

import app.chain4.MessageResponse
import java.math.BigInteger
import midas.base.model.MessagePayload
import midas.base.model.ParsedMessagePayloadData
import midas.base.model.Token
import midas.base.http.jsonString
import midas.base.http.parseObject
import midas.math.toPrefixedHexString
import kotlinx.serialization.json.JsonObject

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

    /**
     * Signs a page's message as parseMessage reads it, the one the user confirms: where parseMessage
     * gives a gas price, gas limit and nonce (the page's own, or the node's for those it left out),
     * the signed transaction carries them.
     */
    suspend fun sign(privateKey: String, message: MessagePayload): MessageResponse {
        val parsed = parseMessage(message).content
        if (parsed["gasPrice"] == null) return handleMessage(privateKey, message, null)
        val filled = listOf("gasPrice", "gas", "nonce").associateWith { BigInteger(parsed.getValue(it)).toPrefixedHexString().jsonString }
        return handleMessage(privateKey, message.copy(data = JsonObject(message.data.parseObject() + filled).toString()), null)
    }

    /** Signs and broadcasts the transfer that params describe (as built by buildTransfer...). */
    suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord
}
