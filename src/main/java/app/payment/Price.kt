package app.payment

import a9.c_2
import java.math.BigDecimal

/**
 * A currency left unset stays zero rather than null.
 */
data class Price(
    @c_2("EUR")
    val eur: BigDecimal = BigDecimal.ZERO,

    @c_2("GBP")
    val gbp: BigDecimal = BigDecimal.ZERO,

    @c_2("USD")
    val usd: BigDecimal = BigDecimal.ZERO
)
