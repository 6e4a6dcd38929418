package midas.service.binancebridge

import java.math.BigDecimal
import kotlinx.serialization.Serializable
import midas.math.getDecimalZero as getZero
import unnamed.BigDecimalSerializer

/**
 * Both amounts default to zero, so input missing either field still deserializes.
 */
@Serializable
data class Quota(
    @Serializable(with = BigDecimalSerializer::class)
    val total: BigDecimal = getZero(),
    @Serializable(with = BigDecimalSerializer::class)
    val used: BigDecimal = getZero()
)
