/*
 * Walks the coin info screen in Robolectric, with CoinGecko answered by AppStart.server. One test
 * imports an ETH wallet and opens its token detail from the home list. It then follows the
 * btnQRScan button to CoinInfoActivity and reads price, stats and chart from the
 * CoinChartFragment. Another starts the screen for bitcoin directly and pages the ViewPager to the
 * exchanges and info fragments. The last starts it with a coin whose id is empty and expects a
 * warning dialog. Fragments fill asynchronously, so every read is preceded by an AppStart.runUntil
 * poll on the fragment's view or list.
 */
package com.fenbefen.wallet.screen.home.coininfo.coingecko

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.coingecko.market.CoinInfoFragment
import app.coingecko.market.ExchangeFragment
import app.coingecko.market.HrefCoingecko
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import com.github.mikephil.charting.charts.LineChart
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import midas.service.coingecko.Coin
import midas.service.coingecko.Ticker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The coin info screen from the app's start, against the stand-in CoinGecko. */
@RunWith(RobolectricTestRunner::class)
class CoinInfoActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * single() throws unless exactly one CoinChartFragment is attached, and requireView throws
     * when its view is gone. The chart is looked up on every call instead of being held, so
     * callers read the one currently attached.
     */
    private fun chart(info: CoinInfoActivity) = info.supportFragmentManager.fragments.filterIsInstance<CoinChartFragment>().single()
        .requireView().findViewById<LineChart>(R.id.chart)

    /** The first, lowest and last price of the chart once it shows [count] points. */
    private fun points(info: CoinInfoActivity, count: Int): List<Float> {
        // Waits for the exact count in the first data set rather than for any data, so that after
        // a tab switch the previous range's points are not read.
        AppStart.runUntil("$count chart points") { chart(info).data?.getDataSetByIndex(0)?.entryCount == count }
        val prices = chart(info).data.getDataSetByIndex(0).entries.map { it.y }
        // The wait has ensured count entries, so minOrNull is non-null. For a count of 289, this
        // returns the first, the lowest and the last of those 289 prices.
        return listOf(prices.first(), prices.minOrNull()!!, prices.last())
    }

    @Test
    fun coinInfoShowsThePriceTheStatsAndAChartForTwoRanges() {
        // Twelve words, eleven repeated and one different, give the ETH wallet whose token row the
        // home list must show.
        CoinType.ETH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // The token list fills asynchronously, so the ETH row is awaited before it is taken.
        AppStart.runUntil("the ETH token") { tokens.getAllItem<Token>().any { it.code == "ETH" } }
        TokenDetailActivity.start(home, tokens.getAllItem<Token>().first { it.code == "ETH" })
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        detail.findViewById<View>(R.id.btnQRScan).performClick()
        val info = AppStart.follow(detail, CoinInfoActivity::class.java)
        // A non-empty stats list is taken as the sign that the coin data has arrived. Price and
        // percent are read only after it.
        AppStart.runUntil("the coin's stats") {
            info.supportFragmentManager.fragments.filterIsInstance<CoinChartFragment>().singleOrNull()?.view
                ?.findViewById<EmptyRecyclerView>(R.id.coinPairRecyclerView)?.getAllItem<Pair<String?, String?>>()?.isNotEmpty() == true
        }
        AppStart.print(info)
        val page = info.supportFragmentManager.fragments.filterIsInstance<CoinChartFragment>().single().requireView()
        // Prices come out as whole dollars with grouping, and the change keeps its sign and two
        // decimals.
        assertEquals("$3,200", page.findViewById<TextView>(R.id.priceTextView).text.toString())
        assertEquals("-3.03%", page.findViewById<View>(R.id.percentHomeView).findViewById<TextView>(R.id.percentText).text.toString())
        val stats = page.findViewById<EmptyRecyclerView>(R.id.coinPairRecyclerView).getAllItem<Pair<String?, String?>>().toMap()
        assertEquals("$384,000,000,000", stats["Market cap"])
        assertEquals("$3,300", stats["24h high"])
        assertEquals("$3,150", stats["24h low"])
        assertEquals("120,000,000", stats["Available supply"])
        assertEquals("$4,000", stats["All-time high"])
        val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        // The expected date is 120 days back, formatted as MMM dd, yyyy in the default locale. 120
        // * 86,400,000 ms is 10,368,000,000, which is more than Int.MAX_VALUE, so the L suffix
        // keeps the product in Long.
        assertEquals(dateFormat.format(Date(System.currentTimeMillis() - 120 * 86_400_000L)), stats["All-time high date"])

        // One day: a point every five minutes from a day ago; one month: one an hour from 30 days ago.
        assertEquals(listOf(3300f, 3150f, 3200f), points(info, 24 * 12 + 1))
        // Tab index 2 is the one-month range. Its 30 * 24 + 1 = 721 hourly points start at 3000,
        // which is also their lowest value, and end at 3200.
        page.findViewById<MidasTabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        assertEquals(listOf(3000f, 3000f, 3200f), points(info, 30 * 24 + 1))
    }

    @Test
    fun theExchangesTabListsTheTickersAndTheInfoTabTheLinks() {
        val home = AppStart.reachHome()
        // Started directly with a Coin, so no wallet or token list is involved.
        CoinInfoActivity.start(home, Coin("bitcoin", "Bitcoin", "btc"))
        val info = AppStart.follow(home, CoinInfoActivity::class.java)
        // Paging waits until the view model holds the coin.
        AppStart.runUntil("the coin") { info.viewModel.coin != null }
        // Page 1 of the pager holds the ExchangeFragment, and page 2 below holds the
        // CoinInfoFragment.
        info.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        AppStart.runUntil("the tickers") {
            info.supportFragmentManager.fragments.filterIsInstance<ExchangeFragment>().singleOrNull()?.view
                ?.findViewById<EmptyRecyclerView>(R.id.tickerList)?.getAllItem<Ticker>()?.isNotEmpty() == true
        }
        val tickers = info.supportFragmentManager.fragments.filterIsInstance<ExchangeFragment>().single()
            .requireView().findViewById<EmptyRecyclerView>(R.id.tickerList)
        AppStart.print(info)
        // Largest volume first, priced and sized in dollars.
        assertEquals(listOf("Binance", "Coinbase Exchange", "Hotbit"), tickers.getAllItem<Ticker>().map { it.name })
        // The last ticker, Hotbit, carries the RED trust score.
        assertEquals(Ticker.TrustScore.RED, tickers.getAllItem<Ticker>().last().trustScore)
        // The row showing Coinbase Exchange reads, in order, exchange, base, target, dollar price
        // and dollar volume.
        assertEquals(listOf("Coinbase Exchange", "BTC", "USD", "$65,065", "$520,520,000"),
            AppStart.texts(AppStart.row(tickers, "Coinbase Exchange")))

        info.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        AppStart.runUntil("the links") { info.supportFragmentManager.fragments.any { it is CoinInfoFragment && it.view != null } }
        val links = info.supportFragmentManager.fragments.filterIsInstance<CoinInfoFragment>().single()
            .requireView().findViewById<EmptyRecyclerView>(R.id.rcvLinks).getAllItem<HrefCoingecko>()
        // The third entry is a date rather than a link, in MMM dd, yyyy form.
        assertEquals(listOf("http://www.bitcoin.org", "https://blockchair.com/bitcoin/", "Jan 03, 2009"), links.map { it.content })
    }

    @Test
    fun aCoinCoinGeckoDoesNotKnowIsToldAndTheScreenCloses() {
        val home = AppStart.reachHome()
        // The id is empty. The request path checked below is the one the screen actually asked
        // for.
        CoinInfoActivity.start(home, Coin("", "Unknown Token", "UNK"))
        val info = AppStart.follow(home, CoinInfoActivity::class.java)
        // The dialog is found by a tag equal to its KClass's toString, which is the tag the screen
        // must use when showing it.
        val tag = AlertDialogFragment::class.toString()
        AppStart.runUntil("the warning") { info.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val alert = info.supportFragmentManager.findFragmentByTag(tag) as AlertDialogFragment
        // Only the end of the message is checked, so the wording before the coin name can change.
        assertTrue(alert.requireView().findViewById<TextView>(R.id.tvMessage).text.endsWith("Unknown Token"))
        assertTrue(AppStart.server.calls.any { it.path == "/api/v3/coins/unknown" })
        // Cancelling the dialog, without pressing any of its buttons, must be enough to finish the
        // activity.
        alert.dialog!!.cancel()
        AppStart.runUntil("the screen to close") { info.isFinishing }
    }
}
