/*
 * Resolves a token's chain or a chain name to its wallet; the token form throws on unknown chains.
 */
package app.wallet

import com.fenbefen.wallet.model.crypto.Token

fun Token.walletForToken(): TokenWalletApi {
    return NetworkWallet.ChainRegistry.walletFor(chain)
}

fun String.walletForChain(): TokenWalletApi? {
    return NetworkWallet.ChainRegistry.findWalletFor(this)
}
