/*
 * Models a SWFT swap order decoded with kotlinx.serialization, with JSON names such as tradeState
 * mapped onto its properties. The raw trade state sits in a private field; the label and pending
 * and complete flags read it reformatted, while isWaitingDeposit reads it directly. The nested
 * serializer converts the beginDate text to epoch seconds and back.
 */
package midas.service.swft

import java.math.BigDecimal

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import com.soywiz.klock.DateTime

import com.soywiz.klock.DateFormat as DatePattern
import com.soywiz.klock.TimezoneOffset as UtcOffset
import com.soywiz.klock.format
import com.soywiz.klock.parse

import midas.math.getDecimalZero

import midas.base.model.Token

import unnamed.BigDecimalSerializer

@Serializable
data class SwftOrder(
	var orderId: String = "",
	@SerialName("beginDate")
	@Serializable(with = SwftOrder.TimeStampSerializer::class)
	var beginDate: Long = 0,
	@SerialName("tradeState")
	private var _status: String = "",
	@SerialName("fromCoinAmt")
	val fromCoinAmt: String,
	@SerialName("fromCoinCode")
	val fromCoinCode: String,
	@SerialName("feeCoinAmt")
	@Serializable(with = BigDecimalSerializer::class)
	var feeCoinAmt: BigDecimal = getDecimalZero(),
	@SerialName("toCoinAmt")
	val toCoinAmt: String,
	@SerialName("toCoinCode")
	val toCoinCode: String,
	var receiveAddress: String = "",
	var senderAddress: String = ""
) {
	/**
	 * Properties declared in the class body are left out of the data-class equals, hashCode, copy
	 * and toString.
	 */
	var depositToken: Token? = null
	var receiveToken: Token? = null
	var depositAddress: String = ""
	var refundTxhash: String = ""
	var deviceId: String = ""

	// Derived from the trade state; reading gives the capitalized words, writing stores the raw state.
	var tradeStateLabel: String
		get() = _status.split("_").map { it.capitalize() }.joinToString(" ")
		set(value) {
			// The value is stored as is, so writing "Wait Deposit" reads back unchanged but no
			// longer matches isWaitingDeposit.
			_status = value
		}

	/**
	 * Case-insensitive prefix test on the label: "wait_deposit_send" reads as "Wait Deposit Send"
	 * and counts as pending.
	 */
	val isPending: Boolean get() = tradeStateLabel.startsWith("wait", true) || tradeStateLabel.startsWith("exchange", true)

	val isComplete: Boolean get() = tradeStateLabel.startsWith("complete", true)

	/**
	 * Exact, case-sensitive match on the raw state, unaffected by the label formatting.
	 */
	val isWaitingDeposit: Boolean get() = _status == "wait_deposit_send" || _status == "wait_deposits"

	/**
	 * Reads and writes a timestamp in seconds as a "yyyy-MM-dd HH:mm:ss" date string.
	 */
	object TimeStampSerializer : KSerializer<Long> {
		private val formatter = DatePattern("yyyy-MM-dd HH:mm:ss")
		override val descriptor: SerialDescriptor
			get() = PrimitiveSerialDescriptor("TimeStamp_by_second", PrimitiveKind.STRING)

		override fun deserialize(decoder: Decoder): Long {
			val text = decoder.decodeString()
			// A date that cannot be parsed falls back to the current time.
			val millis = try {
				// offset of -8 hours, in milliseconds
				(formatter.parse(text).utc + UtcOffset(-2.88E7).time).unixMillisLong
			} catch (e: Throwable) {
				null
			}
			// Integer division drops the sub-second part: 1700000000123 ms gives 1700000000
			// seconds.
			return (millis ?: DateTime.nowUnixLong()) / 1000
		}
		
		override fun serialize(encoder: Encoder, value: Long) {
			// Formats value * 1000 milliseconds with the pattern alone; the 8-hour shift applied
			// in deserialize is not applied here.
			encoder.encodeString(formatter.format(value * 1000))
		}
	}
}
