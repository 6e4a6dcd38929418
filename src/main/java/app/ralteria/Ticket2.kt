package app.ralteria

import json.FieldName
import java.math.BigDecimal

/**
 * Ticket market data
 */
data class Ticket2(
        @FieldName("market_id")
        val marketId: String,
        @FieldName("last")
        val last: BigDecimal?,
        @FieldName("change")
        val change: BigDecimal?
) {
    override fun toString(): String {
        // The label reads "Ticket", not the class name.
        return "Ticket(marketId=$marketId, last=$last, change=$change)"
    }
}
