/*
 * Sends, converts and prices pegged assets through a lazily built PegChainService channel, on top
 * of the Factom send presenter. estimateFee fetches the rate object once and keeps it in rates,
 * which convertLocally reads; until then, local conversion returns zero. sendToken2 and
 * convertAsset both derive an entry key pair from the private key and pass it to the peg service
 * in an options map, along with the asset and the amount as a string.
 */
package app.transfer2

import app.chain4.FeeData
import app.fees.WalletCallback
import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import midas.base.http.getDouble
import midas.base.model.Token
import midas.math.fromInt
import midas.math.bigDecimalZero
import midas.math.movePointByPowerOfTen
import midas.math.parseDecimal
import midas.wallet.AssetType
import midas.wallet.PegChain
import midas.wallet.PegChainService
import midas.wallet.PegChannel

class SendMilaviaPresenter(privateKey: String, token: Token, view: WalletCallback?) : SendFactomPresenter(privateKey, token, view) {

    /**
     * Written only by estimateFee; convertLocally checks isInitialized before reading it.
     */
    private lateinit var rates: JsonObject
    private val allAssetTypes = AssetType.values()
    private val pegService: PegChainService by lazy { PegChainService(PegChain()) }

    private fun getApi(): PegChannel = pegService.getChannel()

    override suspend fun estimateFee(): FeeData {
        // Fetched on the first call only; later calls reuse the cached rates.
        if (!::rates.isInitialized) rates = getApi().getMilaviaRate()
        super.estimateFee()
        // The returned fee is fixed at fromInt(1), whatever super.estimateFee computed.
        val fee = fromInt(1)
        return FeeData(fee)
    }

    override fun sendToken2(amount: BigInteger, fee: BigInteger, toAddress: String, privateKey: String, options: HashMap<String, Any>) {

        val tokens = AssetType.values().map { it.name }
        // The token id must exactly match an AssetType name, or the error is reported to the view
        // with no task started.
        if (!tokens.contains(token!!.tokenId)) {
            val errorMessage = "Current version is not supporting to send ${token!!.tokenId}"
            view!!.onTransactionSent(null, java.lang.Exception(errorMessage))
            return
        }

        performTask(
            {
                val entryKeys = getApi().generateKeyPair(privateKey)
                val keyValues = mapOf(
                    "ecPrivateKey" to entryKeys.first,
                    "ecAddress" to entryKeys.second
                )
                // Writes into the caller's map; fromAsset, toAddress and amount are set
                // afterwards, so they replace any same-named entries the caller passed.
                options.putAll(keyValues)
                options["fromAsset"] = AssetType.valueOf(token!!.tokenId)
                options["toAddress"] = toAddress
                options["amount"] = amount.toString()

                @Suppress("UNCHECKED_CAST") val data = pegService.send(privateKey, options as HashMap<String, Any>)
                view!!.onTransactionSent(data.result, null)

            },
            {
                view!!.onTransactionSent(null, it)
            }
        )
    }


    @Throws(Exception::class)
    suspend fun convertAsset(amount: BigDecimal, fromAsset: AssetType, toAsset: AssetType): String {
        // amounts are sent in the smallest unit (8 decimals)
        val amount2 = amount.movePointByPowerOfTen(8).toBigInteger()
        val entryKeys = getApi().generateKeyPair(privateKey)
        val options: HashMap<String, Any> = hashMapOf(
            "ecPrivateKey" to entryKeys.first,
            "ecAddress" to entryKeys.second,
            "fromAsset" to fromAsset,
            "toAsset" to toAsset,
            "amount" to amount2.toString()
        )
        val data = pegService.convertPeggedToken(privateKey, options)
        return data.result.txHash
    }

    @Throws(Exception::class)
    fun convertLocally(amount: BigDecimal, from: AssetType, to: AssetType): BigDecimal {

        // Returns zero until estimateFee has loaded the rates.
        if (!::rates.isInitialized) return bigDecimalZero()
        // Rates are stored scaled by 1E08 and scaled back here. For example, rates 200000000 and
        // 100000000 give 2.0 and 1.0, so an amount of 3 converts to 6.0.
        val fromRate = rates.getDouble(from.name) / 1E08
        val toRate = rates.getDouble(to.name) / 1E08
        if (fromRate == 0.0) {
            throw java.lang.Exception("Can not estimate rate for ${from.name}")
        }

        if (toRate == 0.0) {
            throw java.lang.Exception("Can not estimate rate for ${to.name}")
        }
        val estimatedToAmount = fromRate / toRate * amount.toPlainString().toDouble()
        // Rounds half up to 8 decimals, then strips trailing zeros, so 6.0 returns as 6.
        return parseDecimal(estimatedToAmount.toString()).setScale(8, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()

    }


    fun getAssetTypes(): Array<AssetType> {
        return allAssetTypes
    }

}
