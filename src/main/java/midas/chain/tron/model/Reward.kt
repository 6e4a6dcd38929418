/*
 * Decodes one reward entry from snake_case JSON keys; any missing field becomes zero.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reward(
    @SerialName("block_number") val blockNumber: Long = 0,
    @SerialName("block_time") val blockTime: Long = 0,
    val amount: Long = 0,
)
