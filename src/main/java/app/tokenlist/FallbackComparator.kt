/*
 * Uses the primary comparator's result and, only on a tie, orders tokens by descending priority.
 */
package app.tokenlist

import com.fenbefen.wallet.model.crypto.Token

class FallbackComparator<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result = primary.compare(a, b)
        return if (result != 0) result else compareValues((b as Token).priority, (a as Token).priority)
    }
}
