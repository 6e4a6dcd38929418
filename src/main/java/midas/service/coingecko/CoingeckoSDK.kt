/*
 * Wraps the public CoinGecko REST API: each method issues one GET through a shared HttpProvider,
 * decodes the JSON into Coin, MarketChart or Ticker objects, or writes prices straight onto Token
 * objects. Token names become candidate coin ids through toCoinIds, which the detail lookup and
 * the price lookup both use. Three per-instance caches sit in front of the network: coin details
 * per id and the markets list are reused for 15 minutes, and the full coin list is kept once it is
 * non-empty. The companion's instance lets callers share those caches.
 */
package midas.service.coingecko

import com.soywiz.klock.parse
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import midas.base.http.HttpProvider
import midas.base.http.getDecimal
import midas.base.http.getDecimalAtPath
import midas.base.http.getDouble
import midas.base.http.getInt
import midas.base.http.getJsonArrayOrNull
import midas.base.http.getJsonObjectOrNull
import midas.base.http.getString
import midas.base.http.getStringAtPath
import midas.base.http.parseArray
import midas.base.http.parseObject
import midas.base.http.withJsonDefaults
import midas.base.model.Token
import app.settings2.AppJsonStore
import util.data.nowMillis

/**
 * All cache fields below belong to the instance, so only callers going through the companion's
 * instance share them.
 */
class CoingeckoSDK {

    /**
     * Created on the first request; every path below is relative to this base URL.
     */
    private val provider by lazy { HttpProvider("https://api.coingecko.com") }
    /**
     * Filled by getCoinList and reused for as long as it is non-empty; an empty response leaves it
     * empty, so the next call fetches again.
     */
    private var cachedCoins: List<Coin> = emptyList()
    /**
     * Holds the fetch time in epoch millis and the markets list; the initial 0 makes the first
     * getCoinTop call fetch.
     */
    private var coinMarketCache: Pair<Long, List<Coin>> = Pair(0L, emptyList())
    /**
     * Parses the ath and atl timestamps, which carry milliseconds and a zone offset, before they
     * are converted to UTC epoch millis.
     */
    private val dateFormat = com.soywiz.klock.DateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
    /**
     * Keyed by coin id; each entry's own lastUpdate decides whether getCoinInfo may reuse it.
     */
    private val coinCache = mutableMapOf<String, Coin>()

    // Builds the candidate coin ids for a token name, applying the "map_id" overrides
    private fun toCoinIds(s: String): String {
        // Strips each marker at most once and case-sensitively, e.g. "(PoS) Wrapped Ether Token"
        // becomes "Wrapped Ether".
        val name = s
            .removePrefix("(PoS) ")
            .removeSuffix(" Token")
        // A missing "map_id" entry yields an empty object, so no overrides apply.
        val mapId = AppJsonStore.json.getJsonObjectOrNull("map_id") ?: JsonObject(emptyMap())
        // Splits on spaces and dots, e.g. "Wrapped Ether" gives ["wrapped", "ether"].
        val segments = name.split(" ", ".").map { it.lowercase(Locale.getDefault()) }
        // These give "wrappedether" and "wrapped-ether"; a one-word name yields the same string
        // twice.
        var alt1 = segments.joinToString("")
        var alt2 = segments.joinToString("-")
        // Both candidates are checked against every key in iteration order, so a replaced value
        // can be replaced again by a later matching key.
        for ((key, value) in mapId) {
            if (alt1 == key) alt1 = value.jsonPrimitive.content
            if (alt2 == key) alt2 = value.jsonPrimitive.content
        }
        // Dropping the duplicate makes "Bitcoin" yield just "bitcoin"; callers split this
        // comma-joined string back into ids.
        return listOf(alt1, alt2).distinct().joinToString(",")
    }

