package midas.base.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class SignResult(
    val message: String,
    val tx_id: String,
) {
    /**
     * Builds from a JSON object; a missing key becomes an empty string, and a non-object input
     * throws.
     */
    constructor(data: JsonElement) : this(
        message = data.jsonObject["message"]?.jsonPrimitive?.content
            ?: "",
        tx_id = data.jsonObject["tx_id"]?.jsonPrimitive?.content ?: "",
    )
}
