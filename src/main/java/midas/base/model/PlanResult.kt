/*
 * Serializable amount, available amount, change and fee, built directly or from a JSON object.
 */
package midas.base.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

@Serializable
data class PlanResult(
    val amount:Long,
    val availableAmount:Long,
    val change:Long,
    val fee:Long) {
    /**
     * Reads snake_case keys such as available_amount; a missing key yields 0, while a non-object
     * element or a non-numeric value throws.
     */
    constructor(data:JsonElement) : this(data.jsonObject["amount"]?.jsonPrimitive?.long ?: 0L,data.jsonObject["available_amount"]?.jsonPrimitive?.long ?: 0L,data.jsonObject["change"]?.jsonPrimitive?.long ?: 0L,data.jsonObject["fee"]?.jsonPrimitive?.long ?: 0L)

}
