/*
 * Orders chain code strings by the priority of the token with that code, highest first; unknown
 * codes count as -1.
 */
package app.tokenlist

import com.fenbefen.wallet.model.crypto.Token

class PriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val priorityA = Token.findByCode(a as String)?.priority ?: -1
        val priorityB = Token.findByCode(b as String)?.priority ?: -1
        return compareValues(priorityB, priorityA)
    }
}
