/*
 * Splits a 65-byte r, s, v signature into parts, storing v minus a caller-supplied offset.
 */
package app.chain4

import hex.HexEncoder

class Signature(private val signatureR: ByteArray, private val signatureS: ByteArray, private val recoveryId: Int) {

    /**
     * Adds the offset back and truncates to a byte; with recoveryId 1 and recovery 27, the last
     * byte is 28.
     */
    fun toByteArray(recovery:Int): ByteArray {
        return (signatureR + signatureS + (recoveryId + recovery).toByte())
    }

    override fun toString(): String {
        return "r:${HexEncoder.encode(signatureR)} " +
                "s:${HexEncoder.encode(signatureS)} " +
                "v:${recoveryId}"
    }

    companion object {
        /**
         * Needs at least 65 bytes, or copyOfRange throws. The byte at index 64 is signed, so
         * values above 127 read as negative before the offset is subtracted.
         */
        fun fromBytes(input: ByteArray, recovery:Int = 0): Signature {
            val signatureR = input.copyOfRange(0, 32)
            val signatureS = input.copyOfRange(32, 64)
            val recoveryId = input.copyOfRange(64, 65)[0] - recovery
            return Signature(signatureR, signatureS, recoveryId)
        }

    }
}
