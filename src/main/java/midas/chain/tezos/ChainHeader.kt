package midas.chain.tezos

import kotlinx.serialization.Serializable

/**
 * Modal data class used to store data of header of Tezos transaction
 */
@Serializable
data class ChainHeader(
    val chain_id: String,
    val protocol: String,
    val hash: String
)
