/*
 * Holds one order-book entry decoded by Gson: a side string plus a price and a quantity, both
 * nullable BigDecimal, so callers must handle missing values.
 */
package app.ralteria

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class OrderBook(
        @SerializedName("side")
        val side: String,
        @SerializedName("price")
        val price: BigDecimal?,
        @SerializedName("quantity")
        val quantity: BigDecimal?) {

    override fun toString(): String {
        return "OrderBook(side=$side, price=$price, quantity=$quantity)"
    }
}
