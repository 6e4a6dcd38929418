package exchange.biki

import a9.c_2
import java.math.BigDecimal

/**
 * Each entry is itself a list of BigDecimal values; both sides default empty.
 */
data class Tick(
        @field:c_2("asks")
    val asks: List<List<BigDecimal>> = listOf(),
        @field:c_2("bids")
    val bids: List<List<BigDecimal>> = listOf()
)
