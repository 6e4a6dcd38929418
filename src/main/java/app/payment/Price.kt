/*
 * Holds one BigDecimal amount each for EUR, GBP and USD, mapped from JSON keys by Gson.
 */
package app.payment

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class Price(
    @SerializedName("EUR")
    val eur: BigDecimal = BigDecimal.ZERO,

    @SerializedName("GBP")
    val gbp: BigDecimal = BigDecimal.ZERO,

    @SerializedName("USD")
    val usd: BigDecimal = BigDecimal.ZERO
)
