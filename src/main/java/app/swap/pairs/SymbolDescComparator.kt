/*
 * Orders by tokenTo symbol descending, case-sensitively; a missing symbol sorts last.
 */
package app.swap.pairs

import com.fenbefen.wallet.model.vinex.Market

class SymbolDescComparator : Comparator<Market> {
    override fun compare(o1: Market, o2: Market): Int {
        return compareValues(o2.tokenTo?.symbol, o1.tokenTo?.symbol)
    }
}
