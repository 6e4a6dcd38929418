package app.extensions

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal

// Gson JsonObject readers under the names the exchange and pro code use; each delegates to
// JsonGetter.kt.

fun JsonObject.getBigDecimal(key: String, fallback: BigDecimal = BigDecimal.ZERO): BigDecimal =
    getBigDecimalOrDefault(key, fallback)

/**
 * Despite the name this never returns null: a missing or non-numeric value gives ZERO, because
 * callers use the result directly as a non-null BigDecimal.
 */
fun JsonObject.getBigDecimalOrNull(key: String): BigDecimal = getBigDecimalOrDefault(key)

/**
 * Despite the name this never returns null: a missing or JSON-null value gives "", because callers
 * pass the result on as a non-null String.
 */
fun JsonObject.getStringOrNull(key: String): String = getStringOrDefault(key)

/** Null when the key is missing or its value is not an array. */
fun JsonObject.getJsonArrayOrNull(key: String): JsonArray? = getJsonElementOrNull(key)

/**
 * Gson's getAsJsonArray: null when the key is missing, ClassCastException when the value is not an
 * array. The result is left platform-typed, so callers may treat it as nullable or as non-null.
 */
@JvmName("getJsonArrayOrNullOf")
fun getJsonArrayOrNull(json: JsonObject, key: String) = json.getAsJsonArray(key)

// The same readers called with the object as first argument, with their defaults.
@JvmName("getStringOrDefaultOf")
fun getStringOrDefault(json: JsonObject, key: String) = json.getStringOrDefault(key)

@JvmName("getIntOrDefaultOf")
fun getIntOrDefault(json: JsonObject, key: String) = json.getIntOrDefault(key)

@JvmName("getBigDecimalOrDefaultOf")
fun getBigDecimalOrDefault(json: JsonObject, key: String) = json.getBigDecimalOrDefault(key)

@JvmName("getJsonObjectOrNullOf")
fun getJsonObjectOrNull(json: JsonObject, key: String) = json.getJsonObjectOrNull(key)

fun JsonObject.optBigDecimal(key: String): BigDecimal = getBigDecimalOrDefault(key)

fun JsonObject.optInt(key: String): Int = getIntOrDefault(key)

fun JsonObject.optJsonArray(key: String): JsonArray? = getJsonElementOrNull(key)

fun JsonObject.optJsonObject(key: String): JsonObject? = getJsonObjectOrNull(key)

fun JsonObject.optString(key: String): String = getStringOrDefault(key)
