package lisk

import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.LiskNode

/** Lisk jobs from the app's start, against the stand-in Lisk node. */
@RunWith(RobolectricTestRunner::class)
class LiskJobsTest {
    private val other = LiskNode.address(ByteArray(32) { 9 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun lskShowsItsBalanceAndHistoryAndASendIsSignedByTheWalletAndApplied() {
        val node = AppStart.server.lisk
        CoinType.LSK.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        val address = WalletInfo.findWallet("LSK")!!.address
        // Ten billion base units show on Home as 100 LSK, so one LSK is 10^8 of them.
        node.balances[address] = 10_000_000_000
        node.transactions.add(LiskNode.Tx("4711", other, address, 10_000_000_000, 10_000_000, 100_000_000))
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the LSK balance") { tokens.getAllItem<Token>().any { it.code == "LSK" && it.formatBalance(false) == "100" } }
        assertEquals(listOf("4711", other, address), SendFlow.history(home).single().let { listOf(it.txHash, it.from, it.to) })
        SendTokenActivity.start(home, Token.findByCode("LSK")!!)
        // 2.5 LSK is 250,000,000 base units, the amount the node records.
        SendFlow.send(AppStart.follow(home, SendTokenActivity::class.java), other, "2.5")
        AppStart.runUntil("the transfer") { node.transactions.size == 2 }
        assertEquals(listOf(address, other, "250000000"), node.transactions.last().let { listOf(it.senderId, it.recipientId, it.amount.toString()) })
        // The node takes the amount and a further 10,000,000: 10,000,000,000 − 250,000,000 −
        // 10,000,000 leaves 9,740,000,000.
        assertEquals(10_000_000_000L - 250_000_000 - 10_000_000, node.balances[address])
    }
}
