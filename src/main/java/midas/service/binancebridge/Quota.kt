/*
 * Holds a quota as a serializable pair of total and used decimal amounts.
 */
package midas.service.binancebridge

import java.math.BigDecimal
import kotlinx.serialization.Serializable
import midas.math.getDecimalZero
import unnamed.BigDecimalSerializer

/**
 * Both amounts go through BigDecimalSerializer and default to getDecimalZero() when omitted.
 */
@Serializable
data class Quota(
    @Serializable(with = BigDecimalSerializer::class)
    val total: BigDecimal = getDecimalZero(),
    @Serializable(with = BigDecimalSerializer::class)
    val used: BigDecimal = getDecimalZero()
)
