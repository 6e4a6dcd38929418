/*
 * Follows NANO from a pending incoming send, through a received balance, to an outgoing send on
 * the test server's Nano node. Home must count the pending amount, and showing it must make the
 * app publish a receive block that opens the account. The later send must leave a pending block
 * for the receiver and lower the wallet's balance.
 */
package chain.nano

import app.config.CoinType
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.NanoNode

/** NANO from the app's start, against the stand-in Nano node. */
@RunWith(RobolectricTestRunner::class)
class NanoJobsTest {
    /**
     * One NANO in raw units, 10^30. Every amount on the node is raw.
     */
    private val nano = BigInteger.TEN.pow(30)

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aPendingSendCountsInTheBalanceIsReceivedAndASendIsSignedAndApplied() {
        val node = AppStart.server.nano
        val sender = NanoNode.address(ByteArray(32) { 7 })
        val to = NanoNode.address(ByteArray(32) { 9 })
        val address = SendFlow.wallet(CoinType.NANO)
        // This is only a pending send to the wallet, whose account has no blocks yet.
        node.send(sender, address, nano * BigInteger.valueOf(3), 1_700_000_000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "NANO", "3")
        // Home's balance sets off the receive of what is pending: a receive block opens the account.
        AppStart.runUntil("the receive") { node.balance(address) == nano * BigInteger.valueOf(3) }
        // The wallet's frontier, its latest block, must be the receive of the sender's funds.
        assertEquals("receive" to sender, node.blocks.getValue(node.frontiers.getValue(address)).let { it.type to it.other })
        assertEquals(listOf(sender to address), SendFlow.history(home).map { it.from to it.to })

        SendFlow.send(SendFlow.open(home, "NANO"), to, "1")
        // to never receives anything, so the app's send stays pending for it.
        AppStart.runUntil("the send") { node.pending[to].orEmpty().isNotEmpty() }
        assertEquals(nano, node.blocks.getValue(node.pending.getValue(to).single()).amount)
        // 3 NANO received minus 1 NANO sent leaves 2.
        assertEquals(nano * BigInteger.TWO, node.balance(address))
    }
}
