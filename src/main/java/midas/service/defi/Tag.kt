/*
 * Serializable id and name pair, nested in the tags list of Defi.
 */
package midas.service.defi

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    val id: String,
    val name: String
)
