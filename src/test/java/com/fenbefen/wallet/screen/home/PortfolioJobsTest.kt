/*
 * Drives the portfolio screen in Robolectric against the server that AppStart prepares. The test
 * seeds exchange accounts on that server and one persisted Portfolio, reaches home and starts
 * PortfolioActivity. It then picks entries from the PortfolioDialog list that the next button
 * opens, and polls the pie chart until its slice labels match. A second portfolio is added through
 * AddPortfolioActivity, and the screen must switch to it. setUp clears every stored Portfolio
 * after AppStart.prepare, and tearDown stops the server.
 */
package com.fenbefen.wallet.screen.home

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.config.Exchange
import app.portfolio.PortfolioDialog
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.portfolio.AddPortfolioActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.github.mikephil.charting.charts.PieChart
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.model.Portfolio
import java.math.BigDecimal

/** The portfolio screen, opened as the exchange tab's portfolio button opens it. */
@RunWith(RobolectricTestRunner::class)
class PortfolioJobsTest {
    @Before
    fun setUp() {
        AppStart.prepare()
        // Deletes every Portfolio row so that the picker lists only what this test persists, which
        // keeps the name lookups in position() unambiguous.
        Realm.getDefaultInstance().executeTransaction { it.delete(Portfolio::class.java) }
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** Waits until the pie shows [labels], its slices' labels in order. */
    private fun pieShows(screen: PortfolioActivity, vararg labels: String) = AppStart.runUntil("the pie with ${labels.toList()}") {
        // The labels are compared as whole lists, so slice order matters as well as content. A
        // chart with no data yet yields null, and the wait goes on.
        screen.findViewById<PieChart>(R.id.pieChart).data?.dataSet?.entries?.map { it.label } == labels.toList()
    }

    private fun picker(screen: PortfolioActivity): ListView {
        // The picker is a dialog fragment, and its list exists only once that fragment's view has
        // been created, so it is polled for rather than read right after the click.
        screen.findViewById<View>(R.id.imgNext).performClick()
        var list: ListView? = null
        AppStart.runUntil("the portfolio picker") {
            list = screen.supportFragmentManager.fragments.filterIsInstance<PortfolioDialog>().firstOrNull()?.view?.findViewById(R.id.portfolioList)
            list != null
        }
        return list!!
    }

    /**
     * Scans the adapter for the first item whose Portfolio name matches, and throws if none does.
     * The add-portfolio row is found this way too, so it must be an item whose name is that
     * string.
     */
    private fun position(list: ListView, name: String) = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Portfolio).name == name }

    private fun pick(screen: PortfolioActivity, name: String) {
        val list = picker(screen)
        // A null view and id 0 are enough here, since performItemClick passes the position on to
        // the list's item click listener.
        list.performItemClick(null, position(list, name), 0)
    }

    @Test
    fun thePieShowsAPortfolioAndASecondAddedPortfolioIsSwitchedTo() {
        // Vinex holds 3 ETH and 0.1 BTC, and the Biki account's btc entry is the pair of 0.5 and
        // zero. Only Vinex is persisted as a portfolio here, and the Biki credentials are typed
        // into the add screen later.
        AppStart.server.vinex.addAccount("vinex-key", "vinex-secret").apply {
            balance("ETH").free = BigDecimal("3")
            balance("BTC").free = BigDecimal("0.1")
        }
        AppStart.server.biki.addAccount("biki-key", "biki-secret").balances["btc"] = BigDecimal("0.5") to BigDecimal.ZERO
        Portfolio("My Vinex", Exchange.Vinex.name, "vinex-key", "vinex-secret").persist()
        val home = AppStart.reachHome()
        PortfolioActivity.start(home)
        val screen = AppStart.follow(home, PortfolioActivity::class.java)

        pick(screen, "My Vinex")
        // ETH before BTC, in the order of the pie's entries.
        pieShows(screen, "ETH", "BTC")
        AppStart.print(screen)

        pick(screen, screen.getString(R.string.txt_add_portfolio))
        val add = AppStart.follow(screen, AddPortfolioActivity::class.java)
        add.findViewById<View>(R.id.llExchange).performClick()
        // The drop-down is reached by reflection: first the declared field dropDown on the
        // activity, then that object's listView field. Renaming either field breaks this test only
        // at run time.
        val dropDown = AddPortfolioActivity::class.java.getDeclaredField("dropDown").apply { isAccessible = true }.get(add)!!
        val rows = dropDown.javaClass.getDeclaredField("listView").apply { isAccessible = true }.get(dropDown) as ListView
        // The row index is Biki's position among the centralized exchanges in declaration order.
        // This assumes the drop-down lists exactly those exchanges, in that order.
        rows.performItemClick(null, Exchange.values().filter { it.isCentralized() }.indexOf(Exchange.Biki), 0)
        add.findViewById<EditText>(R.id.edtName).setText("My Biki")
        add.findViewById<EditText>(R.id.edtApiKey).setText("biki-key")
        add.findViewById<EditText>(R.id.edtSecretKey).setText("biki-secret")
        add.findViewById<View>(R.id.btnAdd).performClick()

        // No extra navigation is needed after the add. The same screen now shows only the Biki
        // slice, labelled BTC even though the server keyed the balance btc.
        pieShows(screen, "BTC")
        assertEquals("My Biki", screen.findViewById<TextView>(R.id.tvPortfolio).text)
        // Looking the record up by its credentials shows that the clicked drop-down row mapped to
        // Biki.
        assertEquals(Exchange.Biki, Portfolio.findByCredentials(Exchange.Biki, "biki-key", "biki-secret")!!.type)
        AppStart.print(screen)

        // Deleting another portfolio in the picker leaves the shown one highlighted.
        val list = picker(screen)
        // Builds a fresh row view on each call, so the colour reflects the adapter's state at that
        // moment and not a recycled view.
        fun nameColour(name: String) = list.adapter.getView(position(list, name), null, list).findViewById<TextView>(R.id.txtName).currentTextColor
        val highlighted = nameColour("My Biki")
        // Deletes My Vinex through its row's delete icon. The shown portfolio, My Biki, must keep
        // the same name colour afterwards.
        list.adapter.getView(position(list, "My Vinex"), null, list).findViewById<View>(R.id.imgDelete).performClick()
        assertEquals(highlighted, nameColour("My Biki"))
    }
}
