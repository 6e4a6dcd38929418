/*
 * One chart point, pairing a timestamp with its numeric value.
 */
package midas.service.coingecko

import kotlinx.serialization.Serializable

@Serializable
data class MarketChart(
    val time: Long,
    val value: Double
)
