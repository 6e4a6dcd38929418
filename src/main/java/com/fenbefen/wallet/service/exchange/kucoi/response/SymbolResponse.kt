package com.fenbefen.wallet.service.exchange.kucoi.response

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * One trading pair of the symbol list, e.g. symbol "ETH-BTC" with base ETH and quote BTC.
 */
data class SymbolResponse(
    @SerializedName("symbol")
    val symbol: String? = null,
    @SerializedName("baseCurrency")
    val baseCurrency: String? = null,
    @SerializedName("quoteCurrency")
    val quoteCurrency: String? = null,
    @SerializedName("baseIncrement")
    val baseIncrement: BigDecimal? = null,
    @SerializedName("priceIncrement")
    val priceIncrement: BigDecimal? = null
)
