/*
 * Loads trading markets from a remote API as RxJava Singles and forwards transaction and order
 * requests. getMarkets fetches tokens and then the market list, and links each market to parsed
 * tokens by symbol. It keeps that list in memory after the first success, then fills price, daily
 * change and type from the ticker endpoint on every call. Tickers update the cached Market objects
 * in place, so later calls overwrite those same objects.
 */
package app.landafen

import app.api.ApiClient
import app.api.toRequestBody
import com.google.gson.JsonObject
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.service.exchange.landafen.BaseResponse
import com.fenbefen.wallet.service.exchange.landafen.LandafenApi
import io.reactivex.Single
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

object LandafenRepository {

  private val api = ApiClient.ApiClientFactory.create("https://api.landafen.market/")
      .create(LandafenApi::class.java)

  private var markets: List<Market>? = null

  /**
   * An error never reaches cacheMarkets, so a failed load is retried on the next call.
   */
  private fun loadTokensAndMarkets(): Single<List<Market>> =
      markets?.let { Single.just(it) } ?: api.getTokens()
          .map(::parseTokens)
          .flatMap(::fetchMarkets)
          .doOnSuccess(::cacheMarkets)

  private fun fetchMarkets(tokens: List<Token>) =
      tokens.apply { forEach { it.chain = it.code.split("@").first().toUpperCase() } }
          .let {
      api.getMarket()
          .map(::extractMarkets)
          .map { list ->
        list.map {
          // Tokens are matched by symbol; a side with no matching parsed token stays null.
          Market(marketSymbol = it.symbol,
              tokenFrom = it.baseToken.let { baseToken -> tokens.find { token -> baseToken.symbol == token.symbol } },
              tokenTo = it.quoteToken.let { quoteToken -> tokens.find { token -> quoteToken.symbol == token.symbol } })
        }
      }
    }

  private fun cacheMarkets(list: List<Market>) {
    markets = list
  }

  private fun extractMarkets(it: BaseResponse<MarketInfo>) = it.data

  private fun parseTokens(response: JsonObject) = response.run {
    getAsJsonArray("data").map {
      Token(JSONObject(it.toString()))
    }
  }

  private fun fetchTickers(markets: List<Market>) = api.getTicket()
      .map(LandafenRepository::extractTickers)
      .map { ticks -> markets.map { market ->
              ticks.find { it.pair == market.marketSymbol }?.also { ticket ->
                  market.lastPrice = (ticket.lastPrice ?: BigDecimal.ZERO).let {
                      // The ticker price is inverted to 8 decimals, e.g. 0.25 becomes 4.00000000;
                      // zero or missing stays zero.
                      if(it > BigDecimal.ZERO) BigDecimal.ONE.divide(it, 8, RoundingMode.HALF_UP) else it
                  }
                  // The sign of the 24h change is flipped, e.g. 3.5 becomes -3.5; markets without
                  // a ticker keep their old values.
                  market.dailyChange = -(ticket.change24h ?: BigDecimal.ZERO)
                  market.type = ticket.type
              }

              market
            }
      }

  private fun extractTickers(it: BaseResponse<Ticket>) = it.data

  fun getMarkets(): Single<List<Market>> = loadTokensAndMarkets()
      .flatMap(LandafenRepository::fetchTickers)

  fun requestTransactionData(baseCode: String, quoteCode: String, address: String, baseAmount: String, quoteAmount: String, type: Int): Single<JsonObject> =
      api.getTransactionData(baseCode, quoteCode, address, baseAmount, quoteAmount, type)

  fun placeOrder(baseTokenInfo: Triple<String, String, String>, quoteTokenInfo: Triple<String, String, String>): Single<JsonObject> {
    val jsonObject = JSONObject()

    // Each Triple is read as amount, code, address; empty amounts are sent as 0, addresses as
    // given.
    jsonObject.put("address", baseTokenInfo.third.let { if(it.isEmpty()) "" else it })
    jsonObject.put("receiveAddress", quoteTokenInfo.third.let { if(it.isEmpty()) "" else it })
    jsonObject.put("baseAmount", baseTokenInfo.first.let { if (it.isEmpty()) "0" else it })
    jsonObject.put("quoteAmount", quoteTokenInfo.first.let { if (it.isEmpty()) "0" else it })

    val requestBody = jsonObject.toString().toRequestBody()

    return api.placeOrder(baseTokenInfo.second, quoteTokenInfo.second, requestBody)
  }

}
