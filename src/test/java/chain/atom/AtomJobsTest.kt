/*
 * Covers ATOM end to end against the test server's Cosmos hub. The seed's address is funded, home
 * must show its balance and history, and a send with a memo must be signed, applied and raise the
 * account's sequence. Hub amounts are in uatom, a millionth of an ATOM.
 */
package chain.atom

import app.config.CoinType
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CosmosHub

/** ATOM from the app's start, against the stand-in Cosmos Hub REST server and Cosmostation. */
@RunWith(RobolectricTestRunner::class)
class AtomJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theBalanceAndHistoryShowAndASendWithAMemoIsSignedAndApplied() {
        val hub = AppStart.server.cosmos
        val sender = CosmosHub.address("cosmos", ByteArray(20) { 7 })
        val to = CosmosHub.address("cosmos", ByteArray(20) { 9 })
        val address = SendFlow.wallet(CoinType.ATOM)
        // 3_000_000 uatom is the "3" that home must show.
        hub.pay(sender, address, 3_000_000, 1_700_000_000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "ATOM", "3")
        assertEquals(listOf(sender to address), SendFlow.history(home).map { it.from to it.to })

        SendFlow.send(SendFlow.open(home, "ATOM"), to, "1.25", memo = "deposit 42")
        // The funding pay is the first entry of sends, so a count of 2 means the app's send
        // arrived.
        AppStart.runUntil("the send") { hub.sends.size == 2 }
        val sent = hub.sends.last()
        assertEquals(listOf(address, to, "deposit 42"), listOf(sent.from, sent.to, sent.memo))
        assertEquals(1_250_000L, hub.accounts.getValue(to).uatom)
        // 1.25 ATOM is 1_250_000 uatom, and the wallet also pays the fee the hub recorded for the
        // send.
        assertEquals(3_000_000L - 1_250_000L - sent.fee, hub.accounts.getValue(address).uatom)
        // One signed send leaves the wallet's sequence at 1.
        assertEquals(1L, hub.accounts.getValue(address).sequence)
    }
}
