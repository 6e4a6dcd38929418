package com.fenbefen.wallet.service.exchange.kucoi.response

import a9.c_2

/**
 * Both fields default to null, so callers must check them before use.
 */
data class AllTickersResponse(
    @c_2("time")
    var time: Long? = null,
    @c_2("ticker")
    var ticker: List<MarketTickerResponse>? = null
)
