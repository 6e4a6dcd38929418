/*
 * Drives PegNet from the app's start. pegScreen imports the FCT and PEG wallets from one mnemonic,
 * seeds PEG, pUSD and entry-credit balances on the servers, and opens the PEG detail screen once
 * Home lists 50 PEG. One test sends PEG and the other converts PEG to pUSD. Both then check the
 * server's balances and that the single entry-credit account lost exactly one credit. Token
 * amounts are in units of 10^8 per token.
 */
package midas.wallet

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.chain3.FactomChannel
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
import milavia.conversation.MilaviaConversationDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.FactomNode

/** PegNet jobs from the app's start, against the stand-in PegNet explorer and factomd. */
@RunWith(RobolectricTestRunner::class)
class PegJobsTest {
    private val other = FactomNode.factoidAddress(ByteArray(32) { 9 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** FCT and PEG wallets from the seed, 50 PEG and 20 pUSD and 5 entry credits held; the PEG screen once Home shows the PEG. */
    private fun pegScreen(): Pair<String, TokenDetailActivity> {
        // The twelve-word all-"abandon" BIP-39 test phrase; both wallets below are imported from
        // it.
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        listOf(CoinType.FCT, CoinType.PEG).forEach { it.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist() }
        val address = WalletInfo.findWallet("PEG")!!.address
        AppStart.server.pegNet.balances[address] = mutableMapOf("PEG" to 5_000_000_000L, "pUSD" to 2_000_000_000L)
        // The entry-credit key is the second element of the pair generated from
        // FctWallet.privateKey; its 5 credits are the ones the tests later see drop to 4.
        val ec = (CoinType.FCT.getNetworkParams().channel as FactomChannel).generateKeyPair(FctWallet.privateKey).second
        AppStart.server.factom.entryCredits[ec] = 5
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // Waits for the PEG row to show 50, the 5_000_000_000 seeded units at 10^8 per PEG, before
        // its detail screen is opened.
        AppStart.runUntil("the PEG balance") { tokens.getAllItem<Token>().any { it.symbol == "PEG" && it.formatBalance(false) == "50" } }
        TokenDetailActivity.start(home, tokens.getAllItem<Token>().first { it.symbol == "PEG" })
        return address to AppStart.follow(home, TokenDetailActivity::class.java)
    }

    @Test
    fun pegShowsItsBalanceAndASendPaysOneEntryCreditAndIsApplied() {
        val (address, detail) = pegScreen()
        detail.findViewById<View>(R.id.btnTransfer).performClick()
        val send = AppStart.follow(detail, SendTokenActivity::class.java)
        SendFlow.send(send, other, "12.5")
        assertEquals("1 EC", send.findViewById<TextView>(R.id.tvFee).text.toString())
        val peg = AppStart.server.pegNet
        // The transfer is applied once the PEG server has recorded an action for it.
        AppStart.runUntil("the transfer") { peg.actions.isNotEmpty() }
        assertEquals(1, peg.actions.single().executed)
        // 12.5 PEG is 1_250_000_000 units, so the sender keeps 5_000_000_000 − 1_250_000_000 =
        // 3_750_000_000.
        assertEquals(3_750_000_000L, peg.balances[address]!!["PEG"])
        assertEquals(1_250_000_000L, peg.balances[other]!!["PEG"])
        // The single entry-credit account goes from 5 to 4, matching the "1 EC" fee shown in the
        // send screen.
        assertEquals(4L, AppStart.server.factom.entryCredits.values.single())
    }

    @Test
    fun pegIsConvertedToAnotherAssetAtTheLiveRate() {
        val (address, detail) = pegScreen()
        AppStart.pickMenu(detail, detail.getString(R.string.txt_milavia_convert))
        // This is a lookup rather than a value, because the dialog is added only after the menu
        // pick and each poll must look for it again.
        val dialog = { detail.supportFragmentManager.fragments.filterIsInstance<MilaviaConversationDialog>().firstOrNull() }
        AppStart.runUntil("the assets") { dialog()?.view?.findViewById<TextView>(R.id.tvToAsset)?.text == "pUSD" }
        val view = dialog()!!.requireView()
        assertEquals("PEG", view.findViewById<TextView>(R.id.tvFromAsset).text)
        // Focus goes to etFrom before the text is set, as when a user types into it.
        view.findViewById<EditText>(R.id.etFrom).apply { requestFocus(); setText("10") }
        // 10 PEG at 0.001 USD is 0.01 pUSD.
        assertEquals("0.01", view.findViewById<EditText>(R.id.edtTo).text.toString())
        view.findViewById<Button>(R.id.btnConfirmConversation).performClick()
        AppStart.typePin()
        val peg = AppStart.server.pegNet
        AppStart.runUntil("the conversion") { peg.actions.isNotEmpty() }
        // Converting 10 PEG leaves 4_000_000_000 units, and 0.01 pUSD adds 1_000_000 to the
        // 2_000_000_000 already held.
        assertEquals(4_000_000_000L, peg.balances[address]!!["PEG"])
        assertEquals(2_001_000_000L, peg.balances[address]!!["pUSD"])
        // The conversion also costs one entry credit, 5 down to 4.
        assertEquals(4L, AppStart.server.factom.entryCredits.values.single())
    }
}
