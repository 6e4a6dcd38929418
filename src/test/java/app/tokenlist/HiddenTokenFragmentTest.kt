/*
 * Drives the add/remove screen's third tab against a backend whose default tokens include an extra
 * ERC-20 token, and checks that the Wallet tab's list follows each switch. Every test is bracketed
 * by AppStart.prepare and a server stop. The token is registered before Home is reached. Each
 * switch returns the pager to its first tab before the Wallet tab is checked again.
 */
package app.tokenlist

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.order.lending.TabPagerAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.seedword.AddRemoveWalletActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hidden-token tab of the Wallet tab's add/remove screen hides a token and shows it again. */
@RunWith(RobolectricTestRunner::class)
class HiddenTokenFragmentTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun anErc20TokenIsHiddenFromTheWalletTabAndShownAgain() {
        // Token codes join the chain code and the contract address with "@".
        val usdt = "ETH@0xdac17f958d2ee523a2206206994597c13d831ec7"
        AppStart.server.backend.defaultTokens.add(JsonObject().apply {
            addProperty("code", usdt); addProperty("chainCode", "ETH")
            addProperty("symbol", "USDT"); addProperty("name", "Tether USD"); addProperty("decimals", 6)
        })
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // Maps the list's current items to their codes on each call, so every wait sees fresh
        // contents.
        fun shown() = tokens.getAllItem<Token>().map { it.code }
        AppStart.runUntil("USDT on the Wallet tab") { usdt in shown() }

        home.findViewById<View>(R.id.btnAddWallet).performClick()
        val screen = AppStart.follow(home, AddRemoveWalletActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.tabContainer)
        // Index 2 is the tab holding R.id.list; its view is taken once and reused by both
        // switches.
        val page = (pager.adapter as TabPagerAdapter).fragments[2].requireView()
        val list = page.findViewById<EmptyRecyclerView>(R.id.list)
        // Switches the USDT row, then leaves the tab, which saves the setting.
        fun switchUsdt() {
            pager.currentItem = 2
            page.findViewById<EditText>(R.id.edtSearch).setText("USDT")
            // Set inside the wait, once a child whose name text matches appears in the filtered
            // list.
            var row: View? = null
            AppStart.runUntil("the USDT row") {
                row = (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.tvTokenName)?.text?.toString() == "USDT - Tether USD" }
                row != null
            }
            row!!.performClick()
            pager.currentItem = 0
        }

        // The same click is used twice: the first switch hides USDT and the second shows it again.
        switchUsdt()
        AppStart.runUntil("USDT to leave the Wallet tab") { usdt !in shown() }
        // Only the switched token leaves; ETH is still listed.
        assertTrue("ETH" in shown())
        switchUsdt()
        AppStart.runUntil("USDT to come back") { usdt in shown() }
    }
}
