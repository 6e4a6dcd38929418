package comparison

/**
 * Returns the largest of [a] and all [other] values.
 */
public fun maxInt(a: Int, vararg other: Int): Int {
    // With no other values the result is a itself.
    var max = a
    for (element in other) {
        max = Math.max(max, element)
    }
    return max
}

/**
 * Returns the greater of two values, or [a] if both are equal.
 */
public fun <T : Comparable<T>> maxOf(a: T, b: T): T {
    return if (a >= b) a else b
}
