package exchange.biki

import a9.c_2

/**
 * tick defaults to an empty Tick rather than null when not supplied.
 */
data class OrderBook(
        @field:c_2("tick")
    val tick: Tick = Tick()
)
