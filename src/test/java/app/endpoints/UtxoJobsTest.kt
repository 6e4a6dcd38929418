/*
 * Drives the wallet from Home to sends on UTXO chains, each test funding an address on the test
 * server's explorer, importing the fixed twelve-word seed, then reading back what the explorer
 * recorded. The helpers run in order: walletWith imports and funds a wallet, openSend opens the
 * send screen and waits for four fee-estimate calls, send fills the form and confirms with the
 * PIN, and broadcast waits for the explorer to take a raw transaction. Every test starts from
 * AppStart.prepare and stops the server afterwards.
 */
package app.endpoints

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.approve.SignConfirmDialog
import app.config.CoinType
import app.wallet.tokens.TransactionListFragment
import app.wallet.tokens.WalletFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.TransactionEditTextView
import org.bitcoinj.core.Base58
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.UtxoBlockbook

/** The UTXO chains' jobs from the app's start, against the stand-in Blockbook and Omni explorers. */
@RunWith(RobolectricTestRunner::class)
class UtxoJobsTest {
    /**
     * Eleven words of abandon and then about: the one seed every test imports, so the derived
     * addresses are the same on each run.
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * Sender and receiver are Base58Check addresses with version byte 0 over twenty repeated
     * bytes; neither is derived from the seed, so neither belongs to the wallet.
     */
    private val sender = Base58.encodeChecked(0, ByteArray(20) { 7 })
    private val to = Base58.encodeChecked(0, ByteArray(20) { 9 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** The wallet of [chain] from the seed, given [sats] by the chain's explorer, then Home. */
    private fun walletWith(chain: CoinType, explorer: UtxoBlockbook, sats: Long): String {
        chain.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        // findWallet reads back, by the chain's name, the wallet just persisted; the !! fails the
        // test if the import stored none.
        val address = WalletInfo.findWallet(chain.name)!!.address
        // The explorer records an output from sender to the wallet worth sats, stamped with the
        // given time; a second receive, as in the two-input test, adds a second output.
        explorer.receive(sender, address, sats, 1_700_000_000)
        return address
    }

    /** The send screen of [code] once its UTXOs and fee rate are in; [fee] typed as the sat/byte rate. */
    private fun openSend(code: String, fee: String? = null, home: HomeActivity = AppStart.reachHome(), token: Token = Token.findByCode(code)!!): SendTokenActivity {
        SendTokenActivity.start(home, token)
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        AppStart.runUntil("the fee form") { send.findViewById<LinearLayout>(R.id.layoutFee) != null }
        // The rate field is the only TransactionEditTextView among the fee row's direct children;
        // single() fails if the layout gains or loses one.
        val rate = send.findViewById<LinearLayout>(R.id.layoutFee).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
            .filterIsInstance<TransactionEditTextView>().single().etTextTev!!
        // The rate is estimated as the screen starts and again as it resumes (two targets each).
        AppStart.runUntil("the fee rate") { AppStart.server.calls.count { it.path.contains("estimatefee") } >= 4 }
        AppStart.runUntil("the rate shown") { true }
        // The chosen rate is typed only after the estimates have landed; a null fee leaves the
        // screen's estimate in place.
        fee?.let { rate.setText(it) }
        return send
    }

    /** Types the receiver and amount (or presses Max), waits for the fee, presses Next and, unless refused, confirms with the PIN. */
    private fun send(send: SendTokenActivity, receiver: String, amount: String?, confirm: Boolean = true) {
        send.findViewById<EditText>(R.id.edtAddress).setText(receiver)
        // A null amount presses Max instead, so the screen works out the amount from the whole
        // balance.
        if (amount == null) send.findViewById<View>(R.id.tvMax).performClick()
        else send.findViewById<EditText>(R.id.edtAmount).setText(amount)
        val typed = System.currentTimeMillis()
        // The wait lasts at least 800 ms after the typing and until the fee line carries ≈, so
        // Next is pressed on a fee computed from the typed values.
        AppStart.runUntil("the fee") { System.currentTimeMillis() - typed > 800 && send.findViewById<TextView>(R.id.tvFee).text.contains("≈") }
        send.findViewById<View>(R.id.btnNext).performClick()
        // With confirm false the test stops after Next, so the screen's refusal can be checked.
        if (!confirm) return
        val dialog = { send.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { dialog()?.view != null }
        // The dialog is looked up afresh on each poll because it appears only after Next's work;
        // its confirm button leads to the PIN, which typePin enters.
        dialog()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
    }

    /** The one transaction the app broadcast, as the explorer took it. */
    private fun broadcast(explorer: UtxoBlockbook): UtxoBlockbook.Tx {
        // The wait is on rawTransactions, but the result is the last entry of the parsed
        // transactions list the explorer also keeps.
        AppStart.runUntil("the broadcast") { explorer.rawTransactions.isNotEmpty() }
        return explorer.transactions.last()
    }

    @Test
    fun aBtcWalletShowsTheBalanceAndHistoryItsExplorerHolds() {
        val address = walletWith(CoinType.BTC, AppStart.server.btc, 150_000_000)
        // A fixed expected address: any change in how BTC keys are derived from the seed fails
        // here first.
        assertEquals("1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA", address)
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // 150,000,000 sats / 10^8 = 1.5, as formatBalance(false) renders it.
        AppStart.runUntil("the BTC balance") { tokens.getAllItem<Token>().any { it.code == "BTC" && it.formatBalance(false) == "1.5" } }
        // The history is WalletFragment's child TransactionListFragment, reached by tapping the
        // transaction tab.
        home.findViewById<View>(R.id.tvTransaction).performClick()
        val history = home.supportFragmentManager.fragments.filterIsInstance<WalletFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<TransactionListFragment>().single()
        val list = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the transaction") { list.getAllItem<Transaction>().isNotEmpty() }
        val shown = list.getAllItem<Transaction>().single()
        assertEquals(AppStart.server.btc.transactions.single().txid, shown.txHash)
        assertEquals(sender, shown.from)
        assertEquals(address, shown.to)
    }

    @Test
    fun btcIsSentFromTheWalletsUtxosWithChangeBackAndTheChosenFee() {
        val btc = AppStart.server.btc
        val address = walletWith(CoinType.BTC, btc, 100_000_000)
        btc.receive(sender, address, 50_000_000, 1_700_000_100)
        // Two funded outputs, 100,000,000 + 50,000,000 sats; 0.6 BTC is 60,000,000 sats, sent at a
        // typed rate of 10 sat/byte.
        send(openSend("BTC", fee = "10"), to, "0.6")
        val tx = broadcast(btc)
        // Both outputs are spent; one input is 148 bytes of the plan, each output 34, 10 more.
        assertEquals(2, tx.inputs.size)
        // 10 × (10 + 296 + 68) = 3,740 sats, so the change is 150,000,000 − 60,000,000 − 3,740 =
        // 89,996,260.
        assertEquals(10L * (10 + 148 * 2 + 34 * 2), tx.fee)
        assertEquals(60_000_000L, btc.balance(to))
        assertEquals(150_000_000L - 60_000_000L - tx.fee, btc.balance(address))
    }

    @Test
    fun theFastTierShowsTheTwoBlockRateAfterTheStandardOneIsApplied() {
        val btc = AppStart.server.btc
        walletWith(CoinType.BTC, btc, 100_000_000)
        // 0.0002 and 0.0005 coins per kilobyte: 20 sat/byte standard (5 blocks), 50 fast (2 blocks).
        btc.feePerKbByTarget["2"] = "0.0005"
        val send = openSend("BTC")
        val rate = send.findViewById<LinearLayout>(R.id.layoutFee).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
            .filterIsInstance<TransactionEditTextView>().single().etTextTev!!
        val opened = System.currentTimeMillis()
        // The same 800 ms floor as in send, and the field must read 20 before the fast tier is
        // tapped, so the switch is seen over the standard value.
        AppStart.runUntil("the standard rate") { System.currentTimeMillis() - opened > 800 && rate.text.toString() == "20" }
        send.findViewById<View>(R.id.rbFast).performClick()
        // Read right after the click with no wait, so the fast rate must already be at hand from
        // the estimates fetched as the screen opened.
        assertEquals("50", rate.text.toString())
    }

    @Test
    fun litecoinIsSentUnderItsOwnAddressVersion() {
        val ltc = AppStart.server.ltc
        val address = walletWith(CoinType.LTC, ltc, 20_000_000)
        assertTrue(address.startsWith("L"))
        // The receiver uses version byte 0x30 over the same twenty bytes as to, while the wallet's
        // own LTC address begins with L, as asserted above.
        val receiver = Base58.encodeChecked(0x30, ByteArray(20) { 9 })
        send(openSend("LTC"), receiver, "0.05")
        val tx = broadcast(ltc)
        assertEquals(5_000_000L, ltc.balance(receiver))
        // 20,000,000 − 5,000,000 − fee comes back to the sender as change.
        assertEquals(20_000_000L - 5_000_000L - tx.fee, ltc.balance(address))
    }

    @Test
    fun diviRunsOnTheExplorerTheBackendsRemoteConfigNames() {
        val divi = AppStart.server.divi
        val address = walletWith(CoinType.DIVI, divi, 20_000_000)
        // The receiver uses version byte 0x1E, and the whole exchange runs on
        // AppStart.server.divi.
        val receiver = Base58.encodeChecked(0x1E, ByteArray(20) { 9 })
        send(openSend("DIVI"), receiver, "0.05")
        val tx = broadcast(divi)
        assertEquals(5_000_000L, divi.balance(receiver))
        assertEquals(20_000_000L - 5_000_000L - tx.fee, divi.balance(address))
    }

    @Test
    fun usdtIsSentOnOmniWithTheDustOutputToTheReceiver() {
        val address = walletWith(CoinType.BTC, AppStart.server.btc, 1_000_000)
        // The Omni wallet comes from the same seed; the property balance below is set on the BTC
        // address, and Home shows it as 250 only if the Omni wallet shares that address.
        CoinType.OMNI.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        val usdt = AppStart.server.omni.properties.getValue(31).apply { balances[address] = BigInteger.valueOf(25_000_000_000) }
        val home = AppStart.reachHome()
        val tokens = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // 25,000,000,000 base units over eight decimals is 250.
        AppStart.runUntil("the USDT balance") { tokens.getAllItem<Token>().any { it.symbol == "USDT" && it.formatBalance(false) == "250" } }
        // The token as Home's list shows it, as tapping it hands it on.
        val shown = tokens.getAllItem<Token>().first { it.symbol == "USDT" }
        send(openSend(shown.code, home = home, token = shown), to, "100")
        val tx = broadcast(AppStart.server.btc)
        // The last output carries 546 sats to the receiver; 100 USDT moves 10,000,000,000 units
        // and leaves 15,000,000,000.
        assertEquals(Pair(to, 546L), tx.outputs.last().let { it.address to it.value })
        assertEquals(BigInteger.valueOf(10_000_000_000), usdt.balances[to])
        assertEquals(BigInteger.valueOf(15_000_000_000), usdt.balances[address])
        // The BTC side pays both the 546-sat output and the fee out of the 1,000,000-sat balance.
        assertEquals(1_000_000L - 546L - tx.fee, AppStart.server.btc.balance(address))
    }

    @Test
    fun maxSendsTheWholeBalanceLessExactlyTheFee() {
        val btc = AppStart.server.btc
        val address = walletWith(CoinType.BTC, btc, 1_000_000)
        val send = openSend("BTC")
        send(send, to, null)
        val tx = broadcast(btc)
        // Max leaves nothing behind, so the transaction has a single output and no change.
        assertEquals(1, tx.outputs.size)
        assertEquals(1_000_000L - tx.fee, btc.balance(to))
        assertEquals(0L, btc.balance(address))
        // 20 × (10 + 148 + 68) = 4,520 sats at the estimated standard rate of 20 sat/byte, so the
        // receiver gets 995,480.
        assertEquals(20L * (10 + 148 + 34 * 2), tx.fee)
    }

    @Test
    fun aSendTheBalanceCannotPayWithItsFeeIsRefused() {
        val btc = AppStart.server.btc
        walletWith(CoinType.BTC, btc, 10_000)
        val send = openSend("BTC")
        // 9,000 sats out of 10,000 leaves 1,000, less than a fee of thousands of sats at 20
        // sat/byte, so the screen refuses after Next.
        send(send, to, "0.00009", confirm = false)
        assertEquals(send.getString(R.string.txt_insufficient_fee), ShadowToast.getTextOfLatestToast())
        // Nothing was sent to the explorer.
        assertTrue(btc.rawTransactions.isEmpty())
    }
}
