/*
 * Opens the swap screen against the server's swap service, which lists ETH priced at 2000 and USDT
 * priced at 1. An ETH wallet imported from a fixed seed supplies the destination and refund
 * address. The first test follows a quote into an order, the send screen prefilled with the
 * deposit, and the history tab. The second test shows that an amount below the range is refused
 * before any order reaches the server.
 */
package com.fenbefen.wallet.screen.exchange.swft

import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.config.CoinType
import app.cyrivo.SwftHistoryFragment
import app.settings.DeviceInfo
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Swft

/** The SWFT swap screens, opened as the exchange tab opens them, against the stand-in SWFT service. */
@RunWith(RobolectricTestRunner::class)
class SwftJobsTest {
    /**
     * A twelve-word seed, imported in setUp; the wallet it gives is expected to have the address
     * below.
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * The seed's ETH address, which the order must carry as both destination and refund.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"

    @Before
    fun setUp() {
        AppStart.prepare()
        // These prices set the quote: 0.5 ETH at 2000 gives 1000 USDT at 1.
        AppStart.server.swft.coins += listOf(
            Swft.Coin("ETH", "ETH", "Ethereum", BigDecimal("2000")),
            Swft.Coin("USDT", "ETH", "Tether USD", BigDecimal("1"), "0xdac17f958d2ee523a2206206994597c13d831ec7")
        )
        // The imported ETH wallet is persisted so the swap screen has an address to fill in.
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
    }

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aPairIsQuotedAnOrderCreatedPaidAndListedInHistory() {
        val home = AppStart.reachHome()
        SwftActivity.start(home)
        val swft = AppStart.follow(home, SwftActivity::class.java)
        val rate = swft.findViewById<TextView>(R.id.tv_rate)
        // The rate text stays empty until the quote comes back, so no input is typed before then.
        AppStart.runUntil("the pair's rate") { rate.text.isNotEmpty() }
        AppStart.print(swft)
        // The allowed range is shown exactly as this text; the second test types an amount below
        // its lower end.
        assertEquals("0.005 - 50", swft.findViewById<TextView>(R.id.tv_total_range).text.toString())

        swft.findViewById<EditText>(R.id.edtFrom).setText("0.5")
        // The target amount follows the typed one: 0.5 × 2000 / 1 = 1000.
        assertEquals("1000", swft.findViewById<TextView>(R.id.edt_to).text.toString())
        // The action creates the order on the server and hands over to the send screen.
        swft.findViewById<TextView>(R.id.action).performClick()
        val send = AppStart.follow(swft, SendTokenActivity::class.java)
        val order = AppStart.server.swft.orders.single()
        // The order carries the pair, the quoted target amount and this device's id.
        assertEquals(listOf("ETH", "USDT", "1000", DeviceInfo.getDeviceId()), listOf(order.from, order.to, order.toAmount, order.device))
        assertEquals(listOf(address, address), listOf(order.destination, order.refund))
        // The send screen's address is filled asynchronously with the order's platform deposit
        // address.
        AppStart.runUntil("the deposit filled in") { send.findViewById<EditText>(R.id.edtAddress).text.toString() == order.platformAddress }
        // The amount to send is the 0.5 ETH typed on the swap screen.
        assertEquals("0.5", send.findViewById<EditText>(R.id.edtAmount).text.toString())

        // A second start opens a new swap screen; page 1 of its pager is the history fragment.
        SwftActivity.start(home)
        val again = AppStart.follow(home, SwftActivity::class.java)
        again.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val history = again.supportFragmentManager.fragments.filterIsInstance<SwftHistoryFragment>().single().requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // The history row is found by its source amount text, and its target amount must read 1000
        // USDT.
        val row = AppStart.row(history, "0.5 ETH")
        assertEquals("1000 USDT", row.findViewById<TextView>(R.id.tvToAmount).text.toString())
    }

    @Test
    fun anAmountUnderTheMinimumIsRefused() {
        val home = AppStart.reachHome()
        SwftActivity.start(home)
        val swft = AppStart.follow(home, SwftActivity::class.java)
        AppStart.runUntil("the pair's rate") { swft.findViewById<TextView>(R.id.tv_rate).text.isNotEmpty() }
        // 0.001 is under the 0.005 lower end of the range shown in the first test.
        swft.findViewById<EditText>(R.id.edtFrom).setText("0.001")
        swft.findViewById<TextView>(R.id.action).performClick()
        // The refusal is an error set on the input field itself, and no order is created.
        assertEquals(swft.getString(R.string.msg_invalid_amount), swft.findViewById<EditText>(R.id.edtFrom).error.toString())
        assertTrue(AppStart.server.swft.orders.isEmpty())
    }
}
