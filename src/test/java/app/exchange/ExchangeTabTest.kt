/*
 * Drives Home's exchange tab, reading the pair rows and the picker dialog from the live view tree.
 * exchangeTab switches the bottom navigation and waits for rows, pairs reads base symbols from the
 * rows on screen, and expectPairs polls until an exact order appears. pick opens the picker,
 * scrolls the exchange's row into view, taps it, and waits for the tab's name to change.
 */
package app.exchange

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.wallet.tokens.PairListFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.HuobiExchange

/** Home's exchange tab from the app's start: the picker, and the pairs of Binance's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ExchangeTabTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    private fun exchangeTab(): HomeActivity {
        val home = AppStart.reachHome()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_EXCHANGE
        AppStart.runUntil("the pairs") { pairs(home).isNotEmpty() }
        return home
    }

    /**
     * Fails if the tab's fragment is absent or doubled, unlike pairs, which allows it to be
     * absent.
     */
    private fun tab(home: HomeActivity) = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().single().requireView()

    /** The base symbols of the shown pair rows, top to bottom. */
    private fun pairs(home: HomeActivity): List<String> {
        // Empty while the tab or its list is not built yet, so runUntil can poll this before the
        // tab exists.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().singleOrNull()?.view ?: return emptyList()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        // Only laid-out children are read, so only rows on screen count; a row reading ATOM/USDT
        // gives ATOM.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvPair).text.split("/").first() }
    }

    private fun expectPairs(home: HomeActivity, vararg symbols: String) =
        AppStart.runUntil("the pairs ${symbols.toList()}") { pairs(home) == symbols.toList() }

    /** Opens the picker from the exchange row and picks [exchange]; the tab then shows its name. */
    private fun pick(home: HomeActivity, exchange: app.config.Exchange) {
        tab(home).findViewById<View>(R.id.llTransfer).performClick()
        AppStart.runUntil("the picker") { home.supportFragmentManager.findFragmentByTag(SwapExchangeDialog::class.java.name) != null }
        val picker = home.supportFragmentManager.fragments.filterIsInstance<SwapExchangeDialog>().single().requireView()
        val exchanges = picker.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to the exchange's index among the Exchange-category entries, in declaration
        // order, so its row is laid out before row looks for it.
        exchanges.scrollToPosition(app.config.Exchange.values().filter { it.category == app.config.Exchange.ExchangeCategory.Exchange }.indexOf(exchange))
        AppStart.row(exchanges, exchange.displayName).findViewById<View>(R.id.layoutExchange).performClick()
        AppStart.runUntil(exchange.displayName) { tab(home).findViewById<TextView>(R.id.tvExchangeName).text.toString() == exchange.displayName }
    }

    @Test
    fun thePickerSwitchesTheExchange() {
        // The symbol is added to AppStart.server.huobi before Home is reached, so the list holds
        // it once that exchange is picked.
        AppStart.server.huobi.addSymbol(HuobiExchange.Symbol("atom", "usdt", open = "12.5", close = "12.9"))
        val home = exchangeTab()
        // The tab shows its default exchange before any pick.
        assertEquals("Binance", tab(home).findViewById<TextView>(R.id.tvExchangeName).text.toString())
        pick(home, app.config.Exchange.Huobi)
        // Its 24 h change: 0.4 / 12.5.
        assertEquals("3.20%", AppStart.row(tab(home).findViewById(R.id.recyclerView), "ATOM/USDT").findViewById<TextView>(R.id.tvSuggest).text.toString())
        // Opened again, the picker stays open for a second pick (it is not handed the first one).
        pick(home, app.config.Exchange.Okex)
        val wrapper = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().single()
        // The container's PairListFragment reports the last pick.
        assertEquals(app.config.Exchange.Okex, (wrapper.childFragmentManager.findFragmentById(R.id.container) as PairListFragment).exchange)
    }

    @Test
    fun thePairsAreSearchedAndSortedByNamePriceAndChange() {
        val home = exchangeTab()
        AppStart.print(home)
        assertEquals("USDT", tab(home).findViewById<TextView>(R.id.tvCoin).text.toString())
        // The order as the tab first shows it.
        expectPairs(home, "BTC", "ETH", "BNB", "ADA")
        // Each header tap re-sorts the rows; this one orders them by name, A to Z.
        tab(home).findViewById<View>(R.id.tvMarket).performClick()
        expectPairs(home, "ADA", "BNB", "BTC", "ETH")
        tab(home).findViewById<View>(R.id.tvSellPrice).performClick()
        expectPairs(home, "ADA", "BNB", "ETH", "BTC")
        tab(home).findViewById<View>(R.id.tvBuyPrice).performClick()
        expectPairs(home, "ADA", "BNB", "BTC", "ETH")
        // The search b keeps only the symbols that contain a B, in the current order: BNB and BTC,
        // while ETH and ADA drop out.
        tab(home).findViewById<EditText>(R.id.edtSearch).setText("b")
        expectPairs(home, "BNB", "BTC")
    }
}
