package milavia.conversation

import midas.base.model.Token

object TokenNameFilter : Function2<String, Token, Boolean> {
    override fun invoke(name: String, item: Token): Boolean {
        // A token matches if either its name or its symbol passes the check.
        return ig.n_2.R(item.name, name, true) || ig.n_2.R(item.symbol, name, true)
    }
}
