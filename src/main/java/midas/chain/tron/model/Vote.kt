/*
 * Serializable vote pairing an address with a count, read and written under snake_case JSON keys.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Vote(
    @SerialName("vote_address")
    var voteAddress: String = "",

    @SerialName("vote_count")
    val voteCount: Int = 0
)
