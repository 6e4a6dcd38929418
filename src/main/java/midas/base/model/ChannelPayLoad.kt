/*
 * Serializable request naming a chain and method, with arbitrary JSON data.
 */
package midas.base.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChannelPayLoad(
    val chain: String,
    val method: String,
    val data: JsonElement
)
