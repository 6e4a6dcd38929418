/*
 * Runs the same flow for BNB on the test server's Binance Chain: fund, check home, send with a
 * memo, then check the balances, the exact fee and the sequence. Amounts are in units of 10^-8
 * BNB, so 200_000_000 is the "2" that home shows.
 */
package chain.bnb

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

/** BNB on Binance Chain from the app's start, against the stand-in DEX API and explorer. */
@RunWith(RobolectricTestRunner::class)
class BnbJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theBalanceAndHistoryShowAndASendWithAMemoIsSignedAndApplied() {
        val chain = AppStart.server.binanceChain
        val sender = CosmosHub.address("bnb", ByteArray(20) { 7 })
        val to = CosmosHub.address("bnb", ByteArray(20) { 9 })
        val address = SendFlow.wallet(CoinType.BNB)
        chain.pay(sender, address, 200_000_000, 1_700_000_000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "BNB", "2")
        assertEquals(listOf(sender to address), SendFlow.history(home).map { it.from to it.to })

        SendFlow.send(SendFlow.open(home, "BNB"), to, "0.5", memo = "order 7")
        // The funding pay is the first entry of transfers, and the second is the app's.
        AppStart.runUntil("the transfer") { chain.transfers.size == 2 }
        val sent = chain.transfers.last()
        assertEquals(listOf(address, to, "order 7"), listOf(sent.from, sent.to, sent.memo))
        // 0.5 BNB is 50_000_000 units.
        assertEquals(50_000_000L, chain.accounts.getValue(to).balances["BNB"])
        // Charged the fee the send screen showed, 0.000075 BNB.
        assertEquals(200_000_000L - 50_000_000L - 7_500L, chain.accounts.getValue(address).balances["BNB"])
        // One signed transfer leaves the wallet's sequence at 1.
        assertEquals(1L, chain.accounts.getValue(address).sequence)
    }
}
