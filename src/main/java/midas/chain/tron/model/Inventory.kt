/*
 * Describes an inventory item by token id, name, image and description, and converts it to and
 * from JSON with the same withJsonDefaults-wrapped configuration; equality, hashing and text form
 * all use all four fields.
 */
package midas.chain.tron.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import midas.base.http.withJsonDefaults

@Serializable
class Inventory(
    @SerialName("token_id") val tokenId: String = "",
    val name: String = "",
    val image: String = "",
    val description: String = "",
) {
    /**
     * Serializes with the same configuration that fromJson decodes with, keeping the two
     * directions matched.
     */
    fun toJson(): String {
        return withJsonDefaults(Json.Default)
            .encodeToString(Inventory.serializer(), this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Inventory) return false

        if (tokenId != other.tokenId) return false
        if (name != other.name) return false
        if (image != other.image) return false
        if (description != other.description) return false

        return true
    }

    /**
     * Folds the fields in equals order with multiplier 31.
     */
    override fun hashCode(): Int {
        var result = tokenId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + image.hashCode()
        result = 31 * result + description.hashCode()
        return result
    }

    override fun toString(): String {
        return "Inventory(tokenId=$tokenId, name=$name, image=$image, description=$description)"
    }

    companion object {
        /**
         * Any key absent from the JSON falls back to its constructor default, an empty string.
         */
        fun fromJson(data: String): Inventory {
            return withJsonDefaults(Json.Default)
                .decodeFromString<Inventory>(data)
        }
    }
}
