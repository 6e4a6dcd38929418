package codec

/**
 * Address output formats the native channel's formatAddress understands.
 */
object AddressCodec {
    /** Base16 (hex) form, e.g. a Zilliqa bech32 "zil1..." address as its 20-byte hex address. */
    fun base16(): String = "base16"
}
