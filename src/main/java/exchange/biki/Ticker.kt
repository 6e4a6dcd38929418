/*
 * Maps one market ticker with mutable properties, so instances can be updated after parsing. last,
 * buy and sell parse as BigDecimal for arithmetic, while high, low, vol, change and rose remain
 * Strings.
 */
package exchange.biki

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * The precision defaults of 6 for amount and 8 for price apply only when those keys are absent.
 */
data class Ticker(
        @field:SerializedName("symbol")
    var symbol: String = "",
        @field:SerializedName("count_coin")
    var countCoin: String = "",
        @field:SerializedName("amount_precision")
    var amountPrecision: Int = 6,
        @field:SerializedName("base_coin")
    var baseCoin: String = "",
        @field:SerializedName("price_precision")
    var pricePrecision: Int = 8,
        @field:SerializedName("high")
    var high: String = "0",
        @field:SerializedName("vol")
    var vol: String = "0",
    @field:SerializedName("last")
    var last: BigDecimal = BigDecimal.ZERO,
    @field:SerializedName("low")
    var low: String = "0",
    @field:SerializedName("buy")
    var buy: BigDecimal = BigDecimal.ZERO,
    @field:SerializedName("sell")
    var sell: BigDecimal = BigDecimal.ZERO,
        @field:SerializedName("change")
    var change: String = "0",
        @field:SerializedName("rose")
    var rose: String = "0"
)
