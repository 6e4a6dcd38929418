/*
 * Holds one bridge order, covering what the user deposits and what is paid out on the target
 * network, and maps it to and from JSON through kotlinx serialization. Creation and
 * deposit-timeout times are kept as Unix seconds in memory and travel as formatted date strings
 * through TimestampSerializer. updateFromJson refreshes amounts and transaction links from a
 * status response and normalizes the status text. The status checks match spaced words such as "In
 * Progress", which is the form updateFromJson produces from camel-case text.
 */
package midas.service.binancebridge

import com.soywiz.klock.DateTime
import com.soywiz.klock.DateFormat
import com.soywiz.klock.parse
import com.soywiz.klock.format
import midas.math.getDecimalZero
import midas.math.parseDecimal
import midas.math.stripToPlainString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import midas.base.http.getString
import midas.base.http.getDecimal as optBigDecimal
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import unnamed.BigDecimalSerializer
import java.math.BigDecimal
import java.math.RoundingMode

@Serializable
data class Order(
    var status: String = "",
    @Serializable(TimestampSerializer::class) @SerialName("createTime") var createAt: Long = 0L,
    @Serializable(TimestampSerializer::class) @SerialName("depositTimeout") var depositTimeoutAt: Long = 0L,
    val symbol: String,
    @Serializable(BigDecimalSerializer::class) @SerialName("amount") var depositAmount: BigDecimal,
    @SerialName("fromNetwork") val depositNetwork: String,
    var depositAddress: String = "",
    val depositAddressLabel: String = "",
    val depositAddressLabelName: String = "",
    val toNetwork: String,
    val toAddress: String,
    var toAddressLabel: String = "",
    @Serializable(BigDecimalSerializer::class) var toAmount: BigDecimal = getDecimalZero(),
    @Serializable(BigDecimalSerializer::class) var exchangeGasAmount: BigDecimal = getDecimalZero(),
    @Serializable(BigDecimalSerializer::class) var networkFee: BigDecimal = getDecimalZero(),
) {

    /**
     * Filled by updateFromJson only when the JSON carries a non-empty deposit transaction id;
     * otherwise it is empty.
     */
    var depositTxLink: String = ""

    var swapTxLink: String = ""

    /**
     * Stamps createAt with the current time in seconds; status, deposit address and fees keep
     * their defaults.
     */
    constructor(
        symbol: String,
        depositAmount: BigDecimal,
        depositNetwork: String,
        toAmount: BigDecimal,
        toNetwork: String,
        toAddress: String
    ) : this(
        symbol = symbol,
        depositAmount = depositAmount,
        depositNetwork = depositNetwork,
        toAmount = toAmount,
        toNetwork = toNetwork,
        toAddress = toAddress,
        createAt = DateTime.nowUnixLong() / 1000
    )

    object TimestampSerializer : KSerializer<Long> {

        // The trailing X expects a zone offset, so text without one fails to parse.
        private val formatter = DateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")

        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("TimeStamp_by_second", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Long {
            val text = decoder.decodeString()
            val t = try {
                formatter.parse(text).utc.unixMillisLong
            } catch (e: Throwable) {
                null
            }
            // If parsing fails, the current time is used instead; milliseconds are divided down to
            // seconds, e.g. 1700000000123 becomes 1700000000.
            return (t ?: DateTime.nowUnixLong()) / 1000
        }

        override fun serialize(encoder: Encoder, value: Long) {
            // Seconds are scaled back to milliseconds, so the written fraction is always .000.
            encoder.encodeString(formatter.format(value * 1000))
        }
    }

    fun summary(): String {
        // DOWN truncates rather than rounds, e.g. 12.349 becomes "12.34".
        var text = "${toAmount.setScale(2, RoundingMode.DOWN).stripToPlainString()} $symbol($toNetwork)"
        if (exchangeGasAmount > getDecimalZero()) {
            // This amount is not stripped, so 0.5 prints as "0.50".
            text += " + ${exchangeGasAmount.setScale(2, RoundingMode.DOWN)} BNB"
        }
        return text
    }

    val isCompleted get() = status == "Completed"

    /**
     * A waiting order also counts as pending.
     */
    val isPending get() = isWaiting || status.startsWith("In Progress")

    val isWaiting get() = status.startsWith("Waiting")

    fun updateFromJson(json: JsonObject): Order {
        // Splits the camel-case status into separate words
        status = status.split(Regex("(?=\\p{Upper})")).joinToString(" ").trim()
        // Each actual field is read with the current value passed as the second argument.
        depositAmount = json.optBigDecimal("actualFromAmount", depositAmount).stripTrailingZeros()
        toAmount = json.optBigDecimal("actualToAmount", toAmount).stripTrailingZeros()
        networkFee = json.optBigDecimal("actualNetworkFee", networkFee).stripTrailingZeros()
        exchangeGasAmount =
            json.optBigDecimal("actualExchangeGasAmount", exchangeGasAmount).stripTrailingZeros()
        // With no payout amount, it is derived as deposit minus fee, e.g. 100 - 0.8 = 99.2.
        if (toAmount == getDecimalZero()) {
            toAmount =
                depositAmount.subtract(networkFee).stripTrailingZeros()
        }
        // The link is a template in which "{txid}" is replaced by the id; an empty id leaves the
        // link empty.
        depositTxLink = json.getString("depositTxId").takeIf { it.isNotEmpty() }?.let { depositTxId ->
            json.getString("depositTxLink").replace("{txid}", depositTxId)
        } ?: ""
        swapTxLink = json.getString("swapTxId").takeIf { it.isNotEmpty() }?.let { swapTxId ->
            json.getString("swapTxLink").replace("{txid}", swapTxId)
        } ?: ""
        // Returns the same instance so callers can chain the call.
        return this
    }
}
