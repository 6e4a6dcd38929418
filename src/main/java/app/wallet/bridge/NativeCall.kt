package app.wallet.bridge

/** The native side that WalletChannel and HashChannel send their JSON requests to. */
interface NativeCall {
    /** Takes a serialized ChannelPayLoad and returns the channel's JSON (or raw) reply. */
    fun call(input: String): String

    /** Hex of the HMAC ("Hmac" + type) of data under secretKey; "" on failure. */
    fun hmac(data: String, type: String, secretKey: String): String

    fun formatNumber(pattern: String, d: Double): String
}
