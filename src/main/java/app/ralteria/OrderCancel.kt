/*
 * Pairs a market id and an order id, serialized under market_id and order_id; both properties are
 * private and appear in toString.
 */
package app.ralteria

import com.google.gson.annotations.SerializedName

data class OrderCancel(
        @SerializedName("market_id")
        private val market: String,
        @SerializedName("order_id")
        private val orderId: String) {

    override fun toString(): String {
        return "OrderCancel(market=$market, orderId=$orderId)"
    }
}
