package app.settings2

import kotlinx.serialization.json.JsonObject

/**
 * The coingecko part of the remote config, kept in memory once the config is loaded.
 */
object AppJsonStore {
    var json: JsonObject = JsonObject(emptyMap())
        private set

    fun setJson(value: JsonObject) {
        json = value
    }
}
