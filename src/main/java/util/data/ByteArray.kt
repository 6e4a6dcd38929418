package util.data

fun ByteArray.slice(start: Int, end: Int = size): ByteArray {
    return ByteSlicer.slice(this, start, end)
}

/** Perform binary XOR on each byte and another byte, and return result.  */
infix fun ByteArray.xor(another: ByteArray): ByteArray {
    // The result length follows this array, so another must be at least as long.
    val result = ByteArray(this.size)

    for (i in 0..this.size - 1) {
        result[i] = (this[i].toInt() xor another[i].toInt()).toByte()
    }

    return result
}
