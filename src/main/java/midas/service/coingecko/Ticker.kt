/*
 * One quote for a base and target pair, with exact BigDecimal price and volume and a trust rating.
 */
package midas.service.coingecko

import java.math.BigDecimal

data class Ticker(
    val base: String,
    val target: String,
    val name: String,
    val price: BigDecimal,
    val volume: BigDecimal,
    val trustScore: TrustScore,
) {
    /**
     * NONE stands for the absence of a colour rating.
     */
    enum class TrustScore {
        GREEN,
        RED,
        YELLOW,
        NONE
    }
}
