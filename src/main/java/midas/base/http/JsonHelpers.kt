package midas.base.http

import ig.n_2

import java.math.BigDecimal
import java.math.BigInteger

import kotlin.reflect.typeOf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import midas.encoding.decodeBytes
import midas.math.getBigDecimalZero
import midas.math.getBigIntegerZero
import midas.math.parseBigIntegerOrNull
import midas.math.parseDecimalOrNull

import pg.a_2
import pg.g_2
import pg.l_2

// Public

public fun String.parseArray(): JsonArray
    = g_2.m(this.parseElement())

public fun String.parseObject(): JsonObject
    = g_2.n(this.parseElement())

/**
 * Missing or unparsable values give fallback, which is zero unless one is given.
 */
public fun JsonObject.getBigInteger(
    key: String,
    fallback: BigInteger = getBigIntegerZero()
    )
    = getString(key).parseBigIntegerOrNull() ?: fallback

/**
 * The string fallback uses toBoolean, so only "true" in any case reads as true; "yes" or "1" give
 * false.
 */
public fun JsonObject.getBoolean(
    key: String,
    silent: Boolean = false
    )
    = get(key)?.let { g_2.o(it) }?.let { g_2.f(it) } ?: getString(key, silent.toString()).toBoolean()

public fun JsonObject.getBytes(key: String)
    = getString(key).decodeBytes()

public fun JsonObject.getDecimal(
    key: String,
    fallback: BigDecimal = getBigDecimalZero()
    )
    = getString(key).parseDecimalOrNull() ?: fallback

/**
 * Descends while keys name objects. The first key that is not one is read as a decimal, and any
 * later keys are ignored. A path that ends on an object returns fallback.
 */
public fun JsonObject.getDecimalAtPath(
    path: Array<String>,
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
 * Tries the element, then its string form, then silent.
 */
public fun JsonObject.getDouble(
    key: String,
    silent: Double = 0.0
    )
    = get(key)?.let { g_2.o(it) }?.let { g_2.i(it) }
        ?: n_2.m(getString(key))
        ?: silent

/**
 * Values are stringified first, so 5 becomes "5" and readers see strings.
 */
public fun Map<String, Any>.mapToJsonObject() : JsonObject {
    val json = a_2.b.withJsonDefaults()
    val values = mapValues { it.value.toString() }
    val serializer = kg.g_2.c(json.a(), typeOf<Map<String, String>>()) as KSerializer<Map<String, String>>
    return g_2.n(json.e(serializer, values))
}

/**
 * Keys are tried in order; "" when none qualifies.
 */
public fun JsonObject.getFirstNonBlankString(
    keys: Array<String>
): String {
    for (key in keys) {
        val primitive = get(key)?.let { g_2.o(it) }
        // JSON nulls are skipped, as are blank values
        if (primitive != null && g_2.g(primitive) != null && !n_2.B(primitive.f())) {
            return primitive.f()
        }
    }
    return ""
}

public fun JsonObject.getInt(
    key: String,
    silent: Int = 0
    )
    = get(key)?.let { g_2.o(it) }?.let { g_2.l(it) }
        ?: n_2.n(getString(key))
        ?: silent

/**
 * Also accepts a string holding array JSON, such as "[1,2]".
 */
@Throws(NoSuchElementException::class)
public fun JsonObject.getJsonArray(key: String): JsonArray
    = runCatching { g_2.m(getValue(key)) }.getOrNull()
        ?: getString(key).parseArray()

/**
 * Any failure, including a missing key, gives null.
 */
public fun JsonObject.getJsonArrayOrNull(key: String)
    = runCatching { getJsonArray(key) }.getOrNull()

@Throws(NoSuchElementException::class)
public fun JsonObject.getJsonObject(key: String): JsonObject
    = runCatching { g_2.n(getValue(key)) }.getOrNull()
        ?: getString(key).parseObject()

public fun JsonObject.getJsonObjectOrNull(key: String)
    = runCatching { getJsonObject(key)  }.getOrNull()

public fun JsonObject.getLong(
    key: String,
    silent: Long = 0
    )
    = get(key)?.let { g_2.o(it) }?.let { g_2.q(it) }
        ?: n_2.p(getString(key))
        ?: silent

/**
 * Same descent as getDecimalAtPath; "" when the path ends on an object.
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

/**
 * A missing key gives defaultValue.
 */
public fun JsonObject.getString(
    key: String,
    defaultValue: String = ""
    ): String {
        val str = get(key)?.let { g_2.o(it) }?.let { g_2.g(it) }

        return when {
            str == null || n_2.B(str) -> defaultValue
            else -> str
        }
    }

public fun a_2.withJsonDefaults(): a_2
    = l_2.b(null, JsonSettings, 1, null)

// Parse failures are rethrown with the raw input as the message
public fun String.parseElement(): JsonElement {
    return try {
        a_2.b.withJsonDefaults().g(this)
    } catch (e: Exception) {
        throw Exception(this)
    }
}
