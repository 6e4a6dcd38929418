/*
 * Converts a Long of Unix milliseconds to and from a date-time string for kotlinx.serialization.
 * Deserialize parses the text with the shared formatter and returns milliseconds, and serialize
 * formats the Long back with the same pattern.
 */
package midas.shareView.chains.fio

import com.soywiz.klock.DateFormat
import com.soywiz.klock.DateTime
import com.soywiz.klock.format
import com.soywiz.klock.parse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TimeStampSerializer: KSerializer<Long> {
    /**
     * The pattern has no fraction or zone, so milliseconds are lost: 1000500 is written as
     * 1970-01-01T00:16:40 and reads back as 1000000.
     */
    private val formatter = DateFormat("yyyy-MM-dd'T'HH:mm:ss")
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TimeStamp", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Long {
        return try {
            val dateString = decoder.decodeString()
            val timeStamp = formatter.parse(dateString)
            timeStamp.utc.unixMillisLong
        } catch (e: Exception) {
            // Unparsable input falls back to the current time.
            DateTime.nowUnixLong()
        }
    }

    override fun serialize(encoder: Encoder, value: Long) {
        val timeStamp = formatter.format(value)
        encoder.encodeString(timeStamp)
    }
}
