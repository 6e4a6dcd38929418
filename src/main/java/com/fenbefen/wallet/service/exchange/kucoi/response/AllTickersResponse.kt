/*
 * Gson model for the exchange's all-tickers reply: a time value plus a list of per-market ticker
 * rows.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

import com.google.gson.annotations.SerializedName

data class AllTickersResponse(
    @SerializedName("time")
    var time: Long? = null,
    @SerializedName("ticker")
    var ticker: List<MarketTickerResponse>? = null
)
