/*
 * Serializable record of amount, hash and index, where script and address default to null.
 */
package midas.base.model

import kotlinx.serialization.Serializable

@Serializable
data class UTXO(
    val amount: String,
    val hash: String,
    val index: Int,
    val script: String? = null,
    val address: String? = null
)
