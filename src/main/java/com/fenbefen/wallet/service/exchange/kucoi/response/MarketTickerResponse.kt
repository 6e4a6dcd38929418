/*
 * Ticker row for one trading pair, turned into a Market model by toMarket.
 */
package com.fenbefen.wallet.service.exchange.kucoi.response

import com.google.gson.annotations.SerializedName

import androidx.annotation.Keep

import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market

import java.math.BigDecimal

@Keep
data class MarketTickerResponse(
    @SerializedName("symbol")
    val symbol: String? = null,
    @SerializedName("buy")
    val buy: BigDecimal? = null,
    val sell: BigDecimal? = null,
    val changeRate: BigDecimal? = null,
    val changePrice: BigDecimal? = null,
    val high: BigDecimal? = null,
    val low: BigDecimal? = null,
    val vol: BigDecimal? = null,
    val last: BigDecimal? = null,
    val volValue: BigDecimal? = null
) {
    /**
     * Splits symbol on "-", so "BTC-USDT" gives the parts BTC and USDT. A symbol without a dash
     * returns null, and a null symbol throws.
     */
    fun toMarket(timestamp: Long): Market? {
        val symbols = symbol!!.split("-")
        if (symbols.size < 2) return null

        return Market().also { m ->
            m.marketSymbol = symbol ?: ""
            m.lastPrice = last ?: BigDecimal.ZERO
            // changeRate is multiplied by 100, so 0.0125 becomes 1.25. A missing changeRate or
            // last price falls back to zero.
            m.dailyChange =
                (changeRate ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(100))

            if (symbol != null) {
                // The part after the dash becomes tokenFrom and the part before it becomes
                // tokenTo, each passing the same text as both string arguments of Token.
                m.tokenFrom = Token(0, symbols[1], symbols[1])
                m.tokenTo = Token(0, symbols[0], symbols[0])
            }
        }
    }
}
