package app.ralteria

import json.FieldName

data class OrderCancel(
        @FieldName("market_id")
        private val market: String,
        @FieldName("order_id")
        private val orderId: String) {

    /**
     * The fields are private, so this string is the only outside view of them.
     */
    override fun toString(): String {
        return "OrderCancel(market=$market, orderId=$orderId)"
    }
}
