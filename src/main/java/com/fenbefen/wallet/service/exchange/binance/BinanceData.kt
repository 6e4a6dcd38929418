/*
 * Holds Gson-mapped data classes for JSON returned by an exchange API: order placement and
 * cancellation results, deposits, exchange symbol metadata and ticker statistics. Most fields are
 * nullable strings, so numeric values stay as text until a caller parses them.
 * TickerStatistics.toMarket is the only logic. It joins a ticker with a SymbolInfo to build a
 * Market, so the caller must pass the SymbolInfo whose symbol matches the ticker's.
 */
package com.fenbefen.wallet.service.exchange.binance

import com.google.gson.annotations.SerializedName
import app.extensions.decimalPlaces
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import java.math.BigDecimal

class BinanceData {

    /**
     * Prices and quantities arrive as strings. The fills list carries the individual Trade
     * executions that make up the order.
     */
    data class NewOrderResponse(
            var symbol: String? = null,
            var orderId: Long? = null,
            var clientOrderId: String? = null,
            var price: String? = null,
            var origQty: String? = null,
            var executedQty: String? = null,
            var cummulativeQuoteQty: String? = null,
            var fills: List<Trade>? = null,
            var transactTime: Long? = null
    )

    data class Trade(

            val id: Long? = null,

            val price: String? = null,

            val qty: String? = null,

            val quoteQty: String? = null,

            val commission: String? = null,

            val commissionAsset: String? = null,

            val time: Long = 0,

            val symbol: String? = null,

            val buyer: Boolean = false,

            val maker: Boolean = false,

            val bestMatch: Boolean = false,

            val orderId: String? = null
    )

    /**
     * Unlike the other classes, every field here is non-null and has no default value.
     */
    data class CancelOrderResponse(
            val symbol: String,
            val origClientOrderId: String,
            val orderId: String,
            val clientOrderId: String,
            val status: String,
            val executedQty: String
    )

    data class Deposit(
            val amount: String,
            val asset: String,
            val insertTime: String,
            val txId: String,
            val status: Int
    )

    data class ExchangeInfo(
            var timezone: String,
            var serverTime: Long,
            var symbols: List<SymbolInfo>
    )

    /**
     * The filters list holds the LOT_SIZE and PRICE_FILTER entries that toMarket reads for decimal
     * precision.
     */
    data class SymbolInfo(
            var symbol: String? = null,
            var baseAsset: String? = null,
            var baseAssetPrecision: Int? = null,
            var quoteAsset: String? = null,
            var quotePrecision: Int? = null,
            var icebergAllowed: Boolean = false,
            var filters: List<SymbolFilter>? = null
    )

    data class SymbolFilter(
            var filterType: String? = null,
            var minPrice: String? = null,
            var maxPrice: String? = null,
            var tickSize: String? = null,
            var minQty: String? = null,
            var maxQty: String? = null,
            var stepSize: String? = null,
            var minNotional: String? = null,
            var maxNumAlgoOrders: String? = null,
            var limit: String? = null
    )

    /**
     * The JSON field firstId is mapped onto id.
     */
    data class TickerStatistics(
            @field:SerializedName("firstId")
            val id: Long,

            @field:SerializedName("symbol")
            val symbol: String,

            @field:SerializedName("priceChangePercent")
            val priceChangePercent: String,

            @field:SerializedName("lastPrice")
            val lastPrice: String

    ) {

        // The quote asset becomes tokenFrom and the base asset becomes tokenTo. Each token's
        // priority comes from the decimal places of a filter value: stepSize for the base and
        // tickSize for the quote.
        fun toMarket(symbolInfo: SymbolInfo): Market {
            val market = Market()
            market.marketSymbol = symbol
            // BigDecimal(String) throws NumberFormatException if lastPrice or priceChangePercent
            // is not numeric text.
            market.lastPrice = BigDecimal(lastPrice)
            market.dailyChange = BigDecimal(priceChangePercent)
            market.tokenFrom = Token(0, symbolInfo.quoteAsset!!, symbolInfo.quoteAsset!!)
            market.tokenTo = Token(0, symbolInfo.baseAsset!!, symbolInfo.baseAsset!!)

            // This throws if filters is null, if no LOT_SIZE entry exists (index 0 of an empty
            // list), or if that entry's stepSize is null.
            market.tokenTo?.let { token ->
                token.priority = symbolInfo.filters!!.filter { it.filterType == "LOT_SIZE" }[0].stepSize?.let { BigDecimal(it).decimalPlaces }!!
            }
            // This fails in the same ways for a missing PRICE_FILTER entry or a null tickSize.
            market.tokenFrom?.let { token ->
                token.priority = symbolInfo.filters!!.filter { it.filterType == "PRICE_FILTER" }[0].tickSize?.let { BigDecimal(it).decimalPlaces }!!
            }

            return market
        }
    }
}
