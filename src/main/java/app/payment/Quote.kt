package app.payment

import a9.c_2
import java.math.BigDecimal

/**
 * Every amount defaults to zero, so an unset one reads as zero, not null.
 */
data class Quote(
    @c_2("baseCurrencyAmount")
    val baseCurrencyAmount: BigDecimal = BigDecimal.ZERO,

    @c_2("extraFeeAmount")
    val extraFeeAmount: BigDecimal = BigDecimal.ZERO,

    @c_2("feeAmount")
    val feeAmount: BigDecimal = BigDecimal.ZERO,

    @c_2("quoteCurrencyAmount")
    val quoteCurrencyAmount: BigDecimal = BigDecimal.ZERO,

    @c_2("totalAmount")
    val totalAmount: BigDecimal = BigDecimal.ZERO
)
