/*
 * Drives ZIL end to end. A seeded payment of 10^13 Qa must show on Home as the balance "10" and as
 * the only history entry. A 2.5 ZIL send must then reach the node as the wallet's transfer.
 * Amounts are in Qa, 10^12 per ZIL.
 */
package midas.chain.zil

import app.config.CoinType
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ZilliqaNode
import java.math.BigInteger

/** ZIL from the app's start, against the stand-in Zilliqa node and ViewBlock. */
@RunWith(RobolectricTestRunner::class)
class ZilJobsTest {
    private val other = ZilliqaNode.address(ByteArray(20) { 9 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun zilShowsItsBalanceAndHistoryAndASendIsCreatedByTheWalletsKey() {
        val node = AppStart.server.zilliqa
        val address = SendFlow.wallet(CoinType.ZIL)
        node.pay(other, address, BigInteger("10000000000000"), 1_700_000_000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "ZIL", "10")
        assertEquals(listOf(other, address), SendFlow.history(home).single().let { listOf(it.from, it.to) })

        SendFlow.send(SendFlow.open(home, "ZIL"), other, "2.5")
        AppStart.runUntil("the transfer") { node.transfers.size == 2 }
        val sent = node.transfers.last()
        // "2.5" typed in the send screen becomes 2_500_000_000_000 Qa.
        assertEquals(listOf(address, other, BigInteger("2500000000000")), listOf(sent.from, sent.to, sent.qa))
        // The wallet keeps the seeded amount less the sent Qa and the fee the node recorded for
        // the transfer.
        assertEquals(BigInteger("10000000000000") - sent.qa - sent.fee, node.balance(address))
    }
}
