package midas.chain.bnb

/**
 * Binance Chain DEX order type, sent as its numeric code; the DEX takes limit orders.
 */
enum class OrderType(val code: Int) {
    LIMIT(2)
}
