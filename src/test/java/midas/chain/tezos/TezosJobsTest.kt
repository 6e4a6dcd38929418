/*
 * Drives XTZ end to end against a Tezos node seeded with two payments, one to the wallet and one
 * elsewhere. Home must show the wallet's balance and only its own transfer, and a 1.5 XTZ send
 * started from the send flow must land on the node. AppStart.prepare runs before each test and the
 * server is stopped after it.
 */
package midas.chain.tezos

import app.config.CoinType
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TezosNode

/** XTZ from the app's start, against the stand-in Tezos node and Block Atlas. */
@RunWith(RobolectricTestRunner::class)
class TezosJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theBalanceAndHistoryShowAndTheFirstSendRevealsTheKeyAndIsApplied() {
        val node = AppStart.server.tezos
        val sender = TezosNode.address(ByteArray(32) { 7 })
        val to = TezosNode.address(ByteArray(32) { 9 })
        val address = SendFlow.wallet(CoinType.XTZ)
        node.pay(sender, address, 5_000_000, 1_700_000_000)
        node.pay(sender, to, 1_000_000, 1_700_000_000)
        val home = AppStart.reachHome()
        // 5_000_000 mutez, at 10^6 mutez per XTZ, shows as "5"; the payment from sender to to
        // stays out of the wallet's history.
        SendFlow.balanceShows(home, "XTZ", "5")
        assertEquals(listOf(sender to address), SendFlow.history(home).map { it.from to it.to })

        SendFlow.send(SendFlow.open(home, "XTZ"), to, "1.5")
        // Waits for a third operation on the node; the last one is then read as the wallet's send.
        AppStart.runUntil("the operation") { node.ops.size == 3 }
        val op = node.ops.last()
        assertEquals(listOf(address, to), listOf(op.from, op.to))
        // to already held 1_000_000 mutez and receives 1_500_000 from the send.
        assertEquals(2_500_000L, node.account(to).mutez)
        // The account's key is revealed with the transaction: two counters, the reveal's fee too.
        assertTrue(node.account(address).publicKey!!.startsWith("edpk"))
        assertEquals(1002L, node.account(address).counter)
        assertEquals(5_000_000L - 1_500_000L - op.fee - 1269L, node.account(address).mutez)
    }
}
