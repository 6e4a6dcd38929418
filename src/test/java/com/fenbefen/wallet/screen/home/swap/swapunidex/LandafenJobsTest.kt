/*
 * Tests Landafen swaps on MCASH from the exchange tab. setUp funds the MCASH wallet with 10 MCASH
 * and gives the Landafen server three tokens. It also adds two markets against MCASH, one of type
 * SWAP and one of type CONTRACT, both paying into the same deposit address. quote() makes Landafen
 * the saved exchange, opens a market row and types an amount. A SWAP market is then paid through
 * SendTokenActivity, while a CONTRACT market goes through a SignConfirmDialog and the PIN.
 * Balances are in 8-decimal base units, so 10_00000000 is 10 MCASH.
 */
package com.fenbefen.wallet.screen.home.swap.swapunidex

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.approve.SignConfirmDialog
import app.config.CoinType
import app.exchange.SwapWrapperFragment
import app.settings.AppPreferences
import app.swap.pairs.ExchangePairFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Landafen

/** Landafen's markets from the exchange tab (the saved exchange), quoted and paid, against the Landafen and MCASH stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LandafenJobsTest {
    /**
     * This is a getter because property initializers run when JUnit builds the instance, before
     * setUp's prepare().
     */
    private val node get() = AppStart.server.mcash
    private lateinit var address: String
    private lateinit var deposit: String

    @Before
    fun setUp() {
        AppStart.prepare()
        address = SendFlow.wallet(CoinType.MCASH)
        node.account(address).balance = 10_00000000
        // Turns 21 bytes of hex (a fixed first byte plus twenty repeats) into the node's base58
        // address form.
        deposit = node.base58("32" + "5a".repeat(20))
        val mcash = Landafen.Token("MCASH", "MCASH", "MCASH", 8)
        AppStart.server.landafen.apply {
            tokens += listOf(mcash, Landafen.Token("MCASH@MUsdm", "USDM", "USD Mcash", 6), Landafen.Token("MCASH@MGld", "GLD", "Gold Mcash", 6))
            // tokens[1] is USDM and tokens[2] is GLD, and each price is quote units per MCASH.
            markets += Landafen.Market(mcash, tokens[1], BigDecimal("1.25"), "SWAP", deposit)
            markets += Landafen.Market(mcash, tokens[2], BigDecimal("0.512347"), "CONTRACT", deposit)
        }
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** The saved exchange is Landafen: the exchange tab lists its markets under MCASH; [pair] opens its swap screen with [amount] MCASH quoted. */
    private fun quote(pair: String, amount: String): SwapLandafenActivity {
        val home = AppStart.reachHome()
        // The exchange is saved before the tab is selected, so the tab builds Landafen's market
        // list.
        AppPreferences.putString("EXCHANGE_SELECTED", "Landafen")
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_EXCHANGE
        var pairs: ExchangePairFragment? = null
        AppStart.runUntil("the market list") {
            pairs = home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().firstOrNull()
                ?.childFragmentManager?.findFragmentById(R.id.container) as? ExchangePairFragment
            // The list counts as ready only once the pair fragment has a view and the coin header
            // reads MCASH.
            pairs?.view != null && home.findViewById<TextView>(R.id.tvCoin).text.toString() == "MCASH"
        }
        AppStart.row(pairs!!.requireView().findViewById<RecyclerView>(R.id.rv_markets), pair).performClick()
        val swap = AppStart.follow(home, SwapLandafenActivity::class.java)
        val from = swap.findViewById<EditText>(R.id.etFrom)
        from.requestFocus()
        from.setText(amount)
        // Both "" and "0" mean no quote has come back yet.
        AppStart.runUntil("the quote") { swap.findViewById<TextView>(R.id.tvPriceReceived).text.toString() !in listOf("", "0") }
        return swap
    }

    @Test
    fun aMarketIsQuotedAndItsDepositPaid() {
        val swap = quote("USDM/MCASH", "2")
        // 2 MCASH at 1.25 USDM each (shown without the token's trailing zeros, as the Swap button compares it); the fee is 0.3% of it.
        assertEquals("2.5", swap.findViewById<EditText>(R.id.edtTo).text.toString())
        // The server records the order while the quote is made, before Swap is pressed.
        val order = AppStart.server.landafen.orders.single()
        // In base units, 2 MCASH is 200000000 at 8 decimals and 2.5 USDM is 2500000 at 6 decimals;
        // 2500000 × 0.003 gives the fee of 7500.
        assertEquals(listOf(address, address, "200000000", "2500000", "7500"),
            listOf(order.address, order.receiveAddress, order.baseAmount, order.quoteAmount, order.fee))

        swap.findViewById<View>(R.id.btnSwap).performClick()
        val send = AppStart.follow(swap, SendTokenActivity::class.java)
        // The send screen must be filled with the market's deposit before SendFlow sends to it.
        AppStart.runUntil("the deposit filled in") { send.findViewById<EditText>(R.id.edtAddress).text.toString() == deposit }
        SendFlow.send(send, deposit, "2")
        AppStart.runUntil("the deposit paid") { node.account(deposit).balance == 2_00000000L }
        // 10 − 2 leaves 8 MCASH, so nothing beyond the amount left the wallet.
        assertEquals(8_00000000L, node.account(address).balance)
    }

    @Test
    fun aContractMarketIsSignedAndBroadcast() {
        val swap = quote("GLD/MCASH", "3")
        // For a CONTRACT market, Swap opens a signing dialog instead of the send screen.
        swap.findViewById<View>(R.id.btnSwap).performClick()
        val confirm = { swap.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { confirm()?.view != null }
        confirm()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        AppStart.runUntil("the transfer broadcast") { node.broadcasts.isNotEmpty() }
        // The deposit gets 3 MCASH and the wallet keeps 10 − 3 = 7.
        assertEquals(3_00000000L, node.account(deposit).balance)
        assertEquals(7_00000000L, node.account(address).balance)
    }
}
