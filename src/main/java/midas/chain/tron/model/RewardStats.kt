/*
 * Decodes reward sums keyed by period codes like "1d"; missing periods read as zero.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RewardStats(
    val latest: Latest? = null,
    @SerialName("1d") val day: Long = 0,
    @SerialName("7d") val week: Long = 0,
    @SerialName("1m") val month: Long = 0,
    @SerialName("1y") val year: Long = 0,
    val totals: Long = 0,
) {
    /**
     * Stays null when the JSON has no latest object.
     */
    @Serializable
    data class Latest(
        val amount: Long = 0,
    )
}
