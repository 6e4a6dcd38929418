package app.coingecko.market

/**
 * Immutable record of a name, its content text and a link string.
 */
data class HrefCoingecko(
    val name: String,
    val content: String,
    val href: String,
)
