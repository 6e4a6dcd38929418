/*
 * Serializable exchange estimate whose arrival bounds are formatted into display text.
 */
package midas.service.jalveno

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class Estimation(
    val estimatedAmount: Double = 0.0,
    private val arrival: List<Int> = listOf(),
    val rate: Double = 0.0,
    val networkFee: Double = 0.0,
    val fee: Double = 0.0,
    @SerialName("sourceNotification")
    val message: String = ""
) {

    val arrivalText: String
        get() = if (arrival.size != 2) "≈ 5-30 minutes" else "≈ ${arrival[0]}-${arrival[1]} minutes"
}
