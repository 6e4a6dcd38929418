/*
 * Runs the TRON flows from Home under Robolectric: sending TRX, sending a TRC-20 token, showing
 * balance, history and bandwidth on the token detail, and freezing TRX, then voting with its
 * power. Each test starts from a wallet imported from the fixed mnemonic, whose account holds 1.5
 * TRX received in one transfer. The node keeps the balances, transfers, contracts, witnesses and
 * votes, and tests read them back after driving the screens. The send helper types the receiver
 * and amount, waits, confirms, enters the PIN and waits for a broadcast, so each send test asserts
 * only on the node's books.
 */
package app.tron

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.fenbefen.wallet.screen.mcashchain.VotingTronActivity
import org.robolectric.Shadows.shadowOf
import app.approve.SignConfirmDialog
import com.fenbefen.wallet.screen.send.SendTokenActivity
import java.math.BigInteger
import android.widget.TextView
import app.config.CoinType
import app.wallet.tokens.TransactionListFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.screen.welcome.AppStart.row
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.TronNode

/** TRON jobs from the app's start, against the stand-in TRON node and tronscan. */
@RunWith(RobolectricTestRunner::class)
class TronJobsTest {
    /**
     * Twelve words: eleven "abandon", then "about".
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * A getter, so each read goes to the server that the current test's prepare set up.
     */
    private val node get() = AppStart.server.tron
    /**
     * Hex addresses here are "41" plus twenty bytes. base58 gives the form the app shows, and hex
     * the form the node keys transfers and contracts by.
     */
    private val sender get() = node.base58("41" + "11".repeat(20))
    /**
     * Read from the stored TRX wallet after import. It is passed as is to node.account, and
     * through node.hex for transfers and contract balances.
     */
    private lateinit var address: String

