package midas.chain.bnb

/**
 * Side of a Binance Chain DEX order, sent as its numeric code in the order message.
 */
enum class BnbOrderSide(val code: Int) {
    BUY(1),
    SELL(2)
}
