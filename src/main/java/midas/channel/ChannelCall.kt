package midas.channel

import kotlinx.serialization.json.JsonObject

/** A channel handled in Kotlin instead of the native library: takes a method name and its JSON data, returns the reply text. */
interface ChannelCall {
    fun call(method: String, data: JsonObject): String
}
