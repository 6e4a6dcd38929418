/*
 * Maps BigDecimal values to and from decimal text for kotlinx.serialization.
 */
package unnamed

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import midas.math.parseDecimal
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor

object BigDecimalSerializer : KSerializer<BigDecimal> {
    /**
     * The STRING kind makes formats write a string, which matches the text that serialize writes.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("java.math.BigDecimal", PrimitiveKind.STRING)

    // Written without exponent notation
    override fun serialize(encoder: Encoder, value: BigDecimal) {
        // For example, 1E+3 becomes 1000.
        encoder.encodeString(value.toPlainString())
    }

    override fun deserialize(decoder: Decoder): BigDecimal {
        // The decoded text is passed unchanged to parseDecimal.
        return decoder.decodeString().parseDecimal()
    }
}
