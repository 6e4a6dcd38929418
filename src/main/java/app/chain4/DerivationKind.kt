package app.chain4

/**
 * Output format for the address derived from a private key (TronChannel.resolveAddress). The
 * Tron node API takes owner addresses in hex, so the standard kind is "hex".
 */
object DerivationKind {
    fun standard(): String = "hex"
}
