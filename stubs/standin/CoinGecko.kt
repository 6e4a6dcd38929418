// Stand-in for the CoinGecko API (api.coingecko.com): the coin list, the markets (ordered and paged),
// a coin's detail, its market chart over a number of days, its exchange tickers and simple prices
// with the 24 h change, all computed from a small data set of coins whose USD prices are kept over
// time (by age: how long before now), so ranges, highs and lows, changes and caps follow from it.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import standin.StandInServer.Answer
import standin.StandInServer.Call
import standin.StandInServer.Companion.json
import standin.StandInServer.Companion.notFound

class CoinGecko : StandInServer.Handler {
    override val hosts = setOf("api.coingecko.com")

    class Price(val usd: Double, val change24h: Double)

    /** One exchange's market for a coin: [volume] in the coin's units, [premium] over its price. */
    class Ticker(val exchange: String, val target: String, val volume: Double, val trustScore: String?, val premium: Double = 0.0)

    /** One coin: supplies, links, tickers and its USD [prices] by age in ms (straight lines between). */
    class Coin(
        val id: String, val symbol: String, val name: String, val circulating: Double,
        val total: Double? = circulating, val max: Double? = null, val genesis: String? = null,
        val homepage: String = "", val explorer: String = "", val twitter: String = "",
        val description: String = "", val tickers: List<Ticker> = emptyList(), daysAgo: Map<Double, Double> = emptyMap()
    ) {
        val prices = TreeMap(daysAgo.mapKeys { (it.key * DAY).toLong() })

        fun priceAt(age: Long): Double {
            val younger = prices.floorEntry(age) ?: return prices.ceilingEntry(age)?.value ?: 0.0
            val older = prices.ceilingEntry(age) ?: return younger.value
            if (older.key == younger.key) return younger.value
            return younger.value + (older.value - younger.value) * (age - younger.key) / (older.key - younger.key)
        }

        /** The price now is [usd], [change24h] percent above the price a day ago. */
        fun reprice(usd: Double, change24h: Double) {
            prices.subMap(0L, true, DAY, true).clear()
            prices[0L] = usd
            prices[DAY] = usd / (1 + change24h / 100)
        }

        val price get() = priceAt(0)
        val change24h get() = percent(priceAt(DAY), price)
        val marketCap get() = price * circulating
        /** The prices of the last day: the anchors inside it and both its ends. */
        val day get() = prices.subMap(0L, DAY).values + price + priceAt(DAY)
    }

    /** The data set: the coins CoinGecko knows. */
    val coins = mutableListOf(
        Coin("bitcoin", "btc", "Bitcoin", 19_600_000.0, 21_000_000.0, 21_000_000.0, "2009-01-03",
            "http://www.bitcoin.org", "https://blockchair.com/bitcoin/", "bitcoin",
            "<p>Bitcoin is the first decentralized digital currency.</p>",
            listOf(Ticker("Binance", "USDT", 20_000.0, "green"), Ticker("Coinbase Exchange", "USD", 8_000.0, "green", 0.001),
                Ticker("Hotbit", "USDT", 500.0, "red", -0.002)),
            mapOf(1000.0 to 20_000.0, 700.0 to 16_000.0, 400.0 to 30_000.0, 120.0 to 73_000.0, 90.0 to 60_000.0,
                30.0 to 58_000.0, 7.0 to 62_000.0, 1.0 to 64_000.0, 0.5 to 66_000.0, 0.0 to 65_000.0)),
        Coin("ethereum", "eth", "Ethereum", 120_000_000.0, genesis = "2015-07-30", homepage = "https://www.ethereum.org/",
            explorer = "https://etherscan.io/", twitter = "ethereum", description = "<p>Ethereum runs smart contracts.</p>",
            tickers = listOf(Ticker("Binance", "USDT", 300_000.0, "green"), Ticker("Binance", "BTC", 50_000.0, "green"),
                Ticker("Gate.io", "USDT", 20_000.0, "yellow", 0.003)),
            daysAgo = mapOf(1000.0 to 1_800.0, 700.0 to 900.0, 400.0 to 1_600.0, 120.0 to 4_000.0, 90.0 to 3_500.0,
                30.0 to 3_000.0, 7.0 to 3_200.0, 1.0 to 3_300.0, 0.25 to 3_150.0, 0.0 to 3_200.0)),
        Coin("tether", "usdt", "Tether", 110_000_000_000.0, tickers = listOf(Ticker("Kraken", "USD", 50_000_000.0, "green")),
            daysAgo = mapOf(1000.0 to 1.0, 700.0 to 0.98, 120.0 to 1.02, 1.0 to 1.0, 0.0 to 1.001)),
        Coin("binancecoin", "bnb", "BNB", 150_000_000.0, max = 200_000_000.0,
            tickers = listOf(Ticker("Binance", "USDT", 400_000.0, "green")),
            daysAgo = mapOf(1000.0 to 300.0, 700.0 to 220.0, 200.0 to 700.0, 30.0 to 560.0, 1.0 to 580.0, 0.0 to 600.0)),
        Coin("dogecoin", "doge", "Dogecoin", 145_000_000_000.0, tickers = listOf(Ticker("Binance", "USDT", 800_000_000.0, "green")),
            daysAgo = mapOf(1000.0 to 0.07, 700.0 to 0.06, 200.0 to 0.2, 1.0 to 0.16, 0.0 to 0.15)),
    )

