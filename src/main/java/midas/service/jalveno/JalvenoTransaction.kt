/*
 * Holds one transaction record as a kotlinx serializable data class, where every property has a
 * default so a decoded payload may omit any field. The nested serializer turns createdAt into text
 * on the wire and back, the expected amounts go through BigDecimalSerializer, and the other
 * amounts and fees stay strings.
 */
package midas.service.jalveno

import com.soywiz.klock.DateTime
import com.soywiz.klock.DateFormat
import com.soywiz.klock.format
import com.soywiz.klock.parse
import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.math.BigDecimal.ZERO as zero
import unnamed.BigDecimalSerializer

/**
 * Only status is a var, so it can be changed in place while every other field needs copy().
 */
@Serializable
data class JalvenoTransaction(
  val id: String = "",
  @Serializable(with = JalvenoTransaction.TimeStampSerializer::class)
  val createdAt: TimeStamp = DateTime.nowUnixLong(),
  val moneyReceived: Long = 0,
  val moneySent: Long = 0,
  val payinConfirmations: Int = 0,
  var status: String = "",
  val currencyFrom: String = "",
  val currencyTo: String = "",
  val payinAddress: String = "",
  val payinExtraId: String? = null,
  val payinHash: String? = null,
  @Serializable(with = BigDecimalSerializer::class)
  val amountExpectedFrom: BigDecimal = zero,
  @Serializable(with = BigDecimalSerializer::class)
  val amountExpectedTo: BigDecimal = zero,
  val amountFrom: String = "0",
  val amountTo: String = "0",
  val payoutAddress: String = "",
  val payoutExtraId: String? = null,
  val payoutHash: String? = null,
  val refundHash: String? = null,
  val jalvenoFee: String? = null,
  val apiExtraFee: String? = null,
  val networkFee: String? = null,
) {

  object TimeStampSerializer : KSerializer<TimeStamp> {
    override val descriptor: SerialDescriptor
      get() = PrimitiveSerialDescriptor("TimeStamp", PrimitiveKind.LONG)

    private val dateFormat = DateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")

    // Accepts unix seconds or a formatted date; falls back to the current time on failure.
    override fun deserialize(decoder: Decoder): TimeStamp =
      try {
        val s = decoder.decodeString()
        // A purely numeric string is read as unix seconds and scaled to milliseconds, so
        // "1700000000" becomes 1700000000000; any other text is parsed with the date pattern and
        // read as UTC milliseconds.
        s.toLongOrNull()?.let { it * 1000 }
          ?: dateFormat.parse(s).utc.unixMillisLong
      } catch (e: Exception) {
        // Any failure in reading or parsing the string lands here, so an unreadable value gives
        // the current time instead of an error.
        DateTime.nowUnixLong()
      }

    /**
     * Always writes the formatted date, never the numeric form, so reading the output back goes
     * through the date pattern branch.
     */
    fun encodeTimestamp(encoder: Encoder, ts: TimeStamp) =
      encoder.encodeString(dateFormat.format(ts))

    override fun serialize(encoder: Encoder, value: TimeStamp) {
      encodeTimestamp(encoder, value)
    }
  }
}
