/*
 * Reads typed values out of kotlinx JsonObject leniently: each getter tries the element's native
 * form, then its text through getString, then a caller fallback, so missing keys, JSON nulls,
 * blanks and bad numbers end in the fallback instead of an error. Nested objects and arrays may
 * also arrive as strings holding JSON text, which parseElement decodes with the shared
 * JsonSettings. The path getters walk such objects key by key.
 */
package midas.base.http

import kotlinx.serialization.serializer

import java.math.BigDecimal
import java.math.BigInteger

import kotlin.reflect.typeOf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import hex.decodeBytes
import midas.math.getBigDecimalZero
import midas.math.getBigIntegerZero
import midas.math.parseBigIntegerOrNull
import midas.math.parseDecimalOrNull

import kotlinx.serialization.json.*

// Public

public fun String.parseArray(): JsonArray
    = this.parseElement().jsonArray

public fun String.parseObject(): JsonObject
    = this.parseElement().jsonObject

/**
 * A missing or blank key yields an empty string, which fails to parse, so the fallback is
 * returned.
 */
public fun JsonObject.getBigInteger(
    key: String,
    fallback: BigInteger = getBigIntegerZero()
    )
    = getString(key).parseBigIntegerOrNull() ?: fallback

/**
 * A JSON boolean is used directly; otherwise the text goes through toBoolean, true only for "true"
 * in any case, so "yes" gives false and a missing key gives the fallback.
 */
public fun JsonObject.getBoolean(
    key: String,
    fallback: Boolean = false
    )
    = get(key)?.let { it.jsonPrimitive }?.let { it.booleanOrNull } ?: getString(key, fallback.toString()).toBoolean()

public fun JsonObject.getBytes(key: String)
    = getString(key).decodeBytes()

public fun JsonObject.getDecimal(
    key: String,
    fallback: BigDecimal = getBigDecimalZero()
    )
    = getString(key).parseDecimalOrNull() ?: fallback

/**
 * Descends while a key resolves to an object (or object text) and reads the decimal at the first
 * key that does not; path a, b on {"a":{"b":"1.5"}} gives 1.5. Path fully made of objects, or
 * empty, returns fallback.
 */
public fun JsonObject.getDecimalAtPath(
    vararg path: String,
    fallback: BigDecimal = getBigDecimalZero()
    ): BigDecimal {
        var jObj = this
        for (key in path) {
            val next = jObj.getJsonObjectOrNull(key)
                ?: return jObj.getDecimal(key, fallback)

            jObj = next
        }
        return fallback
    }

/**
 * Tries the element, then its string form, then fallback.
 */
public fun JsonObject.getDouble(
    key: String,
    fallback: Double = 0.0
    )
    = get(key)?.let { it.jsonPrimitive }?.let { it.doubleOrNull }
        ?: getString(key).toDoubleOrNull()
        ?: fallback

/**
 * Values are stringified first, so 5 is stored as the JSON string "5".
 */
public fun Map<String, Any>.mapToJsonObject() : JsonObject {
    val json = Json.Default.withJsonDefaults()
    val values = mapValues { it.value.toString() }
    val serializer = json.serializersModule.serializer(typeOf<Map<String, String>>()) as KSerializer<Map<String, String>>
    return json.encodeToJsonElement(serializer, values).jsonObject
}

public fun JsonObject.getFirstNonBlankString(
    keys: Array<String>
): String {
    for (key in keys) {
        val primitive = get(key)?.let { it.jsonPrimitive }
        // JSON nulls are skipped, as are blank values
        if (primitive != null && primitive.contentOrNull != null && !primitive.content.isBlank()) {
            return primitive.content
        }
    }
    return ""
}

public fun JsonObject.getInt(
    key: String,
    fallback: Int = 0
    )
    = get(key)?.let { it.jsonPrimitive }?.let { it.intOrNull }
        ?: getString(key).toIntOrNull()
        ?: fallback

/**
 * Accepts a real array or a string holding array text; anything else is parsed as text and throws
 * when that is not an array.
 */
@Throws(NoSuchElementException::class)
public fun JsonObject.getJsonArray(key: String): JsonArray
    = runCatching { getValue(key).jsonArray }.getOrNull()
        ?: getString(key).parseArray()

public fun JsonObject.getJsonArrayOrNull(key: String)
    = runCatching { getJsonArray(key) }.getOrNull()

@Throws(NoSuchElementException::class)
public fun JsonObject.getJsonObject(key: String): JsonObject
    = runCatching { getValue(key).jsonObject }.getOrNull()
        ?: getString(key).parseObject()

public fun JsonObject.getJsonObjectOrNull(key: String)
    = runCatching { getJsonObject(key)  }.getOrNull()

public fun JsonObject.getLong(
    key: String,
    fallback: Long = 0
    )
    = get(key)?.let { it.jsonPrimitive }?.let { it.longOrNull }
        ?: getString(key).toLongOrNull()
        ?: fallback

/**
 * Same walk as getDecimalAtPath; an all-object or empty path returns an empty string.
 */
public fun JsonObject.getStringAtPath(vararg path: String): String {
    var jObj = this
    for (key in path) {
        val next = jObj.getJsonObjectOrNull(key)
            ?: return jObj.getString(key)

        jObj = next
    }
    return ""
}

public fun JsonObject.getString(
    key: String,
    defaultValue: String = ""
    ): String {
        // contentOrNull is null for JSON null; whitespace-only text also falls back.
        val str = get(key)?.let { it.jsonPrimitive }?.let { it.contentOrNull }

        return when {
            str == null || str.isBlank() -> defaultValue
            else -> str
        }
    }

public fun Json.withJsonDefaults(): Json
    = Json(builderAction = JsonSettings)

// Parse failures are rethrown with the raw input as the message
public fun String.parseElement(): JsonElement {
    return try {
        // Builds a fresh Json with JsonSettings each call.
        Json.Default.withJsonDefaults().parseToJsonElement(this)
    } catch (e: Exception) {
        throw Exception(this)
    }
}
