/*
 * Shared mutable token map; reading coinChannel before assignment throws
 * UninitializedPropertyAccessException.
 */
package app.wallet.bridge

import midas.base.model.Token

object CoinRegistry {
    val tokens: MutableMap<String, Token> = mutableMapOf()
    lateinit var coinChannel: WalletChannel
}
