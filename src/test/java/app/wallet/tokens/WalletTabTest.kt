package app.wallet.tokens

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CoinType
import app.order.lending.TransactionFieldAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.receive.ReceiveActivity
import com.fenbefen.wallet.screen.transactiondetail.TransactionDetailActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CoinGecko

/** The Wallet tab from the app's start, against the stand-in node, explorer and price servers. */
@RunWith(RobolectricTestRunner::class)
class WalletTabTest {
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val sender = "0x1111111111111111111111111111111111111111"
    private lateinit var received: standin.EthereumNode.Transfer

    @Before
    fun setUp() {
        AppStart.prepare()
        val server = AppStart.server
        received = server.ethereum.transfer(sender, address, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(3)).shiftRight(1), 1_700_000_000)
        server.coinGecko.prices["ethereum"] = CoinGecko.Price(2000.0, 5.0)
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
    }

    @After
    fun tearDown() = AppStart.server.stop()

    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    /** The row of [list] that shows [text], once it shows. */
    private fun row(list: RecyclerView, text: String): View {
        var row: View? = null
        AppStart.runUntil("a row with $text") {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
            row != null
        }
        return row!!
    }

    private fun walletTab(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<WalletFragment>().single().childFragmentManager.fragments

    @Test
    fun theWalletTabListsTheTokensWithBalancesPricesAndTheTotal() {
        val home = AppStart.reachHome()
        val list = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the ETH balance") { list.getAllItem<Token>().any { it.code == "ETH" && it.balanceByUSD.signum() > 0 } }
        AppStart.print(home)
        assertTrue(texts(row(list, "ETH")).containsAll(listOf("$2,000", "5.00%", "1.5", "$3,000")))
        assertEquals("$3,000", home.findViewById<TextView>(R.id.tvTotalBalance).text.toString())
        assertEquals("5.00%", home.findViewById<View>(R.id.percentHomeView).findViewById<TextView>(R.id.percentText).text.toString())
    }

    @Test
    fun theHistoryListsTheWalletsTransactionsAndOpensOne() {
        val home = AppStart.reachHome()
        home.findViewById<View>(R.id.tvTransaction).performClick()
        val history = walletTab(home).filterIsInstance<TransactionListFragment>().single()
        val list = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the transaction") { list.getAllItem<Transaction>().isNotEmpty() }
        assertEquals(received.hash, list.getAllItem<Transaction>().single().txHash)
        row(list, "ETH").performClick()

        val detail = AppStart.follow(home, TransactionDetailActivity::class.java)
        AppStart.print(detail)
        assertEquals("+1.5", detail.findViewById<TextView>(R.id.tvValue).text.toString())
        val fields = (detail.findViewById<RecyclerView>(R.id.rvInfo).adapter as TransactionFieldAdapter).getData().map { it.value }
        assertTrue(fields.containsAll(listOf(received.hash, sender, address)))
    }

    @Test
    fun tokenDetailOpensWithItsHistoryAndActions() {
        val home = AppStart.reachHome()
        val list = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the ETH balance") { list.getAllItem<Token>().any { it.code == "ETH" && it.balanceByUSD.signum() > 0 } }
        row(list, "ETH").performClick()

        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        val history = detail.supportFragmentManager.findFragmentById(R.id.frTransaction) as TransactionListFragment
        val txs = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the token's transaction") { txs.getAllItem<Transaction>().isNotEmpty() }
        AppStart.print(detail)
        assertEquals(received.hash, txs.getAllItem<Transaction>().single().txHash)
        detail.findViewById<View>(R.id.btnReceive).performClick()
        AppStart.follow(detail, ReceiveActivity::class.java)
    }
}
