/*
 * Places and cancels a limit buy from the trade screen on three more exchanges. Each test seeds
 * its server side, stores a portfolio or recovers a wallet, and opens the trade screen through
 * openTrade. It then hands buyAndCancel two checks: what the server holds while the order is open,
 * and what marks it cancelled. After the cancel, the freed balance must be back at its start.
 */
package com.fenbefen.wallet.screen.exchange.trade

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.config.CoinType
import app.config.Exchange
import app.order.lending.TabPagerAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.seedword.RecoverWalletActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import service.exchange.binancedex.BinanceDexExchange
import standin.BinanceDex
import standin.BinanceExchange
import standin.RalteriaExchange
import standin.WalletBackend
import wallet.model.Portfolio
import java.math.BigDecimal

/** A limit buy placed and cancelled from the trade screen on Bitrue, Ralteria and Binance DEX, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class OtherExchangesTest {
    @Before
    fun setUp() {
        AppStart.prepare()
        // Portfolios left in the default Realm by other tests are deleted, so only the one each
        // test persists is present.
        Realm.getDefaultInstance().executeTransaction { it.delete(Portfolio::class.java) }
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** The pair's trade screen as the pair list opens it, once its balance shows [balance]. */
    private fun openTrade(home: HomeActivity, exchange: Exchange, symbol: String, balance: String): TradeActivity {
        var markets: List<Market>? = null
        // The markets are collected through subscribe, and runUntil keeps going until the list has
        // arrived, rather than blocking on it.
        exchange.accountProvider!!.getMarkets().subscribe { list, _ -> markets = list }
        AppStart.runUntil("the markets") { markets != null }
        // first throws if the symbol is missing from the markets.
        TradeActivity.start(home, markets!!.first { it.marketSymbol == symbol }, exchange)
        val trade = AppStart.follow(home, TradeActivity::class.java)
        // The balance check is a substring match, so grouped text such as "1,000" must be passed
        // exactly as the screen shows it.
        AppStart.runUntil("the balance") { balance in trade.findViewById<TextView>(R.id.tvBalance).text }
        return trade
    }

    /** Places a limit buy, waits for its row in the open orders and the book, then cancels it from the row. */
    private fun buyAndCancel(trade: TradeActivity, price: String, amount: String, placed: () -> Boolean, cancelled: () -> Boolean) {
        trade.findViewById<EditText>(R.id.edtPrice).setText(price)
        trade.findViewById<EditText>(R.id.edtAmount).setText(amount)
        trade.findViewById<View>(R.id.btnExecute).performClick()
        val orders = trade.findViewById<RecyclerView>(R.id.rvOrders)
        // The order row is taken before the server check, so placed() runs once the screen already
        // lists the order.
        val row = AppStart.row(orders, price)
        assertEquals(true, placed())
        // The same price must also show as a row in the order book.
        AppStart.row(trade.findViewById(R.id.rvOrderBook), price)
        row.findViewById<View>(R.id.tvAction).performClick()
        // Both the empty list and the server-side status are awaited, since either can lag the
        // other.
        AppStart.runUntil("the cancel") { orders.adapter!!.itemCount == 0 && cancelled() }
    }

    @Test
    fun bitrue() {
        val account = AppStart.server.bitrue.run {
            addSymbol(BinanceExchange.Symbol("LTC", "USDT", "0.01", "0.01", "10", "70", "2"))
            addAccount("bt-key", "bt-secret").apply { add("USDT", BigDecimal(100)) }
        }
        val home = AppStart.reachHome()
        Portfolio("Bitrue", Exchange.Bitrue.name, "bt-key", "bt-secret", true).persist()
        val trade = openTrade(home, Exchange.Bitrue, "LTCUSDT", "100")
        // The pair's 24 h change is its percent (2), not the change in USDT.
        assertEquals(0, BigDecimal(2).compareTo(Exchange.Bitrue.accountProvider!!.getMarkets().blockingGet().single { it.marketSymbol == "LTCUSDT" }.dailyChange))
        // The open buy locks 60 × 0.5 = 30 USDT; the cancel shows as the status CANCELED.
        buyAndCancel(trade, "60", "0.5", { account.locked["USDT"]!!.compareTo(BigDecimal(30)) == 0 },
            { AppStart.server.bitrue.orders.single { it.apiKey == "bt-key" }.status == "CANCELED" })
        // After the cancel, all 100 USDT is free again.
        assertEquals(0, BigDecimal(100).compareTo(account.free["USDT"]))
    }

    @Test
    fun ralteria() {
        val account = AppStart.server.ralteria.global.run {
            // The last price is 300; the sell level at 301 keeps a buy at 250 resting.
            addMarket(RalteriaExchange.Market("BNB", "USDT", last = "300", change = "6"))
            addLevel("BNB-USDT", "sell", "301", "5")
            addAccount("rt-key", "rt-secret").apply { add("USDT", BigDecimal(1000)) }
        }
        val home = AppStart.reachHome()
        Portfolio("Ralteria", Exchange.RalteriaGlobal.name, "rt-key", "rt-secret", true).persist()
        val trade = openTrade(home, Exchange.RalteriaGlobal, "BNB-USDT", "1,000")
        // The open buy holds 250 × 0.1 = 25 USDT.
        buyAndCancel(trade, "250", "0.1", { account.held["USDT"]!!.compareTo(BigDecimal(25)) == 0 },
            { AppStart.server.ralteria.global.orders.single { it.apiKey == "rt-key" }.status == "cancelled" })
        // After the cancel, all 1000 USDT is available again.
        assertEquals(0, BigDecimal(1000).compareTo(account.available["USDT"]))
    }

    @Test
    fun binanceDexWithTheBnbWallet() {
        // The chain already holds the BNB of the key the wallet is recovered from.
        val address = "bnb1nduq8yy8h4nr7g9vuuglzklqatmaquq9fx5dnf"
        AppStart.server.backend.tokenPrices["BNB"] = WalletBackend.TokenPrice(300.0, 1.0, 8)
        val dex = AppStart.server.binanceDex.apply {
            addMarket(BinanceDex.Market("XYZ-1A2", "BNB", lastPrice = "2.5"))
            // The only level on the pair is at 3, above the buy at 2 placed later.
            addLevel("XYZ-1A2_BNB", 2, "3", "40")
            // The address the recovered wallet must have gets 10 BNB on the chain.
            fund(address, "BNB", BigDecimal(10))
        }
        val home = AppStart.reachHome()
        RecoverWalletActivity.start(home, CoinType.BNB, false)
        val recover = AppStart.follow(home, RecoverWalletActivity::class.java)
        val pager = recover.findViewById<ViewPager>(R.id.tabContainer)
        // The input fields are on the fragment of the pager's current tab.
        val page = (pager.adapter as TabPagerAdapter).fragments[pager.currentItem].requireView()
        page.findViewById<EditText>(R.id.edtRecoverInput).setText("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318")
        page.findViewById<View>(R.id.btnRecover).performClick()
        // The recovery screen finishes once the wallet is stored.
        AppStart.runUntil("the BNB wallet") { recover.isFinishing }
        // The wallet helper must now hold the address funded above, or the balance wait in
        // openTrade would never see 10.
        assertEquals(address, BinanceDexExchange.walletHelper.address)
        val trade = openTrade(home, Exchange.BinanceDex, "XYZ-1A2_BNB", "10")
        // The open buy locks 2 × 3 = 6 BNB.
        buyAndCancel(trade, "2", "3", { dex.accounts.getValue(address).locked["BNB"]!!.compareTo(BigDecimal(6)) == 0 },
            { dex.orders.single { it.sender == address }.status == "Canceled" })
        // The cancel returns the 6, so all 10 BNB is free.
        assertEquals(0, BigDecimal(10).compareTo(dex.accounts.getValue(address).free["BNB"]))
        // The account's sequence stands at 2 after the order and its cancel.
        assertEquals(2L, dex.accounts.getValue(address).sequence)
    }
}
