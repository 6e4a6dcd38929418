/*
 * One market's ticker as parsed by Gson: its id, plus a last price and change that may each be
 * absent.
 */
package app.ralteria

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Ticket market data
 */
data class Ticket(
        @SerializedName("market_id")
        val marketId: String,
        @SerializedName("last")
        val last: BigDecimal?,
        @SerializedName("change")
        val change: BigDecimal?
) {
    override fun toString(): String {
        return "Ticket(marketId=$marketId, last=$last, change=$change)"
    }
}
