package app.bits

/** Copies count ints from src (starting at srcPos) to dst (starting at dstPos). */
fun arraycopy(src: IntArray, srcPos: Int, dst: IntArray, dstPos: Int, count: Int) {
    System.arraycopy(src, srcPos, dst, dstPos, count)
}

/** Reads the four bytes at offset as one big-endian int. */
fun readInt(data: ByteArray, offset: Int): Int =
    ((data[offset].toInt() and 0xff) shl 24) or
        ((data[offset + 1].toInt() and 0xff) shl 16) or
        ((data[offset + 2].toInt() and 0xff) shl 8) or
        (data[offset + 3].toInt() and 0xff)

/** Rotates value left by bits places. */
fun rotateLeft(value: Int, bits: Int): Int = Integer.rotateLeft(value, bits)
