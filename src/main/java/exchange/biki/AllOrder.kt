/*
 * Holds parsed orderList entries; a missing key leaves an empty list.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName

data class AllOrder(
    @field:SerializedName("orderList")
    val orderList: List<Order> = listOf()
)
