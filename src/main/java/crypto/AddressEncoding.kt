package crypto

/**
 * Address output formats passed to the wallet channel when an address is formatted or derived:
 * Tron-style node APIs take hex addresses, users read base58 ones.
 */
object AddressEncoding {
    fun hex(): String = "hex"

    fun base58(): String = "base58"
}
