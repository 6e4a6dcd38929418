/*
 * Keeps a token whose name or symbol contains the query, ignoring case.
 */
package milavia.conversation

import midas.base.model.Token

object TokenNameFilter : Function2<String, Token, Boolean> {
    override fun invoke(name: String, item: Token): Boolean {
        return item.name.contains(name, true) || item.symbol.contains(name, true)
    }
}
