/*
 * Puts tokens whose isChain is true before those where it is false, casting both items to Token.
 */
package app.tokenlist

import com.fenbefen.wallet.model.crypto.Token

class ChainComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aToken = a as Token
        val bToken = b as Token
        return compareValues(bToken.isChain, aToken.isChain)
    }
}
