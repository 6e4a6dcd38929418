/*
 * Serializable result pairing optional JSON data with an error string that defaults to empty.
 */
package midas.base.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChannelOutput(
    val data: JsonElement? = null,
    val error: String = ""
)
