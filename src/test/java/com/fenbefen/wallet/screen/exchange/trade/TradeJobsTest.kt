/*
 * Trades on one exchange through an API-key portfolio, opened from the app's start. setUp lists
 * BNBUSDT with levels at 299 and 301 and funds the account with 1000 USDT and 2 BNB. openTrade
 * reaches home, persists the portfolio, fetches the markets and opens the trade screen once the
 * balance shows. The tests cover a limit buy and its cancel, a prefilled price of 1000 or more,
 * order history with its detail, and a withdrawal behind the PIN.
 */
package com.fenbefen.wallet.screen.exchange.trade

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.config.Exchange
import app.order.lending.TabPagerAdapter
import app.orderlist.BottomSheetDialog
import app.orderlist.OrderDetailDialog
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BinanceExchange
import wallet.model.Portfolio
import java.math.BigDecimal

/** Trading on Binance with an API-key portfolio, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class TradeJobsTest {
    /**
     * Assigned in setUp so that every test can check the server's free balances after its orders.
     */
    private lateinit var account: BinanceExchange.Account

    @Before
    fun setUp() {
        AppStart.prepare()
        // Portfolios from earlier tests are deleted, so openTrade's portfolio is the only one.
        Realm.getDefaultInstance().executeTransaction { it.delete(Portfolio::class.java) }
        AppStart.server.binance.apply {
            addSymbol(BinanceExchange.Symbol("BNB", "USDT", "0.01", "0.01", "10", "300", "1.5"))
            // The levels at 299 and 301 keep the buys at 250 and 280 resting rather than matching.
            addLevel("BNBUSDT", "SELL", "301", "5")
            addLevel("BNBUSDT", "BUY", "299", "4")
            // The account holds 1000 USDT and 2 BNB.
            account = addAccount("key-1", "secret-1").apply { add("USDT", BigDecimal(1000)); add("BNB", BigDecimal(2)) }
        }
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** Home, a Binance portfolio stored as the add-portfolio screen stores one, then the pair's trade screen as the pair list opens it. */
    private fun openTrade(): Pair<HomeActivity, TradeActivity> {
        val home = AppStart.reachHome()
        Portfolio("Binance", Exchange.Binance.name, "key-1", "secret-1", true).persist()
        // first throws if BNBUSDT is not among the fetched markets.
        val market: Market = Exchange.Binance.accountProvider!!.getMarkets().blockingGet().first { it.marketSymbol == "BNBUSDT" }
        TradeActivity.start(home, market, Exchange.Binance)
        val trade = AppStart.follow(home, TradeActivity::class.java)
        // The balance appears with a thousands separator once loaded, and the tests rely on it
        // having loaded.
        AppStart.runUntil("the balance") { "1,000" in trade.findViewById<android.widget.TextView>(R.id.tvBalance).text }
        return home to trade
    }

    private fun placeLimitBuy(trade: TradeActivity, price: String, amount: String) {
        trade.findViewById<EditText>(R.id.edtPrice).setText(price)
        trade.findViewById<EditText>(R.id.edtAmount).setText(amount)
        trade.findViewById<View>(R.id.btnExecute).performClick()
    }

    /**
     * The alert is found by the tag of its class's toString. The result is null when no alert, or
     * no view, exists; otherwise it is all of the alert's texts joined with spaces.
     */
    private fun dialogText(activity: FragmentActivity): String? =
        (activity.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())?.view)?.let { AppStart.texts(it).joinToString(" ") }

    @Test
    fun aLimitBuyRestsInTheBookAndOpenOrdersAndIsCancelled() {
        val (_, trade) = openTrade()
        placeLimitBuy(trade, "250", "0.1")
        val orders = trade.findViewById<RecyclerView>(R.id.rvOrders)
        val row = AppStart.row(orders, "250")
        // single fails unless exactly one order belongs to this key.
        val placed = AppStart.server.binance.orders.single { it.apiKey == "key-1" }
        assertEquals("BUY", placed.side)
        assertEquals(0, BigDecimal("0.1").compareTo(placed.quantity))
        // The buy holds 250 × 0.1 = 25 of the 1000 USDT, leaving 975.
        assertEquals(0, BigDecimal("975").compareTo(account.free["USDT"]))
        AppStart.row(trade.findViewById(R.id.rvOrderBook), "250")

        row.findViewById<View>(R.id.tvAction).performClick()
        AppStart.runUntil("the cancel") { orders.adapter!!.itemCount == 0 }
        // The server marks the order CANCELED, and the full 1000 is free again.
        assertEquals("CANCELED", placed.status)
        assertEquals(0, BigDecimal("1000").compareTo(account.free["USDT"]))
        // The success alert must be up by now, since dialogText(trade)!! throws when it is absent.
        assertTrue(dialogText(trade)!!.contains(trade.getString(R.string.cancel_order_successful)))
        // The order and its cancel are logged with the app's backend.
        AppStart.runUntil("the logs") { AppStart.server.backend.exchangeLogs.size == 2 }
    }

    @Test
    fun aLimitBuyIsPlacedAtTheShownPriceOf1000OrMore() {
        // Changed before openTrade, so the screen opens with 1300 as its price.
        AppStart.server.binance.symbols.getValue("BNBUSDT").lastPrice = "1300"
        val (_, trade) = openTrade()
        // The price field's own text is sent back unchanged. Whatever form the screen gives 1300
        // must therefore place an order at exactly 1300.
        placeLimitBuy(trade, trade.findViewById<EditText>(R.id.edtPrice).text.toString(), "0.1")
        AppStart.runUntil("the order") { AppStart.server.binance.orders.any { it.apiKey == "key-1" } }
        assertEquals(0, BigDecimal("1300").compareTo(AppStart.server.binance.orders.single { it.apiKey == "key-1" }.price))
    }

    @Test
    fun orderHistoryListsClosedOrdersWithTheirDetail() {
        val (_, trade) = openTrade()
        placeLimitBuy(trade, "280", "0.5")
        AppStart.runUntil("the order") { AppStart.server.binance.orders.any { it.apiKey == "key-1" } }
        // Filling the whole quantity closes the order, which moves it into the history tab.
        AppStart.server.binance.orders.single { it.apiKey == "key-1" }.apply { executed = quantity; status = "FILLED" }

        trade.findViewById<View>(R.id.tvOrders).performClick()
        val screen = AppStart.follow(trade, OrderActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        // Page 1 of the pager is the history tab, matching fragments[1].
        pager.currentItem = 1
        val history = (pager.adapter as TabPagerAdapter).fragments[1]
        val row = AppStart.row(history.requireView().findViewById(R.id.recyclerView), "280")
        // The row's status reads the finished string, lowercased and then capitalised at its first
        // letter only.
        assertTrue(AppStart.texts(row).contains(screen.getString(R.string.finished).lowercase().replaceFirstChar { it.uppercase() }))
        row.findViewById<View>(R.id.llMain).performClick()
        AppStart.runUntil("the order detail") {
            // The detail dialog lives in the history fragment's child fragment manager, not the
            // activity's.
            history.childFragmentManager.fragments.any { it is OrderDetailDialog && it.view != null }
        }
        val detail = history.childFragmentManager.fragments.first { it is OrderDetailDialog }
        AppStart.row(detail.requireView().findViewById(R.id.rvOrderDetail), "BNB/USDT")
    }

    @Test
    fun aWithdrawIsSentAfterThePin() {
        // The network sets the fee 0.8 and the minimum 10 that the withdraw screen shows.
        AppStart.server.binance.networks += BinanceExchange.Network("USDT", "BSC", "BNB Smart Chain", BigDecimal("0.8"), BigDecimal("10"))
        val (_, trade) = openTrade()
        trade.findViewById<View>(R.id.btnWithdraw).performClick()
        AppStart.runUntil("the token picker") {
            // The token picker is found by the tag of its class name and needs its view before a
            // row can be clicked.
            trade.supportFragmentManager.findFragmentByTag(BottomSheetDialog::class.java.name)?.view != null
        }
        val picker = trade.supportFragmentManager.findFragmentByTag(BottomSheetDialog::class.java.name)!!
        AppStart.row(picker.requireView().findViewById(R.id.rvItems), "USDT").performClick()

        val withdraw = AppStart.follow(trade, WithDrawActivity::class.java)
        AppStart.runUntil("the fee") { "0.8" in withdraw.findViewById<android.widget.TextView>(R.id.tvFee).text }
        // The hint reads the network minimum of 10.
        assertEquals("Minimum 10", withdraw.findViewById<EditText>(R.id.edtAmount).hint.toString())
        val receiver = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
        withdraw.findViewById<EditText>(R.id.edtAddress).setText(receiver)
        withdraw.findViewById<EditText>(R.id.edtAmount).setText("50")
        withdraw.findViewById<View>(R.id.btn_withdraw).performClick()
        // The withdrawal is sent only after the PIN is typed.
        AppStart.typePin()
        AppStart.runUntil("the withdrawal") { AppStart.server.binance.withdrawals.isNotEmpty() }
        val sent = AppStart.server.binance.withdrawals.single()
        assertEquals(receiver, sent.address)
        assertEquals(0, BigDecimal("50").compareTo(sent.amount))
        // The 50 sent leaves 950 free; the 0.8 fee is not taken from this balance.
        assertEquals(0, BigDecimal("950").compareTo(account.free["USDT"]))
        AppStart.runUntil("the success") { dialogText(withdraw)?.contains(withdraw.getString(R.string.withdraw_success_content)) == true }
    }
}
