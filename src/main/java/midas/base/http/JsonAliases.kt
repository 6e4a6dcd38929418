/*
 * Gives second names to kotlinx.serialization JSON operations and to this package's own parse and
 * read helpers, so each spelling reaches one implementation. Each alias forwards in one step; the
 * OrNull forms use a safe cast and return null for another kind of element, while jsonObject and
 * jsonPrimitive throw on one.
 */
package midas.base.http

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// The JSON helpers that callers name under other spellings, over kotlinx.serialization.

typealias JsonFormat = Json

/**
 * Java sees this as withJsonDefaultsOf, apart from the Json extension it forwards to.
 */
@JvmName("withJsonDefaultsOf")
fun withJsonDefaults(json: Json): Json = json.withJsonDefaults()

/** The lenient shared settings, as Json.defaultJson. */
val Json.Default.defaultJson: Json get() = withJsonDefaults()

fun JsonElement.asJsonObject(): JsonObject = jsonObject

val JsonElement.asJsonObject: JsonObject get() = jsonObject

fun JsonElement.asObject(): JsonObject = jsonObject

fun JsonElement.asPrimitive(): JsonPrimitive = jsonPrimitive

/**
 * Safe cast: an object or primitive gives null instead of an exception.
 */
fun JsonElement.asJsonArrayOrNull(): JsonArray? = this as? JsonArray

fun JsonElement.asIterableOrNull(): JsonArray? = this as? JsonArray

fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray

val JsonElement.jsonArrayOrNull: JsonArray? get() = this as? JsonArray

fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

/**
 * JsonNull is a JsonPrimitive, so a JSON null comes back as JsonNull, not as Kotlin null.
 */
fun JsonElement.asJsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

val JsonElement.asPrimitiveOrNull: JsonPrimitive? get() = this as? JsonPrimitive

fun JsonPrimitive.asLong(): Long = long

/**
 * Content that is not a boolean throws rather than reading as false.
 */
fun JsonPrimitive.isTrue(): Boolean = boolean

fun Number.jsonNumber(): JsonPrimitive = JsonPrimitive(this)

val Number.jsonNumber: JsonPrimitive get() = JsonPrimitive(this)

/**
 * Always a JSON string: "12" stays quoted instead of becoming a number.
 */
fun String.jsonString(): JsonPrimitive = JsonPrimitive(this)

val String.jsonString: JsonPrimitive get() = JsonPrimitive(this)

fun String.stringToJson(): JsonPrimitive = JsonPrimitive(this)

fun longToJson(value: Long): JsonPrimitive = JsonPrimitive(value)

fun Boolean.jsonBoolean(): JsonPrimitive = JsonPrimitive(this)

fun String.toJsonObject(): JsonObject = parseObject()

fun parseJson(text: String): JsonElement = text.parseElement()

// The readers called with the text or object as first argument.
@JvmName("parseObjectOf")
fun parseObject(text: String): JsonObject = text.parseObject()

@JvmName("parseArrayOf")
fun parseArray(text: String): JsonArray = text.parseArray()

@JvmName("getStringOf")
fun getString(json: JsonObject, key: String): String = json.getString(key)
