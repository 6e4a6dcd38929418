/*
 * Adapts a chain client to the wallet provider base class. Validation, account checks and the
 * channel go straight to the client, while send reads its inputs from a parameter map, then signs
 * with the next sequence number and broadcasts.
 */
package wallet.xlm

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import java.math.BigInteger
import midas.base.model.SignResult
import util.data.getLong
import util.data.getString
import util.data.getOr

class XlmChainService(
    private val chain: XlmChainConfig
) : BaseWalletProvider() {
    /**
     * Built on first use from getChain(), which returns the constructor's config.
     */
    val client: OperationType by lazy { OperationType(getChain()) }

    override fun getDefaultFee(): BigInteger =
        BigInteger("10000000") // 1 XLM in stroops

    override suspend fun validateAddress(address: String) = client.validateAddress(address)

    override suspend fun isActiveAccount(address: String) = client.isActiveAccount(address)

    override fun getChain(): XlmChainConfig = chain
    override fun getChannel() = client

    override suspend fun send(privateKey: String, params: HashMap<String, Any>): BroadcastRecord {
        val address = client.getAddress(privateKey)
        val receiver = params.getString("receiver")
        val amount = params.getLong("amount")
        val fee = params.getLong("fee")
        val options = params["options"] as? HashMap<String, Any>
        val memo = options?.getOr("memo", "") ?: ""
        // The current sequence plus one, e.g. 41 becomes 42.
        val sequence = client.getSequenceNumber(address) + 1
        // A fee of zero falls back to 100, and any other value passes through unchanged.
        val effectiveFee = if (fee == 0L) 100L else fee
        // A missing operation option, or one of another type, defaults to Payment.
        val operation = options?.get("operationType") as? OperationType.OperationKind
            ?: OperationType.OperationKind.Payment

        val rawTx = client.signTransaction(
            privateKey,
            amount,
            sequence,
            receiver,
            effectiveFee,
            memo,
            operation
        )
        val signed = RawTransaction(rawTx.data)
        // Pairs the signed bytes with the client's signature for broadcast.
        val signResult = SignResult(signed.data, rawTx.signature)
        return BroadcastRecord(signed, client.broadcast(signResult))
    }
}
