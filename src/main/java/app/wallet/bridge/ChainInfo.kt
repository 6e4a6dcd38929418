package app.wallet.bridge

import midas.base.model.Token

/**
 * Describes one chain: its native token and key derivation path. Subclasses (Java ones included)
 * override getToken, and getDerivationPath when the chain's default path is not wanted.
 */
abstract class ChainInfo {
    /** The chain's native token; an empty token unless overridden. */
    open fun getToken(): Token = Token()

    /** An empty path lets the key channel use the coin's default derivation path. */
    open fun getDerivationPath(): String = ""

    val nativeToken: Token
        get() = getToken()

    val tokenInfo: Token
        get() = getToken()

    open val networkName: String
        get() = getToken().name

    val decimals: Int
        get() = getToken().decimals
}