    /** The price and 24 h change of each coin by id; putting one sets the coin's last day to it. */
    val prices: MutableMap<String, Price> = object : AbstractMutableMap<String, Price>() {
        override val entries get() = coins.associateTo(LinkedHashMap()) { it.id to Price(it.price, it.change24h) }.entries

        override fun put(key: String, value: Price): Price? {
            val old = get(key)
            (coins.firstOrNull { it.id == key } ?: Coin(key, key, key, 0.0).also { coins.add(it) }).reprice(value.usd, value.change24h)
            return old
        }
    }

    override fun answer(call: Call): Answer {
        val now = System.currentTimeMillis()
        val path = Regex("/api/v3/coins/([^/]+)(/market_chart|/tickers)?").matchEntire(call.path)?.groupValues
        return when {
            // Only USD is returned and the required vs_currencies parameter is ignored, unlike
            // CoinGecko, which gives a price in each currency asked for.
            call.path == "/api/v3/simple/price" -> json(200, JsonObject().apply {
                call.params["ids"].orEmpty().split(',').distinct().mapNotNull { id -> coins.firstOrNull { it.id == id } }.forEach { c ->
                    add(c.id, obj("usd" to c.price).apply {
                        if (call.params["include_24hr_change"] == "true") addProperty("usd_24h_change", c.change24h)
                    })
                }
            })
            call.path == "/api/v3/coins/list" -> json(200, JsonArray().apply {
                coins.forEach { add(obj("id" to it.id, "symbol" to it.symbol, "name" to it.name)) }
            })
            call.path == "/api/v3/coins/markets" -> markets(call, now)
            path == null -> notFound(call)
            else -> {
                val c = coins.firstOrNull { it.id == path[1] } ?: return json(404, obj("error" to "coin not found"))
                when (path[2]) {
                    "/market_chart" -> chart(c, call.params["days"].orEmpty(), now)
                    "/tickers" -> json(200, obj("name" to c.name, "tickers" to JsonArray().apply { tickers(c).forEach { add(it) } }))
                    else -> json(200, detail(c, now))
                }
            }
        }
    }

    private fun rank(coin: Coin) = coins.sortedByDescending { it.marketCap }.indexOf(coin) + 1

    private fun markets(call: Call, now: Long): Answer {
        // Any vs_currency but usd is refused here, whereas CoinGecko accepts its whole list of
        // quote currencies, such as eur or btc.
        if (call.params["vs_currency"] != "usd") return json(400, obj("error" to "invalid vs_currency"))
        val ids = call.params["ids"]?.split(',')
        val listed = coins.filter { ids == null || it.id in ids }
        val ordered = when (call.params["order"] ?: "market_cap_desc") {
            "market_cap_desc" -> listed.sortedByDescending { it.marketCap }
            "market_cap_asc" -> listed.sortedBy { it.marketCap }
            "volume_desc" -> listed.sortedByDescending { volume(it) }
            "volume_asc" -> listed.sortedBy { volume(it) }
            "id_asc" -> listed.sortedBy { it.id }
            "id_desc" -> listed.sortedByDescending { it.id }
            else -> return json(400, obj("error" to "invalid order"))
        }
        // per_page has no cap here, while CoinGecko allows at most 250 per page.
        val perPage = call.params["per_page"]?.toInt() ?: 100
        val page = call.params["page"]?.toInt() ?: 1
        return json(200, JsonArray().apply { ordered.drop((page - 1) * perPage).take(perPage).forEach { add(market(it, now)) } })
    }

    /** A coin's entry in the markets. */
    private fun market(c: Coin, now: Long): JsonObject {
        val ath = c.prices.maxByOrNull { it.value }!!
        val atl = c.prices.minByOrNull { it.value }!!
        // The image is always empty and roi always null here, whereas CoinGecko gives an image
        // link and, for some coins, a roi object.
        return obj("id" to c.id, "symbol" to c.symbol, "name" to c.name, "image" to "", "current_price" to c.price,
            "market_cap" to c.marketCap, "market_cap_rank" to rank(c), "fully_diluted_valuation" to c.price * (c.max ?: c.total ?: 0.0),
            "total_volume" to volume(c), "high_24h" to c.day.maxOrNull(), "low_24h" to c.day.minOrNull(),
            "price_change_24h" to c.price - c.priceAt(DAY), "price_change_percentage_24h" to c.change24h,
            "market_cap_change_24h" to (c.price - c.priceAt(DAY)) * c.circulating, "market_cap_change_percentage_24h" to c.change24h,
            "circulating_supply" to c.circulating, "total_supply" to c.total, "max_supply" to c.max,
            "ath" to ath.value, "ath_change_percentage" to percent(ath.value, c.price), "ath_date" to date(now - ath.key),
            "atl" to atl.value, "atl_change_percentage" to percent(atl.value, c.price), "atl_date" to date(now - atl.key),
            "roi" to null, "last_updated" to date(now))
    }

