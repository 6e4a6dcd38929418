// Stand-in for the Fear & Greed index API (api.alternative.me): today's value, its class computed
// from it, as the index's own bands name them.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

/**
 * Answers /fng/ with one entry built from value, ignoring the limit parameter, which in the
 * alternative.me API returns that many days.
 */
class FearGreedIndex : StandInServer.Handler {
    override val hosts = setOf("api.alternative.me")

    var value = 50

    override fun answer(call: Call): Answer = when (call.path) {
        "/fng/" -> json(200, JsonObject().apply {
            add("data", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("value", value.toString())
                    addProperty("value_classification", when {
                        value < 25 -> "Extreme Fear"
                        value < 45 -> "Fear"
                        value <= 55 -> "Neutral"
                        value <= 75 -> "Greed"
                        else -> "Extreme Greed"
                    })
                    addProperty("timestamp", (System.currentTimeMillis() / 1000).toString())
                    addProperty("time_until_update", "3600")
                })
            })
        })
        else -> notFound(call)
    }
}
