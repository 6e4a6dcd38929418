/*
 * Orders markets by lastPrice descending by swapping arguments; null prices go last.
 */
package app.swap.pairs

import com.fenbefen.wallet.model.vinex.Market

class PriceDescComparator : Comparator<Market> {
    override fun compare(o1: Market, o2: Market): Int {
        return compareValues(o2.lastPrice, o1.lastPrice)
    }
}