    /** A coin's detail: the market entry's figures (by currency where CoinGecko has one) under market_data, with links. */
    private fun detail(c: Coin, now: Long): JsonObject {
        val m = market(c, now)
        // These figures carry a usd key only, unlike CoinGecko's detail, which gives them in many
        // currencies.
        val byCurrency = listOf("current_price", "market_cap", "total_volume", "fully_diluted_valuation", "high_24h", "low_24h",
            "ath", "ath_change_percentage", "ath_date", "atl", "atl_change_percentage", "atl_date")
        val plain = listOf("price_change_24h", "price_change_percentage_24h", "market_cap_change_24h",
            "market_cap_change_percentage_24h", "circulating_supply", "total_supply", "max_supply")
        return obj("id" to c.id, "symbol" to c.symbol, "name" to c.name, "genesis_date" to c.genesis,
            "market_cap_rank" to rank(c), "coingecko_rank" to rank(c),
            "image" to obj("thumb" to "", "small" to "", "large" to ""), "description" to obj("en" to c.description),
            "links" to obj("homepage" to strings(c.homepage, "", ""), "blockchain_site" to strings(c.explorer, ""),
                "official_forum_url" to strings(""), "chat_url" to strings(""), "announcement_url" to strings(""),
                "twitter_screen_name" to c.twitter, "facebook_username" to ""),
            "market_data" to obj(*(byCurrency.map { it to obj("usd" to m.get(it)) } + plain.map { it to m.get(it) }).toTypedArray()),
            "last_updated" to date(now))
    }

    /** Points every 5 minutes for one day, hourly up to 90 days, daily beyond and for max. */
    private fun chart(c: Coin, days: String, now: Long): Answer {
        // vs_currency is not read here and every value is in USD, while CoinGecko requires that
        // parameter for a market chart.
        val span = if (days == "max") c.prices.lastKey() else ((days.toDoubleOrNull() ?: return json(400, obj("error" to "invalid days"))) * DAY).toLong()
        val step = when {
            days != "max" && span <= DAY -> 5 * 60_000L
            days != "max" && span <= 90 * DAY -> 3_600_000L
            else -> DAY
        }
        val ages = (span / step downTo 0).map { it * step }
        fun series(value: (Double) -> Double) = JsonArray().apply {
            ages.forEach { age -> add(JsonArray().apply { add(now - age); add(value(c.priceAt(age))) }) }
        }
        return json(200, obj("prices" to series { it }, "market_caps" to series { it * c.circulating },
            "total_volumes" to series { it * c.tickers.sumOf { t -> t.volume } }))
    }

    /**
     * A target that is neither USD nor a listed coin's symbol, such as EUR, is priced at 1, so
     * last then equals the USD price rather than a rate in that currency as on CoinGecko.
     */
    private fun targetPrice(target: String) =
        if (target == "USD") 1.0 else coins.firstOrNull { it.symbol.equals(target, true) }?.price ?: 1.0

    /**
     * The tickers come unpaged and lack fields CoinGecko sends, such as bid_ask_spread_percentage
     * and last_traded_at.
     */
    private fun tickers(c: Coin) = c.tickers.map { t ->
        val usd = c.price * (1 + t.premium)
        obj("base" to c.symbol.uppercase(), "target" to t.target, "market" to obj("name" to t.exchange,
            "identifier" to t.exchange.lowercase().replace(Regex("[^a-z0-9]+"), "_")),
            "last" to usd / targetPrice(t.target), "volume" to t.volume, "converted_last" to obj("usd" to usd),
            "converted_volume" to obj("usd" to usd * t.volume), "trust_score" to t.trustScore)
    }.sortedByDescending { it.getAsJsonObject("converted_volume").get("usd").asDouble }

    private fun volume(c: Coin) = tickers(c).sumOf { it.getAsJsonObject("converted_volume").get("usd").asDouble }

    companion object {
        const val DAY = 86_400_000L
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun percent(from: Double, to: Double) = if (from == 0.0) 0.0 else (to - from) / from * 100

        private fun date(millis: Long) = ISO.format(java.time.Instant.ofEpochMilli(millis))

        private fun strings(vararg values: String) = JsonArray().apply { values.forEach { add(it) } }

        private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
            fields.forEach { (key, value) ->
                add(key, when (value) {
                    null -> JsonNull.INSTANCE
                    is JsonElement -> value
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                })
            }
        }
    }
}
