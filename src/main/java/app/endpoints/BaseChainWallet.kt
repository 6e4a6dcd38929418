/*
 * Sends a UTXO transfer by delegating each step to a NetworkWallet channel. send derives the
 * sender from the secret and fetches its UTXOs. The channel then builds and signs the transaction
 * through its sign RPC, as a token transfer when the payload names a numeric token id. The signed
 * data goes to the channel's signTransaction, and the response is paired with the transaction.
 * maxSendableAmount asks the same channel's planner how much of a UTXO set can be sent.
 */
package app.endpoints

import app.wallet.bridge.BaseWalletProvider
import app.wallet.bridge.BroadcastRecord
import app.wallet.bridge.ChainInfo
import app.wallet.bridge.RawTransaction
import java.math.BigInteger
import midas.base.model.Token
import midas.base.model.UTXO
import midas.math.longToBigInteger
import util.data.getBoolean
import util.data.getLong
import util.data.getString

abstract class BaseChainWallet(private val channel: NetworkWallet) : BaseWalletProvider() {

    override fun getChain(): ChainInfo = channel.chainInfo

    override fun getChannel(): NetworkWallet = channel

    /** The UTXO plan's fee for the transfer the options describe (the channel's getFee; it has no estimateGas). */
    override suspend fun estimateFee(options: HashMap<String, Any>): BigInteger = channel.getFee(options)

    override suspend fun send(secret: String, payload: HashMap<String, Any>): BroadcastRecord {
        val sender = channel.privateToAddress(secret)
        val recipient = payload.getString("receiver")
        val amount = payload.getString("amount")
        // The payload key here is "fee", read as a per-byte fee, while getFee in NetworkWallet
        // reads "byteFee" instead.
        val feePerByte = payload.getLong("fee")
        val spendableUtxos = channel.fetchUtxos(sender)
        // A missing options entry, or one that is not a map, becomes null, so spendMax falls back
        // to false.
        val options = try {
            payload["options"] as HashMap<String, Any>?
        } catch (e: Throwable) {
            null
        }
        val spendMax = (options?.getBoolean("useMaxAmount") ?: false)

        // A token transfer is only built when the token id parses as a number.
        val tokenSelection = (try {
            payload["tokenInfo"] as Token?
        } catch (e: Throwable) {
            null
        })
            ?.takeIf { it.tokenId.toLongOrNull() != null }
        val tokenBuilt = tokenSelection?.let {
            val tokenId = it.tokenId.toLong()
            // The same amount string is passed both as the coin amount and as the token amount.
            channel.buildSignedTx(
                privateKey = secret,
                amount = amount,
                fromAddress = sender,
                toAddress = recipient,
                byteFee = feePerByte,
                useMaxAmount = spendMax,
                utxos = spendableUtxos,
                tokenId = tokenId,
                tokenAmount = amount
            )
        }
        // Reached only when no token was selected, so tokenId and tokenAmount take the defaults -1
        // and "0".
        val signedResult = tokenBuilt ?: channel.buildSignedTx(
            privateKey = secret,
            amount = amount,
            fromAddress = sender,
            toAddress = recipient,
            byteFee = feePerByte,
            useMaxAmount = spendMax,
            utxos = spendableUtxos
        )

        val signedTxObj = RawTransaction(signedResult.message)
        // In BitcoinLikeWallet, signTransaction broadcasts the data it is given, so this is the
        // step that publishes the transaction.
        val response = channel.signTransaction(signedTxObj.data)
        return BroadcastRecord(signedTxObj, response)
    }

    fun maxSendableAmount(byteFee: Long, utxos: List<UTXO>): BigInteger {
        // Example: UTXOs of 50000 and 30000 ask the planner for 80000 with useMaxAmount set, and
        // the result is whatever amount the plan reports.
        val totalBalance = utxos.sumOf { it.amount.toLong() }
        return channel
            .planSend(
                amount = totalBalance.toString(),
                useMaxAmount = true,
                byteFee = byteFee,
                utxos = utxos
            )
            .amount
            .longToBigInteger()
    }
}
