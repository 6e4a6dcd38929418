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

    /** The signed payload (the first value): what callers broadcast as the raw transaction. */
    val data: String get() = message
    val rawTx: String get() = message
    val signedTx: String get() = message

    /** The second value: the signature, which also serves as the transaction id. */
    val signature: String get() = tx_id
    val txId: String get() = tx_id
    val id: String get() = tx_id
}
