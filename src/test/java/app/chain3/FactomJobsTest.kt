/*
 * Runs FCT wallet flows through the whole app against the Factom and PegNet state that
 * AppStart.server keeps. Each test imports a wallet from a fixed mnemonic and funds its address
 * directly in the server's factoid table. It then drives the screens through AppStart helpers and
 * uses runUntil to wait until the server records a transaction. The asserts compare that
 * transaction and the resulting balances, and each send, purchase or burn is charged the same fee
 * on top of its amount.
 */
package app.chain3

import android.view.View
import app.config.CoinType
import app.wallet.FctWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import androidx.fragment.app.Fragment
import elsalia.BuyEntryCreditDialog
import elsalia.ElsaLiaDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FactomNode

/** Factom jobs from the app's start, against the stand-in factomd and explorer. */
@RunWith(RobolectricTestRunner::class)
class FactomJobsTest {
    /**
     * An address that FactomNode derives from 32 bytes all set to 9, used as the other side of
     * transfers.
     */
    private val other = FactomNode.factoidAddress(ByteArray(32) { 9 })
    /**
     * 2,000 × 12 = 24,000 base units, the fee each test expects a transaction to charge.
     */
    private val fee = 2_000L * 12

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** The FCT wallet from the seed holding 10 FCT. */
    private fun wallet(): String {
        // Eleven "abandon" and a final "about" make a twelve-word mnemonic; blockingGet waits for
        // the import, and persist stores the wallet so WalletInfo.findWallet can find it.
        CoinType.FCT.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        // 1,000,000,000 base units is what Home shows as "10", so one FCT is 100,000,000 units.
        return WalletInfo.findWallet("FCT")!!.address.also { AppStart.server.factom.factoids[it] = 1_000_000_000 }
    }

    /** Home, once it shows the 10 FCT. */
    private fun home() = AppStart.reachHome().also { home ->
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // Waits until the token list holds FCT formatted as "10", meaning the funded balance has
        // reached the screen.
        AppStart.runUntil("the FCT balance") { tokens.getAllItem<Token>().any { it.code == "FCT" && it.formatBalance(false) == "10" } }
    }

    @Test
    fun fctShowsItsBalanceAndHistoryAndASendIsSignedByTheWalletAndApplied() {
        val factom = AppStart.server.factom
        val address = wallet()
        // An incoming transfer of 300,000,000 units from other, giving the history a single row
        // whose hash, sender and receiver are checked below.
        factom.transactions.add(FactomNode.Tx("a1".repeat(32), "sign", other, address, 300_000_000, fee, 28_000_000))
        val home = home()
        assertEquals(listOf("a1".repeat(32), other, address), SendFlow.history(home).single().let { listOf(it.txHash, it.from, it.to) })
        SendTokenActivity.start(home, Token.findByCode("FCT")!!)
        SendFlow.send(AppStart.follow(home, SendTokenActivity::class.java), other, "1.5")
        AppStart.runUntil("the send") { factom.transactions.size == 2 }
        // The id and minute are copied from the recorded transaction itself, so only kind, sender,
        // receiver, the 150,000,000 units typed as "1.5" and the fee are compared.
        assertEquals(FactomNode.Tx(factom.transactions.last().id, "sign", address, other, 150_000_000, fee, factom.transactions.last().minute), factom.transactions.last())
        // 1,000,000,000 − 150,000,000 − 24,000 = 849,976,000; the incoming record added earlier is
        // history only and takes no part in this sum.
        assertEquals(1_000_000_000L - 150_000_000 - fee, factom.factoids[address])
        assertEquals(150_000_000L, factom.factoids[other])
    }

    @Test
    fun entryCreditsAreBoughtFromTheTokenScreen() {
        val factom = AppStart.server.factom
        val address = wallet()
        // The entry credit balance is keyed by the second element of the pair generated from the
        // wallet's private key.
        val ec = (CoinType.FCT.getNetworkParams().channel as FactomChannel).generateKeyPair(FctWallet.privateKey).second
        val view = menuDialog(R.string.txt_convert_fct_to_ec, BuyEntryCreditDialog::class.java).requireView()
        view.findViewById<TransactionEditTextView>(R.id.tevAmount).etTextTev!!.setText("100")
        view.findViewById<View>(R.id.btnBuy).performClick()
        AppStart.typePin()
        AppStart.runUntil("the purchase") { factom.transactions.isNotEmpty() }
        assertEquals("buyEC", factom.transactions.single().kind)
        assertEquals(100L, factom.entryCredits[ec])
        // 100 credits at 2,000 units each cost 200,000, so 1,000,000,000 − 200,000 − 24,000 =
        // 999,776,000 remain.
        assertEquals(1_000_000_000L - 100 * 2_000 - fee, factom.factoids[address])
    }

    /** FCT's token screen from Home, then the dialog its menu entry [label] opens. */
    private fun <T : Fragment> menuDialog(label: Int, type: Class<T>): T {
        val home = home()
        TokenDetailActivity.start(home, Token.findByCode("FCT")!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        AppStart.pickMenu(detail, detail.getString(label))
        // This is a function rather than a value, so each check queries the manager again; the
        // dialog fragment appears only once the menu pick has been handled.
        val dialog = { detail.supportFragmentManager.fragments.filterIsInstance(type).firstOrNull() }
        AppStart.runUntil("the dialog") { dialog()?.view != null }
        return dialog()!!
    }

    @Test
    fun fctIsBurnedForPeggedFct() {
        val factom = AppStart.server.factom
        val address = wallet()
        val view = menuDialog(R.string.txt_burn_fct, ElsaLiaDialog::class.java).requireView()
        view.findViewById<TransactionEditTextView>(R.id.amountInput).etTextTev!!.setText("2")
        view.findViewById<View>(R.id.burnButton).performClick()
        AppStart.typePin()
        AppStart.runUntil("the burn") { factom.transactions.isNotEmpty() }
        assertEquals("burn", factom.transactions.single().kind)
        // Burning "2" takes 200,000,000 units and credits the same number of pFCT units under the
        // FCT address; the factoid balance drops by that amount plus the fee, to 799,976,000.
        assertEquals(200_000_000L, AppStart.server.pegNet.balances[address]!!["pFCT"])
        assertEquals(1_000_000_000L - 200_000_000 - fee, factom.factoids[address])
    }
}
