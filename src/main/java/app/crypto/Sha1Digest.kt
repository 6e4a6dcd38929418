/*
 * Computes a SHA-1 hash over 64-byte blocks into a 20-byte result. processBlock expands each block
 * into an 80-word schedule, runs 80 rounds over copies of the five state words, then adds the
 * round results back into hashState. writeResult packs hashState into output bytes, high byte
 * first. reset reloads the standard initial words and is called from init, so a fresh instance can
 * take blocks at once.
 */
package app.crypto

import app.bits.arraycopy
import app.bits.readInt
import app.bits.rotateLeft

class Sha1Digest : BaseDigest(
    dataBlockSizeRequired = 64,
    resultLength = 20
) {

    private val schedule = IntArray(80)
    private val hashState = IntArray(5)

    init {
        reset()
    }

    override fun writeResult(out: ByteArray) {
        // Byte x comes from word x/4 shifted right by 24, 16, 8 or 0 bits; e.g. x=5 uses
        // hashState[1] ushr 16, and toByte keeps its low 8 bits, the word's second-highest byte.
        for (x in out.indices) {
            // Pack Int into Byte Big Endian.
            val byte = (hashState[x / 4] ushr (24 - (8 * (x % 4)))).toByte()
            out[x] = byte
        }
    }

    override fun reset() {
        // Only the state needs restoring: processBlock rewrites all 80 schedule words before
        // reading any.
        arraycopy(INITIAL_STATE, 0, hashState, 0, 5)
    }

    companion object : DigestFactory({ Sha1Digest() }) {
        private val INITIAL_STATE = intArrayOf(0x67452301, 0xefcdab89.toInt(), 0x98badcfe.toInt(), 0x10325476, 0xc3d2e1f0.toInt())
    }

    override fun processBlock(block: ByteArray) {
        // Set block messages within schedule.
        for (i in 0..15) {
            schedule[i] = readInt(
                block,
                i * 4
            )
        }

        // Extend block messages within schedule.
        for (i in 16..79) {
            val x1 = schedule[i - 3]
            val x2 = schedule[i - 8]
            val x3 = schedule[i - 14]
            val x4 = schedule[i - 16]
            val s = x1 xor x2 xor x3 xor x4
            schedule[i] = rotateLeft(s, 1)
        }

        // Define some variables.
        var a = hashState[0]
        var b = hashState[1]
        var c = hashState[2]
        var d = hashState[3]
        var e = hashState[4]

        for (x in 0..79) {
            val x5 = rotateLeft(a, 5)
            // x/20 picks the round group: rounds 0-19 use the choose function, 40-59 the majority
            // function, and the rest parity, each with its own added constant.
            val (x6, x7) = when (x / 20) {
                0 -> Pair(b and c or (b.inv() and d), 0x5a827999)
                1 -> Pair(b xor c xor d, 0x6ed9eba1)
                2 -> Pair(b and c xor (b and d) xor (c and d), 0x8f1bbcdc.toInt())
                else -> Pair(b xor c xor d, 0xca62c1d6.toInt())
            }
            val x8 = schedule[x]
            // Int addition wraps modulo 2^32, which is the arithmetic the hash requires.
            val t = x5 + x6 + e + x7 + x8
            e = d
            d = c
            c = rotateLeft(b, 30)
            b = a
            a = t
        }
        // Adding onto the old state, not replacing it, chains this block to all earlier ones.
        hashState[0] += a
        hashState[1] += b
        hashState[2] += c
        hashState[3] += d
        hashState[4] += e
    }
}
