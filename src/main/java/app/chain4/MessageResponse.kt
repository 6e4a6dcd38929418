/*
 * Pairs an optional tx string with a data string, and compares both fields when checking equality
 * and hashing.
 */
package app.chain4

import kotlinx.serialization.json.JsonElement

class MessageResponse(private val tx: String = "", val data: String) {

    /**
     * Keeps the element's JSON text as data and leaves tx empty, so responses built this way
     * differ only by that text.
     */
    constructor(jsonElement: JsonElement) : this(
        "",
        "$jsonElement"
    )

    override fun toString(): String {
        return "MessageResponse(tx='$tx', `data`='$data')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is MessageResponse) {
            return false
        }
        if (tx != other.tx) {
            return false
        }
        if (data != other.data) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = tx.hashCode()
        result = 31 * result + data.hashCode()
        return result
    }
}
