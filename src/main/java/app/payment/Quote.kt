/*
 * Holds the amounts of a price quote as BigDecimal, keeping exact decimal values for base and
 * quote currency amounts, fees, extra fees and the total, mapped by Gson.
 */
package app.payment

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

data class Quote(
    @SerializedName("baseCurrencyAmount")
    val baseCurrencyAmount: BigDecimal = BigDecimal.ZERO,

    @SerializedName("extraFeeAmount")
    val extraFeeAmount: BigDecimal = BigDecimal.ZERO,

    @SerializedName("feeAmount")
    val feeAmount: BigDecimal = BigDecimal.ZERO,

    @SerializedName("quoteCurrencyAmount")
    val quoteCurrencyAmount: BigDecimal = BigDecimal.ZERO,

    @SerializedName("totalAmount")
    val totalAmount: BigDecimal = BigDecimal.ZERO
)
