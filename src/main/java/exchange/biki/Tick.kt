/*
 * Holds asks and bids, each level an inner list of BigDecimal numbers, both empty by default.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class Tick(
        @field:SerializedName("asks")
    val asks: List<List<BigDecimal>> = listOf(),
        @field:SerializedName("bids")
    val bids: List<List<BigDecimal>> = listOf()
)
