/*
 * Sends Factom transfers that burn Factoids or buy entry credits, and estimates their fees. ecRate
 * starts as a fixed string and only estimateFee() replaces it, while the other estimates read its
 * current value, so calling estimateFee() first makes them use the fetched rate. Requests are
 * built and sent by service using privateKey.
 */
package app.transfer2

import app.chain3.FactomChannel
import app.chain3.MilaviaTxType
import app.chain4.FeeData
import app.fees.WalletCallback
import midas.base.model.Token
import midas.math.fromBigInteger
import midas.math.movePointByPowerOfTen
import midas.math.parseBigInteger
import midas.network.ChainCode
import java.math.BigInteger

open class SendFactomPresenter(
    val privateKey: String,
    token: Token?,
    view: WalletCallback?
) : SendTokenPresenter(token, view, ChainCode.FCT) {
    private var ecRate = "34000"

    open val channel: FactomChannel
        get() = service.getChannel() as FactomChannel

    /**
     * Derived from the key pair on first use and reused after that.
     */
    val address: String by lazy {
        channel.generateKeyPair(privateKey).second
    }

    override suspend fun estimateFee(): FeeData {
        ecRate = channel.getEcRate()
        // Estimates a zero-amount transfer to the key's own address at the freshly fetched rate.
        val fee = channel.estimateFee(privateKey, channel.privateToAddress(privateKey), "0", ecRate).parseBigInteger()

        return FeeData(fee)
    }

    /**
     * Convert Factoid to Milavia
     */
    suspend fun burnToGetMilavia(amount: BigInteger): String {
        val minAmount = estimatePrice(amount)
        // Rejects amounts below the fee estimated for burning that amount; the message shows the
        // minimum in whole units, e.g. 12000 with 8 decimals prints 0.00012.
        if (amount < minAmount) {
            throw Exception("Amount must greater than ${minAmount.fromBigInteger().movePointByPowerOfTen(-token!!.decimals).stripTrailingZeros()}")
        }
        val request = service.buildDefaultTransfer(privateKey, channel.privateToAddress(privateKey), amount.toString(), "0", hashMapOf<String, Any>("type" to MilaviaTxType.BURN))
        val response = service.send(privateKey, request)
        return response.result.txHash
    }

    /**
     * Buy EC
     */
    suspend fun buyEntryCredit(amount: BigInteger): String {
        // Goes to the presenter's own address, typed as an entry-credit purchase.
        val request = service.buildDefaultTransfer(privateKey, address, amount.toString(), "0", hashMapOf<String, Any>("type" to MilaviaTxType.BUY_EC))
        val response = service.send(privateKey, request)
        return response.result.txHash
    }

    /**
     * Estimate network fee and total fee to buy EC
     */
    fun estimateFee(amount: BigInteger): FeeEstimate {
        val factoidFee = channel.estimateFee(privateKey, address, amount.toString(), ecRate).parseBigInteger()
        val ecUsd = channel.calculateEcCost(amount.toString(), ecRate).parseBigInteger()
        // For example, a network fee of 100 plus an entry-credit cost of 5000 gives a total of
        // 5100.
        val total = factoidFee.add(ecUsd)
        return FeeEstimate(factoidFee, total)
    }

    /**
     * Estimate minimum price to burn Factoid
     */
    fun estimatePrice(amount: BigInteger): BigInteger {
        return channel.estimateFee(privateKey, channel.privateToAddress(privateKey), amount.toString(), ecRate).parseBigInteger()
    }

    data class FeeEstimate(val networkFee: BigInteger, val totalFee: BigInteger) {
        override fun toString(): String = "EstimateBuyEC(networkFee=$networkFee, totalFee=$totalFee)"
    }
}
