/*
 * Runs NEO jobs against the test server's NeoScan and node. One test checks a funded wallet's
 * balance, history and a send, and the other a GAS claim started from the token detail menu. Both
 * fund the seed's address with 10 NEO from sender, so that funding is the first entry of txs, and
 * both read their results from txs and balance.
 */
package chain.neo

import android.widget.ListView
import app.approve.AlertDialogFragment
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.NeoScan

/** NEO from the app's start, against the stand-in NeoScan and NEO node. */
@RunWith(RobolectricTestRunner::class)
class NeoJobsTest {
    private val sender = NeoScan.address(ByteArray(33) { 7 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theBalanceAndHistoryShowAndASendIsSignedAndApplied() {
        val neo = AppStart.server.neo
        val to = NeoScan.address(ByteArray(33) { 9 })
        val address = SendFlow.wallet(CoinType.NEO)
        neo.pay(sender, address, NeoScan.NEO, BigDecimal(10), 1_700_000_000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "NEO", "10")
        assertEquals(listOf(sender to address), SendFlow.history(home).map { it.from to it.to })

        SendFlow.send(SendFlow.open(home, "NEO"), to, "3")
        // The second tx is the app's send of 3 NEO.
        AppStart.runUntil("the send") { neo.txs.size == 2 }
        // Balances are compared as plain strings without trailing zeros, so any scale of 3 matches
        // "3". 10 − 3 leaves 7.
        assertEquals(listOf("3", "7"), listOf(to, address).map { neo.balance(it, NeoScan.NEO).stripTrailingZeros().toPlainString() })
    }

    @Test
    fun gasIsClaimedFromTheTokenDetailsAfterTheNeoMovesToItself() {
        val neo = AppStart.server.neo
        val address = SendFlow.wallet(CoinType.NEO)
        neo.pay(sender, address, NeoScan.NEO, BigDecimal(10), 1_700_000_000)
        // 0.5 GAS waits to be claimed for the wallet, and the menu must offer exactly this amount.
        neo.unclaimed[address] = BigDecimal("0.5")
        val home = AppStart.reachHome()
        TokenDetailActivity.start(home, Token.findByCode("NEO")!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        // The menu text to look for, formatted with the same amount the server holds.
        val claim = detail.getString(R.string.txt_claim_suggest, "0.5")
        detail.findViewById<android.view.View>(R.id.rlMenu).performClick()
        val menu = shadowOf(detail.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        // The entry appears once the claimable amount loads, so it is found by its text and not by
        // a fixed position.
        AppStart.runUntil("the claimable GAS") { (0 until menu.adapter.count).any { menu.adapter.getItem(it).toString() == claim } }
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == claim }
        menu.performItemClick(null, position, position.toLong())
        // The node takes the NEO sent to itself, then (once it is in a block) the claim.
        val success = { detail.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull() }
        AppStart.runUntil("the claim") { success()?.view != null }
        // Every tx after the funding one, the send to itself and the claim, goes to the wallet's
        // own address.
        assertEquals(listOf(address), neo.txs.drop(1).map { it.to }.distinct())
        assertEquals(BigDecimal("0.5"), neo.balance(address, NeoScan.GAS))
        // Moving the NEO to itself leaves the wallet's 10 NEO in place.
        assertEquals("10", neo.balance(address, NeoScan.NEO).stripTrailingZeros().toPlainString())
    }
}
