/*
 * Maps a Gson-decoded exchange pair and a ticker snapshot into a Market. It sets the last price,
 * the daily change as a percentage, and the quote and base tokens. Each token's priority comes
 * from the decimal scale of the minimum price or quantity string.
 */
package app.ralteria

import com.google.gson.annotations.SerializedName
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market
import java.math.BigDecimal
import java.math.RoundingMode

data class Exchange(
        //id exchange pair or market
        @SerializedName("id")
        val exchangeId: String,

        //id coin, where id is base currency
        @SerializedName("base_currency_id")
        private var baseCurrencyId: String,

        //id currency, where id is quote currency
        @SerializedName("quote_currency_id")
        private var quoteCurrencyId: String,

        @SerializedName("min_price")
        private var minPrice: String,

        @SerializedName("min_quantity")
        private var minQuantity: String,

        @SerializedName("cost_precision")
        private var costPrecision: Int?,

        @SerializedName("quantity_precision")
        private var quantityPrecision: Int?) {

    fun toMarket(timestamp: Long, ticket: Ticket): Market {
        val market = Market()
        market.marketSymbol = ticket.marketId
        market.lastPrice = ticket.last ?: BigDecimal.ZERO
        val change = ticket.change?.let {
            val previous = market.lastPrice.subtract(it)
            // Relative change = change / (last - change), and the quotient keeps the change
            // value's scale. For example, last 110.00 and change 10.00 give 10.00 / 100.00 = 0.10,
            // which becomes 10.00 percent below. A zero previous price yields zero instead of
            // dividing.
            if (previous.signum() == 0) BigDecimal.ZERO else it.divide(previous, RoundingMode.HALF_EVEN)
        } ?: BigDecimal.ZERO
        market.dailyChange = change * BigDecimal(100)

        market.tokenFrom = Token(index = 0, name = quoteCurrencyId, symbol = quoteCurrencyId)

        market.tokenTo =  Token(index = 0, name = baseCurrencyId, symbol = baseCurrencyId)

        //get the scale of the decimal values of a decimal number
        market.tokenFrom?.apply { priority = minPrice.toBigDecimal().scale()}
        // Scale counts decimal places, so a minimum of "0.001" gives priority 3. A non-numeric
        // string makes toBigDecimal throw NumberFormatException.
        market.tokenTo?.apply { priority = minQuantity.toBigDecimal().scale()}

        return market
    }

    override fun toString(): String {
        return "Exchange(id=$exchangeId, baseCurrency=$baseCurrencyId, quoteCurrency=$quoteCurrencyId, minPrice=$minPrice, minQuantity=$minQuantity, price=$costPrecision, count=$quantityPrecision)"
    }
}
