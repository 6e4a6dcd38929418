/*
 * Orders markets by lastPrice ascending; compareValues puts null prices first.
 */
package app.swap.pairs

import com.fenbefen.wallet.model.vinex.Market

class PriceAscComparator : Comparator<Market> {
    override fun compare(o1: Market, o2: Market): Int {
        return compareValues(o1.lastPrice, o2.lastPrice)
    }
}
