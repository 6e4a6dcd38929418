package exchange.biki

import a9.c_2
import java.math.BigDecimal

/**
 * Unlike the other models, fields are mutable var. Amount precision defaults to 6 and price
 * precision to 8; last, buy and sell are BigDecimal, other prices Strings.
 */
data class Ticker(
        @field:c_2("symbol")
    var symbol: String = "",
        @field:c_2("count_coin")
    var countCoin: String = "",
        @field:c_2("amount_precision")
    var amountPrecision: Int = 6,
        @field:c_2("base_coin")
    var baseCoin: String = "",
        @field:c_2("price_precision")
    var pricePrecision: Int = 8,
        @field:c_2("high")
    var high: String = "0",
        @field:c_2("vol")
    var vol: String = "0",
    @field:c_2("last")
    var last: BigDecimal = BigDecimal.ZERO,
    @field:c_2("low")
    var low: String = "0",
    @field:c_2("buy")
    var buy: BigDecimal = BigDecimal.ZERO,
    @field:c_2("sell")
    var sell: BigDecimal = BigDecimal.ZERO,
        @field:c_2("change")
    var change: String = "0",
        @field:c_2("rose")
    var rose: String = "0"
)
