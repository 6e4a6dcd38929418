/*
 * Holds parsed ticker entries; a missing key leaves an empty list.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName

data class AllTicker(
        @field:SerializedName("ticker")
    val ticker: List<Ticker> = listOf()
)
