package bytes

import hex.HexEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Bytes given as a JSON value: a 0x-prefixed hex string for the bytes it spells, other text as its UTF-8. */
class ByteData(val bytes: ByteArray) {
    fun hex(): String = HexEncoder.encode(bytes)

    companion object {
        fun from(element: JsonElement): ByteData {
            val text = if (element is JsonPrimitive) element.content else element.toString()
            val isHex = text.startsWith("0x") && HexEncoder.isHex(text)
            return ByteData(if (isHex) HexEncoder.decode(text) else text.toByteArray())
        }
    }
}
