/*
 * Matches a token when the typed text appears in its name or symbol, ignoring case, for dropdown
 * filtering.
 */
package app.cyrivo

import com.fenbefen.wallet.model.crypto.Token

internal object TokenNameFilter : (String, Token) -> Boolean {

    override fun invoke(name: String, item: Token): Boolean = matchesToken(name, item)
}

private fun matchesToken(name: String, item: Token): Boolean {
    return item.name.contains(name, true) || item.symbol.contains(name, true)
}
