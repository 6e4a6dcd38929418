// Stand-in for the crypto event calendar (data-hub.example/api/cal-event): the events kept per
// coin, filtered by coin symbols, category and the scheduled time range, ten a page.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class EventCalendar : StandInServer.Handler {
    override val hosts = setOf("data-hub.example")

    class Event(val id: Int, val title: String, val category: String, val scheduledAt: Long)

    /** The events of each coin, by its symbol. */
    val events = mutableMapOf<String, MutableList<Event>>()

    fun add(symbol: String, title: String, category: String, scheduledAt: Long): Event =
        Event(events.values.sumOf { it.size } + 1, title, category, scheduledAt).also { events.getOrPut(symbol) { mutableListOf() }.add(it) }

    override fun answer(call: Call): Answer = when (call.path) {
        "/api/cal-event/get-events" -> {
            val p = call.params
            val symbols = p["symbol"].orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
            val from = p["from_at"]?.toLongOrNull() ?: Long.MIN_VALUE
            val to = p["to_at"]?.toLongOrNull() ?: Long.MAX_VALUE
            val found = events.filterKeys { symbols.isEmpty() || it in symbols }.flatMap { (coin, list) -> list.map { coin to it } }
                .filter { (_, e) -> (p["category"] == null || e.category == p["category"]) && e.scheduledAt in from..to }
                .sortedBy { it.second.scheduledAt }
            val page = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            json(200, JsonObject().apply {
                addProperty("status", 200); addProperty("message", "OK")
                addProperty("total_page", (found.size + 9) / 10)
                add("data", JsonArray().apply {
                    found.drop((page - 1) * 10).take(10).forEach { (coin, e) ->
                        add(JsonObject().apply {
                            addProperty("id", e.id); addProperty("oid", e.id); addProperty("scheduledAt", e.scheduledAt)
                            addProperty("title", e.title); addProperty("status", 1); addProperty("createdAt", "")
                            addProperty("proofUrl", "https://data-hub.example/proof/${e.id}"); addProperty("sourceUrl", "https://data-hub.example/source/${e.id}")
                            add("coins", JsonArray().apply { add(JsonObject().apply {
                                addProperty("id", coin.lowercase()); addProperty("name", coin); addProperty("symbol", coin); addProperty("fullname", coin)
                            }) })
                            add("categories", JsonArray().apply { add(JsonObject().apply { addProperty("id", 1); addProperty("name", e.category) }) })
                        })
                    }
                })
            })
        }
        else -> notFound(call)
    }
}
