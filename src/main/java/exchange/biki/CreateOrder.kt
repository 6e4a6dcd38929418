/*
 * Maps an order_id field to orderId, which is zero when absent.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName

data class CreateOrder(
        @field:SerializedName("order_id")
    val orderId: Long = 0
)
