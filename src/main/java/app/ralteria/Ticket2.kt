package app.ralteria

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Ticket market data
 */
data class Ticket2(
        @SerializedName("market_id")
        val marketId: String,
        @SerializedName("last")
        val last: BigDecimal?,
        @SerializedName("change")
        val change: BigDecimal?
) {
    override fun toString(): String {
        // The label reads "Ticket", not the class name.
        return "Ticket(marketId=$marketId, last=$last, change=$change)"
    }
}
