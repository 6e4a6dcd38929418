package milavia.conversation

import midas.base.model.Token

// Orders tokens by balance, largest first
class BalanceDescComparator : Comparator<Token> {
    override fun compare(a: Token?, b: Token?): Int {
        // A null token throws NullPointerException. Equal balances compare as 0, so sortWith keeps
        // their prior order.
        return compareValues(b!!.amount, a!!.amount)
    }
}
