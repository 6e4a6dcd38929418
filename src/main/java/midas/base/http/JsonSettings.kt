/*
 * Lenient JSON options shared by the parsing and encoding helpers.
 */
package midas.base.http

import kotlinx.serialization.json.JsonBuilder

internal val JsonSettings: JsonBuilder.() -> Unit = {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    encodeDefaults = true
}