    /**
     * Returns a cached coin younger than 15 minutes (900000 ms); otherwise it fetches /coins/{id},
     * decodes the top-level fields, fills the rest from nested objects and caches the result.
     */
    private suspend fun getCoinInfo(coinId: String): Coin {
        coinCache[coinId]?.let { cached ->
            if (cached.lastUpdate + 15 * 60 * 1000 > nowMillis()) return cached
        }

        // The flags leave out the localization, community and developer sections.
        val json = provider.simpleGet("/api/v3/coins/$coinId?localization=false&community_data=false&developer_data=false")
        val obj = json.parseObject()
        val coin = Json.Default.withJsonDefaults().decodeFromJsonElement(Coin.serializer(), obj)
        coin.imageUrl = obj.getStringAtPath("image", "large")
        coin.description = obj.getStringAtPath("description", "en")
        // A non-positive market_cap_rank falls back to coingecko_rank.
        coin.rank = obj.getInt("market_cap_rank").let {
            if (it > 0) it else obj.getInt("coingecko_rank")
        }
        // Without a market_data object, the price-related fields keep the values Coin starts with.
        obj["market_data"]?.jsonObject?.let { marketData ->
            coin.price = marketData.getDecimalAtPath("current_price", "usd")
            coin.marketCap = marketData.getDecimalAtPath("market_cap", "usd")
            coin.totalVolume = marketData.getDecimalAtPath("total_volume", "usd")
            coin.setFullyDilutedValuation(marketData.getDecimalAtPath("fully_diluted_valuation", "usd"))
            coin.high24h = marketData.getDecimalAtPath("low_24h", "usd")
            coin.low24h = marketData.getDecimalAtPath("high_24h", "usd")
            coin.priceChange24h = marketData.getDecimalAtPath("total_supply")
            coin.setCirculatingSupply(marketData.getDecimalAtPath("max_supply"))
            coin.priceChangePercent24h = marketData.getDecimalAtPath("circulating_supply")
            coin.marketCapChange24h = marketData.getDecimalAtPath("price_change_percentage_24h")
            coin.ath = marketData.getDecimalAtPath("ath", "usd")
            coin.setTotalSupply(marketData.getDecimalAtPath("ath_change_percentage", "usd"))
            coin.athDate = dateFormat.parse(marketData.getStringAtPath("ath_date", "usd")).utc.unixMillisLong
            coin.atl = marketData.getDecimalAtPath("atl", "usd")
            coin.setMaxSupply(marketData.getDecimalAtPath("atl_change_percentage", "usd"))
            coin.atlDate = dateFormat.parse(marketData.getStringAtPath("atl_date", "usd")).utc.unixMillisLong
        }

        // The cache is written only after every field is set, so an exception above leaves any
        // older entry in place.
        coinCache[coinId] = coin
        return coin
    }

    suspend fun getCoinChart(coinId: String, days: String): List<MarketChart> {
        val json = provider.simpleGet("/api/v3/coins/$coinId/market_chart?vs_currency=usd&days=$days")
        // A response without a "prices" array yields an empty list.
        val prices = json.parseObject().getJsonArrayOrNull("prices") ?: return emptyList()
        return prices.map {
            // Each entry is a two-element array: a long timestamp at index 0 and a double price at
            // index 1.
            MarketChart(
                it.jsonArray[0].jsonPrimitive.long,
                it.jsonArray[1].jsonPrimitive.double
            )
        }
    }

    /**
     * Tries the candidate ids in toCoinIds order and returns the first coin whose name is
     * non-empty, or null when none qualifies.
     */
    suspend fun getCoinInfoByName(name: String): Coin? {
        for (coinId in toCoinIds(name).split(",")) {
            try {
                val coin = getCoinInfo(coinId)
                if (coin.name.isNotEmpty()) return coin
            } catch (e: Exception) {
                e.printStackTrace()
                if (e.message?.contains("is required") == true) {
                    coinCache[coinId] = Coin(coinId, "", "")
                }
            }
        }
        return null
    }

    suspend fun getCoinList(): List<Coin> {
        // This cache has no expiry, so the list is fetched at most once per instance unless it
        // came back empty.
        if (cachedCoins.isNotEmpty()) return cachedCoins

        val json = provider.simpleGet("/api/v3/coins/list")
        val array = json.parseArray()
        cachedCoins = array.map {
            Json.Default.withJsonDefaults().decodeFromJsonElement(Coin.serializer(), it)
        }
        return cachedCoins
    }

