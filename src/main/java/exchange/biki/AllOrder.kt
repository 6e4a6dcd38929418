package exchange.biki

import a9.c_2

/**
 * orderList defaults to an empty list, not null, when not supplied.
 */
data class AllOrder(
    @field:c_2("orderList")
    val orderList: List<Order2> = listOf()
)
