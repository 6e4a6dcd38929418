/*
 * Serializable Tron super node record; every property has a default, so JSON missing any key still
 * decodes.
 */
package midas.chain.tron.model

import kotlinx.serialization.Serializable

@Serializable
data class TronSuperNode(
    val address: String = "",
    val name: String = "",
    val url: String = "",
    val brokerage: Int = 0,
    val witnessType: Int = 0,
    val annualizedRate: Double = 0.0
)
