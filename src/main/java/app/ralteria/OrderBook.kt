package app.ralteria

import json.FieldName
import java.math.BigDecimal

data class OrderBook(
        @FieldName("side")
        val side: String,
        @FieldName("price")
        val price: BigDecimal?,
        @FieldName("quantity")
        val quantity: BigDecimal?) {

    /**
     * A missing price or quantity prints as "null".
     */
    override fun toString(): String {
        return "OrderBook(side=$side, price=$price, quantity=$quantity)"
    }
}
