/*
 * Copies a sub-range of a byte array, counting negative indices from the end and clamping
 * out-of-range ones.
 */
package util.data

import java.lang.System.arraycopy

object ByteSlicer {
    fun slice(original: ByteArray, start: Int, end: Int): ByteArray {
        var fixedStart = start
        var fixedEnd = end

        // Fix index values
        if (fixedStart < 0)
            fixedStart += original.size
        if (fixedEnd < 0)
            fixedEnd += original.size
        if (fixedStart > original.size)
            fixedStart = original.size
        if (fixedEnd > original.size)
            fixedEnd = original.size
        if (fixedStart < 0)
            fixedStart = 0
        // With size 10, start -3 and end 10 give bytes 7 to 9, while start 8 and end 2 give an
        // empty array.
        if (fixedEnd < fixedStart)
            fixedEnd = fixedStart

        val count = fixedEnd - fixedStart
        val output = ByteArray(count)
        arraycopy(original, fixedStart, output, 0, count)
        return output
    }
}
