/*
 * Runs one shared scenario on several exchanges: a limit buy placed from the trade screen, checked
 * in the book and the open orders, optionally partly filled, then cancelled. The helper builds the
 * exchange's book with levels around a last price of 300 and funds the quote coin with 1000. It
 * persists an API-key portfolio and opens the trade screen for the pair. The remaining tests check
 * the 24 h change arithmetic and that one exchange's trade screen shows no fee.
 */
package com.fenbefen.wallet.screen.exchange.trade

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.Exchange
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.HuobiExchange
import standin.SpotBook
import wallet.model.Portfolio
import java.math.BigDecimal

/** Trading on Kucoin, Okex and Bitfinex with an API-key portfolio, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class MoreExchangesTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** The pair's trade screen as the pair list opens it; a limit buy rests in the book and the open orders, and its cancel frees the funds. */
    private fun limitBuyIsPlacedAndCancelled(exchange: Exchange, book: SpotBook, symbol: SpotBook.Symbol, passphrase: String = "", partFilled: String = "0") {
        // The symbol is added before its levels, since addLevel names the pair by symbol.name.
        book.addSymbol(symbol)
        // Levels of 301 and 299 lie around the last price of 300, so a buy at 250 rests instead of
        // matching.
        book.addLevel(symbol.name, false, "301", "5")
        book.addLevel(symbol.name, true, "299", "4")
        // The quote coin gets 1000, and the balance checks below start from that figure.
        val account = book.addAccount("key-1", "secret-1", passphrase).apply { add(symbol.quote, BigDecimal(1000)) }
        val home = AppStart.reachHome()
        Portfolio(exchange.name, exchange.name, "key-1", "secret-1", true, passphrase).persist()
        // accountProvider!! throws for an exchange without one; first throws if the symbol is not
        // among the markets.
        TradeActivity.start(home, exchange.accountProvider!!.getMarkets().blockingGet().first { it.marketSymbol == symbol.name }, exchange)
        val trade = AppStart.follow(home, TradeActivity::class.java)
        // The balance is shown with a thousands separator, so the wait matches "1,000" rather than
        // "1000".
        AppStart.runUntil("the balance") { "1,000" in trade.findViewById<TextView>(R.id.tvBalance).text }
        trade.findViewById<EditText>(R.id.edtPrice).setText("250")
        trade.findViewById<EditText>(R.id.edtAmount).setText("0.1")
        trade.findViewById<View>(R.id.btnExecute).performClick()

        val orders = trade.findViewById<RecyclerView>(R.id.rvOrders)
        AppStart.row(orders, "250")
        // single fails if this key placed anything other than exactly one order.
        val placed = book.orders.single { it.apiKey == "key-1" }
        assertTrue(placed.buy && placed.limit && placed.status == "open")
        // Placing the buy holds 250 × 0.1 = 25, leaving 975 free.
        assertEquals(0, BigDecimal("975").compareTo(account.free[symbol.quote]))
        AppStart.row(trade.findViewById(R.id.rvOrderBook), "250")
        // Partly filled, the order stays open after a refresh.
        placed.filled = BigDecimal(partFilled)
        // The refresh button is disabled while a refresh runs, so waiting for it to be enabled
        // again marks the refresh as done.
        trade.findViewById<View>(R.id.btnRefresh).performClick()
        AppStart.runUntil("the refresh") { trade.findViewById<View>(R.id.btnRefresh).isEnabled }
        // A part fill, or none, leaves the order listed.
        assertEquals(1, orders.adapter!!.itemCount)

        AppStart.row(orders, "250").findViewById<View>(R.id.tvAction).performClick()
        AppStart.runUntil("the cancel") { orders.adapter!!.itemCount == 0 }
        assertEquals("cancelled", placed.status)
        // The filled part stays spent and the rest returns. With 0.04 filled: 1000 − 0.04 × 250 =
        // 990; with 0 filled the balance goes back to 1000.
        assertEquals(0, (BigDecimal("1000") - BigDecimal(partFilled) * BigDecimal(250)).compareTo(account.free[symbol.quote]))
    }

    /**
     * This exchange's account takes a passphrase, which is stored in the portfolio as well.
     */
    @Test
    fun kucoin() = limitBuyIsPlacedAndCancelled(
        Exchange.Kucoin, AppStart.server.kucoin.book, SpotBook.Symbol("BNB-USDT", "BNB", "USDT", open = "295", last = "300"), "phrase-1"
    )

    @Test
    fun okex() {
        limitBuyIsPlacedAndCancelled(
            Exchange.Okex, AppStart.server.okex.book, SpotBook.Symbol("BNB-USDT", "BNB", "USDT", open = "295", last = "300"), "phrase-1"
        )
        // The 24 h change of the pair list and of the trade screen's ticker: 5 / 295.
        assertEquals(0, BigDecimal("1.694915").compareTo(Exchange.Okex.accountProvider!!.getMarkets().blockingGet().single().dailyChange))
        // The change is (300 − 295) / 295 × 100 = 1.6949…, given to six places. The market list
        // and the last-price call must agree on it.
        assertEquals(0, BigDecimal("1.694915").compareTo(Exchange.Okex.accountProvider!!.getLastPriceAndChange("BNB-USDT").blockingGet().second))
    }

    @Test
    fun huobiShowsNoLastPriceAsItsFee() {
        // Opens at 295 and closes at 300; the quote coin is funded in lowercase, as this exchange
        // names it.
        AppStart.server.huobi.addSymbol(HuobiExchange.Symbol("bnb", "usdt", open = "295", close = "300"))
        AppStart.server.huobi.addAccount("key-1", "secret-1").add("usdt", BigDecimal(1000))
        val home = AppStart.reachHome()
        Portfolio(Exchange.Huobi.name, Exchange.Huobi.name, "key-1", "secret-1", true).persist()
        TradeActivity.start(home, Exchange.Huobi.accountProvider!!.getMarkets().blockingGet().single(), Exchange.Huobi)
        val trade = AppStart.follow(home, TradeActivity::class.java)
        AppStart.runUntil("the balance") { "1,000" in trade.findViewById<TextView>(R.id.tvBalance).text }
        // Half a second of wall-clock time is given for any fee answer to arrive before the fee
        // row is checked.
        val shown = System.currentTimeMillis()
        AppStart.runUntil("the fee's answer") { System.currentTimeMillis() - shown > 500 }
        // The fee row stays hidden instead of showing a value.
        assertEquals(View.GONE, trade.findViewById<View>(R.id.tvFee).visibility)
    }

    /** On ETH/USDT: Bitfinex's code for Tether, UST, is listed as USDT, and its balance is found under that name. */
    @Test
    fun bitfinex() = limitBuyIsPlacedAndCancelled(
        Exchange.Bitfinex, AppStart.server.bitfinex.book, SpotBook.Symbol("tETHUST", "ETH", "UST", open = "295", last = "300"), partFilled = "0.04"
    )
}
