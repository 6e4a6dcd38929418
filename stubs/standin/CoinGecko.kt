// Stand-in for the CoinGecko API (api.coingecko.com): USD prices and 24 h changes by coin id, from a
// table the tests set.
package standin

import com.google.gson.JsonObject
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class CoinGecko : StandInServer.Handler {
    override val hosts = setOf("api.coingecko.com")

    class Price(val usd: Double, val change24h: Double)

    /** Prices by coin id (for example "ethereum"). */
    val prices = mutableMapOf<String, Price>()

    override fun answer(call: Call): Answer = when (call.path) {
        "/api/v3/simple/price" -> json(200, JsonObject().apply {
            call.params["ids"].orEmpty().split(',').distinct().forEach { id ->
                prices[id]?.let { p ->
                    add(id, JsonObject().apply {
                        addProperty("usd", p.usd)
                        addProperty("usd_24h_change", p.change24h)
                    })
                }
            }
        })
        else -> notFound(call)
    }
}
