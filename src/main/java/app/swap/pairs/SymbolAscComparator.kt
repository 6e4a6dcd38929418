/*
 * Orders by tokenTo symbol ascending, case-sensitively; a missing tokenTo or symbol sorts first.
 */
package app.swap.pairs

import com.fenbefen.wallet.model.vinex.Market

class SymbolAscComparator : Comparator<Market> {
    override fun compare(o1: Market, o2: Market): Int {
        return compareValues(o1.tokenTo?.symbol, o2.tokenTo?.symbol)
    }
}
