package app.extensions

/**
 * Digest algorithms for [hmacHex]; the name follows "Hmac", giving the JCA names HmacSHA256 and
 * HmacSHA384.
 */
enum class HashAlgorithm {
    SHA256,
    SHA384,
}
