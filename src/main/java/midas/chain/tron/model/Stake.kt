/*
 * Decodes a stake amount and its expiration time; absent JSON fields become zero.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stake(
    @SerialName("expiration_time") val expireTime: Long = 0,
    @SerialName("stake_amount") val stakeAmount: Long = 0,
)
