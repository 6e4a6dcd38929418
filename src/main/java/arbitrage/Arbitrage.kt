package arbitrage

import java.math.BigDecimal

/**
 * One arbitrage signal: a coin pair bought on one exchange and sold on another, with the average
 * prices, the amounts to invest, the return on investment and the profit in the quote coin.
 */
data class Arbitrage(
    val baseCoin: String,
    val quoteCoin: String,
    val buyName: String,
    val sellName: String,
    val avgAsk: BigDecimal,
    val avgBid: BigDecimal,
    val investBase: BigDecimal,
    val investQuote: BigDecimal,
    val roi: BigDecimal,
    val profitQuote: BigDecimal,
)
