/*
 * Turns one exchange ticker row, whose numeric fields default to zero, into a Market. toMarket
 * copies the symbol and closing price, works out a percent change from open to close, and splits
 * the pair symbol into two tokens by stripping the given currency.
 */
package com.fenbefen.wallet.service.exchange.houbi

import androidx.annotation.Keep

import app.extensions.decimalPlaces

import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.model.vinex.Market

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

@Keep
class Ticket(
    val symbol: String,
    val open: BigDecimal = BigDecimal.ZERO,
    val hight: BigDecimal = BigDecimal.ZERO,
    val low: BigDecimal = BigDecimal.ZERO,
    val close: BigDecimal = BigDecimal.ZERO,
    val amount: BigDecimal = BigDecimal.ZERO,
    val vol: BigDecimal = BigDecimal.ZERO,
    val count: Int = 0
) {

    /**
     * Convert to market
     */
    fun toMarket(favoriteTokenId: Long, currency: String) = Market().also {
        it.marketSymbol = symbol
        it.lastPrice = close
        // The quotient is taken to 8 places: open 12.5 and close 12.9 give 0.03200000, so 3.2. A zero
        // open, the default, gives no change.
        it.dailyChange = if (open.signum() == 0) BigDecimal.ZERO else close.minus(open).divide(open, 8, RoundingMode.HALF_EVEN).times(BigDecimal(100))
        it.tokenFrom = Token(0, currency.trim().toUpperCase(Locale.getDefault()), currency.trim().toUpperCase(Locale.getDefault()))
        // Removing the trimmed currency leaves the other side of the pair: symbol btcusdt with
        // currency usdt gives BTC.
        it.tokenTo = Token(0, symbol.replace(currency.trim(), "").toUpperCase(Locale.getDefault()), symbol.replace(currency.trim(), "").toUpperCase(Locale.getDefault()))

        // The token priorities come from decimalPlaces of vol and amount.
        it.tokenFrom?.priority = vol.decimalPlaces
        it.tokenTo?.priority = amount.decimalPlaces
    }
}
