package app.chain4

/**
 * Address format handed to BitcoinLikeWallet, which keeps it as its derivation path. The default
 * is empty, the same as NetworkWallet's own default, so the native library applies the coin's
 * standard path.
 */
object AddressFormat {
    fun default(): String = ""
}
