package midas.chain.bnb

/**
 * How long a Binance Chain DEX order stays open, sent as its numeric code: GTE is good till
 * expire.
 */
enum class TimeInForce(val code: Int) {
    GTE(1)
}
