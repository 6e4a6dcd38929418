package exchange.biki

import a9.c_2

/**
 * orderId defaults to 0 when the constructor gets no value.
 */
data class CreateOrder(
        @field:c_2("order_id")
    val orderId: Long = 0
)
