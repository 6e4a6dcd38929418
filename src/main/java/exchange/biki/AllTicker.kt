package exchange.biki

import a9.c_2

/**
 * ticker defaults to an empty list, not null, when not supplied.
 */
data class AllTicker(
        @field:c_2("ticker")
    val ticker: List<Ticker> = listOf()
)
