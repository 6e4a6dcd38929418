/*
 * Checks Home's Market tab against the coin data that AppStart.server serves. marketTab opens
 * Home, picks the Market tab and waits for coins to load. The tests then read the order of symbols
 * in the list after header clicks and search through the CoinSearchDialog opened from the tab.
 * They also follow a row tap into CoinInfoActivity, waiting for its view model to hold the coin
 * before reading the title.
 */
package app.coingecko.market

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.coininfo.coingecko.CoinInfoActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.screen.welcome.AppStart.row
import com.fenbefen.wallet.screen.welcome.AppStart.texts
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import midas.service.coingecko.Coin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home's Market tab from the app's start, against the stand-in CoinGecko. */
@RunWith(RobolectricTestRunner::class)
class MarketTabTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    private fun marketTab(): HomeActivity {
        val home = AppStart.reachHome()
        // Setting selectedItemId behaves the same as tapping the tab, so the tab's own switching
        // code runs.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_MARKET
        // The list view may not exist yet right after the switch, hence the safe calls; the wait
        // ends once at least one coin is loaded.
        AppStart.runUntil("the coins") { home.findViewById<EmptyRecyclerView>(R.id.rvCoins)?.getAllItem<Coin>()?.isNotEmpty() == true }
        return home
    }

    /**
     * Symbols in the order the adapter holds them, which is the order currently shown.
     */
    private fun symbols(home: HomeActivity) = home.findViewById<EmptyRecyclerView>(R.id.rvCoins).getAllItem<Coin>().map { it.symbol }

    /** Opens the search from the tab's search button and types [query]; answers the result list. */
    private fun search(home: HomeActivity, query: String): EmptyRecyclerView {
        home.findViewById<View>(R.id.imgInfo).performClick()
        val tab = home.supportFragmentManager.fragments.filterIsInstance<CoinListFragment>().single()
        // The dialog loads its coin list by itself, so the query is typed only once it holds coins
        // to search.
        AppStart.runUntil("the coin list to search") {
            tab.childFragmentManager.fragments.filterIsInstance<CoinSearchDialog>().singleOrNull()?.coins?.isNotEmpty() == true
        }
        val dialog = tab.childFragmentManager.fragments.filterIsInstance<CoinSearchDialog>().single().requireView()
        dialog.findViewById<EditText>(R.id.edtName).apply { requestFocus(); setText(query) }
        return dialog.findViewById(R.id.coinList)
    }

    /** A tap on [row] opens the coin info screen, which shows [title] once it has the coin. */
    private fun assertOpens(home: HomeActivity, row: View, title: String) {
        row.performClick()
        val info = AppStart.follow(home, CoinInfoActivity::class.java)
        AppStart.runUntil("the coin") { info.viewModel.coin != null }
        assertEquals(title, info.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun theMarketTabListsTheCoinsAndSortsThemByEachColumn() {
        val home = marketTab()
        val list = home.findViewById<EmptyRecyclerView>(R.id.rvCoins)
        // A row reads rank, symbol, price, 24-hour change and market cap, formatted as shown.
        assertEquals(listOf("1", "btc", "$65,000", "1.56 %", "$1,274,000,000,000"), texts(row(list, "btc")))
        AppStart.print(home)
        // Largest market cap first; a header sorts by its column, largest first, then smallest first.
        assertEquals(listOf("btc", "eth", "usdt", "bnb", "doge"), symbols(home))
        val price = home.findViewById<TextView>(R.id.tvHeaderPrice)
        price.performClick()
        // On the first click, price sorts largest first, which moves bnb ahead of usdt.
        assertEquals(listOf("btc", "eth", "bnb", "usdt", "doge"), symbols(home))
        price.performClick()
        // A second click on the same header reverses the order to smallest first, and the header
        // label gains the up-triangle marker.
        assertEquals(listOf("doge", "usdt", "bnb", "eth", "btc"), symbols(home))
        assertEquals("Price \u25b2", price.text.toString())
        home.findViewById<View>(R.id.tvHeaderChange24h).performClick()
        // A first click on the 24-hour change header sorts largest change first: bnb leads and
        // doge comes last.
        assertEquals(listOf("bnb", "btc", "usdt", "eth", "doge"), symbols(home))
        home.findViewById<View>(R.id.tvHeaderMarketCap).performClick()
        // A first click on the market cap header sorts largest first, which restores the starting
        // order.
        assertEquals(listOf("btc", "eth", "usdt", "bnb", "doge"), symbols(home))

        assertOpens(home, row(list, "doge"), "Dogecoin (doge)")
    }

    @Test
    fun aSearchFindsACoinByNameAndOpensIt() {
        val home = marketTab()
        val results = search(home, "Ether")
        // Names that start with the query come before the names that hold it.
        assertEquals(listOf("Ethereum", "Tether"), results.getAllItem<Coin>().map { it.name })
        // Search rows are labelled with the symbol in capitals, a dash, and the name.
        assertOpens(home, row(results, "ETH - Ethereum"), "Ethereum (eth)")
    }

    @Test
    fun aSearchWithNoMatchShowsTheEmptyState() {
        val results = search(marketTab(), "zzz")
        // The empty view shows only after the filter has run, so the test waits for it instead of
        // checking at once.
        AppStart.runUntil("the empty state") { results.emptyView?.isShown == true }
        assertTrue(results.getAllItem<Coin>().isEmpty())
        assertEquals("No coin found", results.emptyView!!.findViewById<TextView>(R.id.emptyTitle).text.toString())
    }
}
