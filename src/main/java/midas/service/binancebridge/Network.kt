/*
 * Serializable record of a network's names plus label and address patterns, which are held as
 * plain regex strings.
 */
package midas.service.binancebridge

import kotlinx.serialization.Serializable

@Serializable
data class Network(
    val name: String,
    val symbol: String,
    val supportLabel: Boolean,
    val labelName: String,
    val labelRegex: String,
    val addressRegex: String
)
