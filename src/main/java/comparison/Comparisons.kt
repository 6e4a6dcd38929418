package comparison

import java.util.Comparator

/**
 * Function invokes selectors taken from [selectors] for both elements, compares selector result values
 *
 * Null value is less than any non-null value. Null value can be also passed without
 * [NullPointerException]
 *
 * @throws IllegalArgumentException if [selectors] array is empty
 */
public fun <T> comparingBy(
    vararg selectors: (T) -> Comparable<*>?
): Comparator<T> {
    // With no selectors every pair would compare equal; require throws IllegalArgumentException
    // instead.
    require(selectors.size > 0)
    return Comparator { a, b -> compareBySelectors(a, b, selectors) }
}


/**
 * Compares two nullable values; a null value is less than any non-null value
 */
public fun <T : Comparable<*>> compareNullable(a: T?, b: T?): Int {
    // The identity check also makes two nulls equal before either null test runs.
    if (a === b) return 0
    if (a === null) return -1
    if (b === null) return 1
    // The cast is unchecked, so values of unrelated types reach compareTo and can throw
    // ClassCastException.
    @Suppress("UNCHECKED_CAST")
    return (a as Comparable<Any>).compareTo(b)
}

/**
 * Compares two values by comparing its selectors in [selectors] array
 *
 * Null value is less than any non-null value. Null value can be also passed without
 * [NullPointerException]
 */
private fun <T> compareBySelectors(
    a: T,
    b: T,
    selectors: Array<out (T) -> Comparable<*>?>
): Int {
    // Selectors run in order and the first nonzero result decides. For example, equal first values
    // fall through to the second selector.
    for (selector in selectors) {
        val v1 = selector(a)
        val v2 = selector(b)
        val result = compareNullable(v1, v2)
        if (result != 0) return result
    }
    return 0
}

/**
 * Returns a comparator that compares [Comparable] objects in natural order.
 *
 * The returned comparator throws [NullPointerException] when comparing `null`.
 *
 * @see Comparator
 * @see java.lang.Comparable
 */
public fun <T : Comparable<T>> naturalOrder(): Comparator<T> {
    // One shared instance serves every T, since compare only calls compareTo.
    @Suppress("UNCHECKED_CAST")
    return NaturalOrder as Comparator<T>
}

/**
 * These two objects return each other from reversed(), so reversing twice gives back the same
 * instance.
 */
private object NaturalOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrder
}

private object ReverseOrder : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrder
}