    @Before
    fun setUp() {
        AppStart.prepare()
        // Imports and persists the TRX wallet; the findWallet lookup below relies on it existing.
        CoinType.TRX.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        address = WalletInfo.findWallet(CoinType.TRX.name)!!.address
        // 1.5 TRX received from another account.
        node.account(address).balance = 1_500_000
        // Matches the balance set above. The hash, "ab" repeated 32 times, comes back as the
        // history test's only transaction.
        node.transfers.add(TronNode.Transfer("ab".repeat(32), "TransferContract", node.hex(sender), node.hex(address), 1_500_000, 1_700_000_000_000))
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** Types the receiver and amount on [token]'s send screen, presses Next, confirms and types the PIN. */
    private fun send(token: Token, amount: String) {
        val home = AppStart.reachHome()
        AppStart.homeBalances(home)
        SendTokenActivity.start(home, token)
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        send.findViewById<EditText>(R.id.edtAddress).setText(receiver)
        send.findViewById<EditText>(R.id.edtAmount).setText(amount)
        // The result is unused; the receiver's account is looked up on the node before the send,
        // the same call the assertions later read its balance from.
        node.account(receiver)
        val typed = System.currentTimeMillis()
        // Lets 800 ms of wall-clock time pass after typing, with the app running, before Next is
        // pressed.
        AppStart.runUntil("the address") { System.currentTimeMillis() - typed > 800 }
        send.findViewById<View>(R.id.btnNext).performClick()
        // Re-reads the fragment manager on each call, since the dialog is added only after Next.
        val confirm = { send.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) { confirm()?.view != null }
        confirm()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        // Returns once the node has a broadcast, so callers can assert right after.
        AppStart.runUntil("the broadcast") { node.broadcasts.isNotEmpty() }
    }

    /**
     * Another "41" address with a different byte, so the sender, receiver and wallet all differ.
     */
    private val receiver get() = node.base58("41" + "22".repeat(20))

    @Test
    fun trxIsSentSignedByTheWalletsKey() {
        send(Token(code = "TRX", symbol = "TRX", name = "Tron", chain = "TRX", decimals = 6), "0.5")
        // 1.5 TRX less 0.5 leaves 1_000_000 units and the receiver gets 500_000; the node's books
        // show no fee taken.
        assertEquals(1_000_000L, node.account(address).balance)
        assertEquals(500_000L, node.account(receiver).balance)
        // The last transfer on the node comes from the wallet's hex address.
        assertEquals(node.hex(address), node.transfers.last().from)
    }

    @Test
    fun aTrc20TokenIsSentAsATransferCallOnItsContract() {
        val usdt = node.base58("41" + "33".repeat(20))
        // The contract is keyed by its hex address and gives the wallet 5_000_000 units, which is
        // 5 tokens at six decimals.
        node.contracts[node.hex(usdt)] = TronNode.Contract("Tether USD", "USDT", 6).apply { balances[node.hex(address)] = BigInteger.valueOf(5_000_000) }
        // The token code is "TRX@" plus the lowercased base58 contract address.
        send(Token(code = "TRX@${usdt.lowercase()}", symbol = "USDT", name = "Tether USD", contractAddress = usdt, decimals = 6, chain = "TRX"), "1.5")
        val usdtBook = node.contracts.getValue(node.hex(usdt)).balances
        // 5_000_000 less 1_500_000 leaves 3_500_000 units, and the receiver's entry gets
        // 1_500_000.
        assertEquals(BigInteger.valueOf(3_500_000), usdtBook[node.hex(address)])
        assertEquals(BigInteger.valueOf(1_500_000), usdtBook[node.hex(receiver)])
        // The TRX balance is still the 1_500_000 from setUp: the node books no TRX movement for
        // the contract call.
        assertEquals(1_500_000L, node.account(address).balance)
    }

    @Test
    fun theTrxBalanceHistoryAndBandwidthShowOnTheWalletTabAndTokenDetail() {
        val home = AppStart.reachHome()
        val list = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // formatBalance(false) of 1_500_000 units at six decimals is "1.5".
        AppStart.runUntil("the TRX balance") { list.getAllItem<Token>().any { it.code == "TRX" && it.formatBalance(false) == "1.5" } }
        // A token an earlier test left with a larger balance lists above TRX: bring the TRX row into view.
        list.scrollToPosition(list.allCells.indexOfFirst { (it.item as? Token)?.code == "TRX" })
        row(list, "TRX").performClick()

        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        val history = detail.supportFragmentManager.findFragmentById(R.id.frTransaction) as TransactionListFragment
        val txs = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the TRX transaction") { txs.getAllItem<Transaction>().isNotEmpty() }
        // single fails if the list holds anything besides the one transfer from setUp.
        val tx = txs.getAllItem<Transaction>().single()
        assertEquals("ab".repeat(32), tx.txHash)
        assertEquals(sender, tx.from)
        // stripTrailingZeros and toPlainString make the comparison independent of the amount's
        // scale.
        assertEquals("1.5", tx.amount.stripTrailingZeros().toPlainString())
        // The account panel: the free bandwidth of the day.
        AppStart.runUntil("the bandwidth") { detail.findViewById<TextView>(R.id.tvBandwidthValue).text.isNotEmpty() }
        AppStart.print(detail)
        // The bandwidth reads as 5,000, grouped by thousands.
        assertEquals("5,000", detail.findViewById<TextView>(R.id.tvBandwidthValue).text.toString())
    }

    /** Picks the entry at [position] of the TRX action menu on the token detail. */
    private fun pick(detail: TokenDetailActivity, position: Int) {
        detail.findViewById<View>(R.id.imvAction).performClick()
        // The menu is the latest popup window Robolectric recorded, read through the application's
        // shadow.
        val menu = shadowOf(detail.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        // Clicks by position with a null view, so callers rely on entry order: here 0 opens
        // freezing and 2 opens voting.
        menu.performItemClick(null, position, position.toLong())
    }

    @Test
    fun trxIsFrozenForBandwidthAndItsPowerVotesForASuperRepresentative() {
        val witness = node.base58("41" + "44".repeat(20))
        // A single witness, so the voting list should hold exactly one row.
        node.witnesses.add(TronNode.Witness(node.hex(witness), "Poloniex", "https://sr.example"))
        val home = AppStart.reachHome()
        TokenDetailActivity.start(home, Token.findByCode(CoinType.TRX.name)!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        // Waits for the bandwidth text, so the account is loaded before the menu is used.
        AppStart.runUntil("the account") { detail.findViewById<TextView>(R.id.tvBandwidthValue).text.isNotEmpty() }
        pick(detail, 0)
        AppStart.runUntil("the frozen screen") { detail.supportFragmentManager.findFragmentById(R.id.flScreen)?.view != null }
        detail.findViewById<View>(R.id.freezeButton).performClick()
        AppStart.runUntil("the freeze dialog") { AppStart.latestDialog()?.isShowing == true }
        val dialog = AppStart.latestDialog()!!
        // Freezes 1 TRX: the node then records 1_000_000 units frozen, and 1_500_000 less that
        // leaves 500_000.
        dialog.findViewById<EditText>(R.id.edtAmount).setText("1")
        // The confirm box is ticked before the button is pressed.
        dialog.findViewById<CheckBox>(R.id.cbConfirm).isChecked = true
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.runUntil("the freeze") { node.account(address).frozenBandwidth == 1_000_000L }
        assertEquals(500_000L, node.account(address).balance)
        // The voting screen reads the power from the account the app has loaded.
        AppStart.runUntil("the app's frozen account") { app.wallet.TronWallet.account.value?.getTotalFrozen() == 1_000_000L }

        pick(detail, 2)
        val voting = AppStart.follow(detail, VotingTronActivity::class.java)
        val nodes = voting.findViewById<RecyclerView>(R.id.rvSuperNodes)
        // Waits for the one witness set up on the node.
        AppStart.runUntil("the list") { nodes.adapter?.itemCount == 1 }
        AppStart.print(voting)
        // The stake shown is the 1 TRX frozen above, in whole TRX.
        assertEquals("1", voting.findViewById<TextView>(R.id.tvStakeBalance).text.toString())
        // Builds and binds a holder for item 0 directly from the adapter, so the clicked button
        // belongs to item 0 whatever the list has laid out.
        val row = nodes.adapter!!.createViewHolder(nodes, nodes.adapter!!.getItemViewType(0)).also { nodes.adapter!!.bindViewHolder(it, 0) }
        row.itemView.findViewById<View>(R.id.voteButton).performClick()
        AppStart.runUntil("the vote") { node.account(address).votes.isNotEmpty() }
        // One vote for the witness, matching the 1 TRX of frozen power.
        assertEquals(mapOf(node.hex(witness) to 1L), node.account(address).votes)
        // Waits until the voted witness's name, as registered on the node, shows as the selection.
        AppStart.runUntil("the voted node shown") { voting.findViewById<TextView>(R.id.tvSelectedNode).text == "Poloniex" }
    }
}
