/*
 * Typed readers for Gson JsonObject fields that return a default, or null, instead of throwing
 * when a key is missing or holds the wrong type.
 */
package app.extensions

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal

inline fun JsonObject.getBigDecimalOrDefault(
    key: String,
    fallback: BigDecimal = BigDecimal.ZERO
): BigDecimal = try {
    // A missing key makes get return null, so the NullPointerException lands in the catch and the
    // fallback is returned; unparsable values go the same way.
    this.get(key).asBigDecimal
} catch (e: Exception) {
    fallback
}

inline fun JsonObject.getBooleanOrDefault(
    key: String,
    default: Boolean = false
): Boolean = try {
    this.get(key).asBoolean
} catch (e: Exception) {
    default
}

inline fun JsonObject.getIntOrDefault(
    key: String,
    default: Int = 0
): Int = try {
    this.get(key).asInt
} catch (e: Exception) {
    default
}

/**
 * Returns the field only if it is a JsonArray; any other element, or a missing key, gives null.
 */
inline fun JsonObject.getJsonElementOrNull(
    key: String
): JsonArray? = try {
    this.get(key).asJsonArray
} catch (e: Exception) {
    null
}

inline fun JsonObject.getJsonObjectOrNull(
    key: String
): JsonObject? = try {
    this.get(key).asJsonObject
} catch (e: Exception) {
    null
}

inline fun JsonObject.getLongOrDefault(
    key: String,
    default: Long = 0
): Long = try {
    this.get(key).asLong
} catch (e: Exception) {
    default
}

inline fun JsonObject.getStringOrDefault(
    key: String,
    fallback: String = ""
): String {
    val value = this.get(key)
    // Returns fallback for a missing key or when value.isJsonNull is true; if asString throws, the
    // element's JSON text is returned.
    return if (value == null || value.isJsonNull) fallback else (try {
        value.asString
    } catch (e: Throwable) {
        null
    }) ?: value.toString()
}
