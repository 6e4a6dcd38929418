/*
 * Runs the Jalveno exchange under Robolectric. The server's jalveno currencies are seeded with BTC
 * at 40000 and ETH at 2000, and an ETH wallet is made through SendFlow.wallet; its address is the
 * expected payout. open starts JalvenoActivity from Home and waits for the Exchange tab to show
 * BTC to ETH and its minimum. The main test goes from estimate through create and confirm to the
 * detail screen and the history tab, and checks the exchange the server recorded. The other test
 * checks that an amount under the minimum sets an error and starts nothing.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.config.CoinType
import app.jalveno.JalvenoExchangeFragment
import app.jalveno.JalvenoHistoryFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Jalveno

/** The Jalveno exchange, opened as the exchange tab opens it, against the Jalveno stand-in. */
@RunWith(RobolectricTestRunner::class)
class JalvenoJobsTest {
    /**
     * Filled in setUp from the wallet SendFlow creates; the create screen should prefill it as the
     * payout address.
     */
    private lateinit var address: String

    @Before
    fun setUp() {
        AppStart.prepare()
        // At these prices 1 BTC is worth 40000 / 2000 = 20 ETH, the rate used in the estimate.
        AppStart.server.jalveno.currencies += listOf(
            Jalveno.Currency("btc", "Bitcoin", BigDecimal("40000")), Jalveno.Currency("eth", "Ethereum", BigDecimal("2000")))
        address = SendFlow.wallet(CoinType.ETH)
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** JalvenoActivity with BTC to ETH picked and its minimum shown; the Exchange tab's view. */
    private fun open(): Pair<JalvenoActivity, View> {
        val home = AppStart.reachHome()
        JalvenoActivity.start(home)
        val jalveno = AppStart.follow(home, JalvenoActivity::class.java)
        // The tab is looked up again on every call because its fragment may not exist yet, and the
        // result is null until it does.
        val exchange = { tab<JalvenoExchangeFragment>(jalveno)?.view }
        AppStart.runUntil("the minimum") { exchange()?.findViewById<TextView>(R.id.tvMinimum)?.text?.isNotEmpty() == true }
        assertEquals(listOf("BTC", "ETH", "Minimum 0.0005 BTC"),
            listOf(R.id.tvFromCurrency, R.id.tvToCurrency, R.id.tvMinimum).map { exchange()!!.findViewById<TextView>(it).text.toString() })
        return jalveno to exchange()!!
    }

    /**
     * Looks among the fragments held by the fragment in jalvenoWrapper and returns the first of
     * type T, or null.
     */
    private inline fun <reified T : Fragment> tab(jalveno: JalvenoActivity): T? =
        jalveno.supportFragmentManager.findFragmentById(R.id.jalvenoWrapper)?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull()

    @Test
    fun anExchangeIsEstimatedConfirmedShownWaitingAndListed() {
        val (jalveno, exchange) = open()
        exchange.findViewById<EditText>(R.id.edtFrom).setText("0.1")
        // 0.1 BTC at 20 ETH, less the 0.5% fee (0.01) and the 1 USD network fee (0.0005 ETH).
        AppStart.runUntil("the estimate") { exchange.findViewById<TextView>(R.id.tvEstimate).text.toString() == "1.9895" }
        exchange.findViewById<View>(R.id.btnExchange).performClick()

        val create = AppStart.follow(jalveno, JalvenoCreateTransactionActivity::class.java)
        // The payout address is prefilled with the wallet's ETH address.
        AppStart.runUntil("the payout address") { create.findViewById<EditText>(R.id.edtAddress)?.text?.toString() == address }
        create.findViewById<View>(R.id.btnContinue).performClick()
        AppStart.runUntil("the confirmation") { create.findViewById<TextView>(R.id.toAmountText)?.text?.toString() == "1.9895" }
        assertEquals(address, create.findViewById<TextView>(R.id.payoutAddressText).text.toString())
        create.findViewById<View>(R.id.confirmButton).performClick()
        // The confirm step is the only child of the navigation host's primary fragment.
        val confirm = create.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.single()
        // The success alert is found inside that step's own child fragment manager.
        val done = { confirm.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().firstOrNull() }
        AppStart.runUntil("the exchange created") { done()?.view != null }
        val created = AppStart.server.jalveno.exchanges.single()
        // toPlainString gives 0.1 in plain notation so it can be compared as text.
        assertEquals(listOf("btc", "eth", "0.1", address), listOf(created.from, created.to, created.amountFrom.toPlainString(), created.payoutAddress))
        // Dismissing the success alert leads on to JalvenoTransactionDetailActivity.
        done()!!.dismiss()

        val detail = AppStart.follow(create, JalvenoTransactionDetailActivity::class.java)
        // The deposit address shown is the payinAddress the server recorded.
        AppStart.runUntil("the deposit address") { detail.findViewById<TextView>(R.id.addressText)?.text?.toString() == created.payinAddress }
        assertEquals("Transaction ID: ${created.id}", detail.findViewById<TextView>(R.id.tvTransactionId).text.toString())
        assertEquals("Send 0.1 BTC to the address below to receive ETH", detail.findViewById<TextView>(R.id.instructionText).text.toString())

        AppStart.returnTo(jalveno)
        // Page 1 is the history tab.
        jalveno.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val history = tab<JalvenoHistoryFragment>(jalveno)!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the exchange listed") { history.adapter?.itemCount == 1 }
        // The page behind the waiting screen gets no layout pass here: it is laid out as the screen shows it.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        history.layout(0, 0, 1080, 1600)
        // The row can be found only after the forced layout, because children exist only once the
        // list is laid out.
        val row = AppStart.row(history, "0.1 BTC")
        assertEquals("1.9895 ETH", row.findViewById<TextView>(R.id.amountText).text.toString())
    }

    @Test
    fun anAmountUnderTheMinimumIsRefused() {
        val (jalveno, exchange) = open()
        val amount = exchange.findViewById<EditText>(R.id.edtFrom)
        amount.setText("0.0001")
        exchange.findViewById<View>(R.id.btnExchange).performClick()
        // 0.0001 is below the 0.0005 BTC minimum, so the click sets the error on the field.
        assertEquals("Minimum 0.0005 BTC", amount.error.toString())
        assertTrue(AppStart.server.jalveno.exchanges.isEmpty())
        // No exchange is recorded and no screen is started.
        assertTrue(org.robolectric.Shadows.shadowOf(jalveno).peekNextStartedActivity() == null)
    }
}
