/*
 * Sends XRP payments by deriving the sender address from a private key, fetching its sequence
 * number and the current ledger index, then signing and broadcasting the transaction. A single
 * XRPChannel, built lazily from the configured chain, serves every network call, so it is created
 * only on first use. The broadcast response is returned together with the signed transaction.
 */
package app.xrp

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.RawTransaction
import midas.math.fromInt
import midas.math.getZero
import util.data.getBigInteger
import util.data.getBigIntegerOrNull
import util.data.getString
import util.data.getOrNull
import java.math.BigInteger

class XrpChainService(private val chain: XrpChainConfig) : BaseWalletProvider() {

    /**
     * Built on first access and then reused by every later call.
     */
    private val api = lazy { XRPChannel(getChain()) }

    override suspend fun isActiveAccount(address: String): Boolean {
        return getChannel().isActiveAccount(address)
    }

    override fun getDefaultFee(): BigInteger {
        return fromInt(20000000)
    }

    override suspend fun send(privateKey: String, transaction: HashMap<String, Any>): BroadcastRecord {
        val senderAddress = getChannel().privateToAddress(privateKey)
        val sequence = getChannel().getSequence(senderAddress)
        val receiver = transaction.getString("receiver")

        val amount = transaction.getBigInteger("amount")
        val fee = transaction.getBigInteger("fee")
        val lastLedgerSequence = getChannel().getLedgerCurrent()
        // "options" may be missing or not a map; treat both as absent
        val options = try {
            transaction["options"] as HashMap<String, Any>?
        } catch (e: Throwable) {
            null
        }
        // With no options or no DestinationTag the tag becomes zero, and with no memo it becomes
        // empty.
        val tag = options?.getBigIntegerOrNull("DestinationTag") ?: getZero()
        val memo = options?.getOrNull("memo") ?: ""
        val signedTransaction = getChannel().signTransaction(privateKey, amount, fee, getZero(), sequence, lastLedgerSequence, receiver, tag, memo)

        // The signed message is wrapped so that its data can be broadcast and returned.
        val tx = RawTransaction(signedTransaction.message)
        val broadcastResponse = getChannel().broadcast(tx.data)
        return BroadcastRecord(tx, broadcastResponse)
    }

    override fun getChain(): XrpChainConfig {
        return chain
    }

    override fun getChannel(): XRPChannel {
        return api.value
    }

}