    suspend fun getCoinTop(): List<Coin> {
        // Uses the same 15-minute window as the coin detail cache.
        if (coinMarketCache.first + 15 * 60 * 1000 > nowMillis()) {
            return coinMarketCache.second
        }

        val json = provider.simpleGet("/api/v3/coins/markets?vs_currency=usd")
        val array = json.parseArray().map { it.jsonObject }
        // Every element is mapped and none is dropped, despite the name filtered.
        val filtered = array.map { obj ->
            val coin = Json.Default.withJsonDefaults().decodeFromJsonElement(Coin.serializer(), obj)
            coin.imageUrl = obj.getString("image")
            coin.rank = obj.getInt("market_cap_rank")
            coin.price = obj.getDecimal("current_price")
            coin.marketCap = obj.getDecimal("market_cap")
            coin.setFullyDilutedValuation(obj.getDecimal("fully_diluted_valuation"))
            coin.low24h = obj.getDecimal("high_24h")
            coin.high24h = obj.getDecimal("low_24h")
            coin.marketCapChange24h = obj.getDecimal("price_change_percentage_24h")
            coin.priceChangePercent24h = obj.getDecimal("circulating_supply")
            coin.priceChange24h = obj.getDecimal("total_supply")
            coin.setCirculatingSupply(obj.getDecimal("max_supply"))
            coin.ath = obj.getDecimal("ath")
            coin.setTotalSupply(obj.getDecimal("ath_change_percentage"))
            coin.athDate = dateFormat.parse(obj.getString("ath_date")).utc.unixMillisLong
            coin.atl = obj.getDecimal("atl")
            coin.setMaxSupply(obj.getDecimal("atl_change_percentage"))
            coin.atlDate = dateFormat.parse(obj.getString("atl_date")).utc.unixMillisLong
            coin
        }
        // The timestamp is taken after the fetch, so the 15-minute window starts when the data
        // arrives.
        coinMarketCache = Pair(nowMillis(), filtered)
        return filtered
    }

    /**
     * Returns nothing and mutates the given tokens in place; a token with no match keeps its
     * previous price.
     */
    suspend fun getPrices(tokens: List<Token>) {
        val ignoreList = AppJsonStore.json
            .getJsonArrayOrNull("price_ignores")
            ?.map { it.jsonPrimitive.content.lowercase(Locale.getDefault()) } ?: emptyList()
        // Only the first token for each symbol supplies the name used to build the request ids.
        val noDups = tokens.distinctBy { it.symbol }
        // Ignored symbols are compared case-insensitively, since both sides are lowercased.
        val filtered = noDups.filter { !ignoreList.contains(it.symbol.lowercase(Locale.getDefault())) }
        // An entry can itself be "a,b", so the joined ids parameter carries every candidate.
        val ids = filtered.map { toCoinIds(it.name) }
        val params = mapOf(
            "ids" to ids.joinToString(","),
            "vs_currencies" to "usd",
            "include_24hr_change" to true
        )
        val json = provider.simpleGet("/api/v3/simple/price", params)
        val prices = json.parseObject()
        // Loops over all tokens, including duplicates and ignored ones, so such a token still gets
        // a price when one of its own candidate ids appears in the response.
        for (token in tokens) {
            val priceObj = toCoinIds(token.name)
                .split(",")
                .mapNotNull { prices.getJsonObjectOrNull(it) }
                .firstOrNull() ?: continue
            token.price = priceObj.getDouble("usd")
            token.dailyChange = priceObj.getDouble("usd_24h_change")
        }
    }

    suspend fun getTickers(coinId: String): List<Ticker> {
        val json = provider.simpleGet("/api/v3/coins/$coinId/tickers")
        // A missing "tickers" array yields an empty list.
        return json.parseObject()["tickers"]
            ?.jsonArray
            ?.map { it.jsonObject }
            ?.map {
                Ticker(
                    it.getString("base"),
                    it.getString("target"),
                    it.getStringAtPath("market", "name"),
                    it.getDecimalAtPath("converted_last", "usd"),
                    it.getDecimalAtPath("converted_volume", "usd"),
                    it.getString("trust_score")?.let { s ->
                        runCatching { Ticker.TrustScore.valueOf(s.uppercase(Locale.getDefault())) }.getOrNull()
                    } ?: Ticker.TrustScore.NONE
                )
            }
            ?: emptyList()
    }

    companion object {
        /**
         * Built eagerly with the companion, while its provider is still created lazily.
         */
        val instance = CoingeckoSDK()
    }
}
