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

    /** The base symbols of the shown pair rows, top to bottom. */
    private fun pairs(home: HomeActivity): List<String> {
        val list = home.findViewById<RecyclerView>(R.id.recyclerView) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvPair).text.split("/").first() }
    }

    @Test
    fun thePickerSwitchesTheExchange() {
        val home = exchangeTab()
        assertEquals("Binance", home.findViewById<TextView>(R.id.tvExchangeName).text.toString())
        home.findViewById<View>(R.id.llTransfer).performClick()
        AppStart.runUntil("the picker") { home.supportFragmentManager.findFragmentByTag(SwapExchangeDialog::class.java.name) != null }
        val picker = home.supportFragmentManager.fragments.filterIsInstance<SwapExchangeDialog>().single().requireView()
        AppStart.row(picker.findViewById(R.id.recyclerView), "Kucoin").findViewById<View>(R.id.layoutExchange).performClick()
        AppStart.runUntil("Kucoin") { home.findViewById<TextView>(R.id.tvExchangeName).text.toString() == "Kucoin" }
        val wrapper = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().single()
        assertEquals(app.config.Exchange.Kucoin, (wrapper.childFragmentManager.findFragmentById(R.id.container) as PairListFragment).exchange)
    }

    @Test
    fun thePairsAreSearchedAndSortedByNamePriceAndChange() {
        val home = exchangeTab()
        AppStart.print(home)
        assertEquals("USDT", home.findViewById<TextView>(R.id.tvCoin).text.toString())
        assertEquals(listOf("BTC", "ETH", "BNB", "ADA"), pairs(home))
        home.findViewById<View>(R.id.tvMarket).performClick()
        assertEquals(listOf("ADA", "BNB", "BTC", "ETH"), pairs(home))
        home.findViewById<View>(R.id.tvSellPrice).performClick()
        assertEquals(listOf("ADA", "BNB", "ETH", "BTC"), pairs(home))
        home.findViewById<View>(R.id.tvBuyPrice).performClick()
        assertEquals(listOf("ADA", "BNB", "BTC", "ETH"), pairs(home))
        home.findViewById<EditText>(R.id.edtSearch).setText("b")
        assertEquals(listOf("BNB", "BTC"), pairs(home))
    }
}
