/*
 * Runs EOS wallet jobs end to end against the test server's EOS node: importing the seed, sending
 * with a memo, staking and unstaking CPU and NET, buying RAM, and checking account-name rules.
 * importWallet must run first, since it sets home and, when a name is given, account; it reaches
 * Home, registers the name for the seed's key, then imports and persists the wallet. openDelegate
 * opens the resource screen from that Home. Assertions read the node's Account object, whose
 * fields change as the app's actions arrive.
 */
package app.eos

import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import app.config.CoinType
import app.eos.delegate.EosDelegateFragment
import app.eos.delegate.EosRamFragment
import app.send.SendCryptoTransferFragment
import app.wallet.EosWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.EosCreateAccountActivity
import com.fenbefen.wallet.screen.coindetail.EosDelegateActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EosNode

/** EOS from the app's start, against the EOS node stand-in. */
@RunWith(RobolectricTestRunner::class)
class EosJobsTest {
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * A bare EOS token passed straight to the screens, not one read from Home's list.
     */
    private val token = Token(code = "EOS", symbol = "EOS", name = "EOS", chain = "EOS")
    private lateinit var home: HomeActivity
    /**
     * Set only when importWallet registers a name; a test that passes null must not read it.
     */
    private lateinit var account: EosNode.Account

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** Home, and the seed's EOS key holding [name] on chain (none when null); answers the imported wallet. */
    private fun importWallet(name: String? = "walletowner1"): WalletInfo {
        home = AppStart.reachHome()
        val channel = CoinType.EOS.getNetworkParams().channel
        // The account is registered under the seed's own key, derived through the same channel the
        // app uses, so the import can resolve the account for it.
        val key = channel.privateToAddress(channel.deriveFromMnemonic(mnemonic))
        // 100.0000 EOS is the opening balance that the later balance assertions subtract from.
        if (name != null) account = AppStart.server.eos.addAccount(name, key, "100.0000")
        var wallet: WalletInfo? = null
        // The import is asynchronous: the subscription sets wallet, and runUntil waits for it
        // before the wallet is persisted.
        EosWallet.importMnemonic(mnemonic).subscribe { w -> wallet = w }
        AppStart.runUntil("the import") { wallet != null }
        wallet!!.persist()
        return wallet!!
    }

    @Test
    fun theImportResolvesTheAccountNameOfTheKey() {
        val wallet = importWallet()
        // With an account on the node for the key, the address is the account name rather than the
        // key.
        assertEquals("walletowner1", wallet.address)
        assertEquals(account.publicKey, wallet.publicKey)
    }

    @Test
    fun eosIsSentWithItsMemo() {
        importWallet()
        // The receiver must exist on the node; its balance starts at 0.
        AppStart.server.eos.addAccount("eosreceiver1", "EOS5jPzHuaDpaZMSmrwrMrVETymhhmsPiZm9aa3hmZBxSQgg8mZmz", "0")
        SendTokenActivity.start(home, token)
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        val form = send.supportFragmentManager.fragments.filterIsInstance<SendCryptoTransferFragment>().single()
        // The memo field is built after the form, and SendFlow.send needs it in place to type the
        // memo.
        AppStart.runUntil("the memo field") { form.memoView != null }
        SendFlow.send(send, "eosreceiver1", "1.5", memo = "order 42")
        AppStart.runUntil("the transfer") { AppStart.server.eos.transfers.isNotEmpty() }
        val transfer = AppStart.server.eos.transfers.single()
        assertEquals("walletowner1" to "eosreceiver1", transfer.from to transfer.to)
        assertEquals("order 42", transfer.memo)
        // 100.0000 − 1.5 = 98.5000.
        assertEquals(BigDecimal("98.5000"), account.balance)
    }

    @Test
    fun cpuIsDelegatedAndRamBought() {
        importWallet()
        val (screen, cpu) = openDelegate()
        cpu.findViewById<EditText>(R.id.edtCpuDelegate).setText("2")
        cpu.findViewById<EditText>(R.id.edtNetDelegate).setText("1")
        cpu.findViewById<View>(R.id.btnConfirm).performClick()
        // Polls until the CPU weight turns positive, then checks the balance: 100 − 2 − 1 =
        // 97.0000 EOS.
        AppStart.runUntil("the delegation") { account.cpuWeight.signum() > 0 }
        // setScale(4) because BigDecimal equals also compares scale, so 97 and 97.0000 would not
        // be equal.
        assertEquals(BigDecimal("97.0000"), account.balance.setScale(4))
        assertEquals(BigDecimal("1.0000"), account.netWeight)

        val ram = screen.supportFragmentManager.fragments.filterIsInstance<EosRamFragment>().single().requireView()
        // The buy waits for the price: 0.5 EOS at 1.0000 EOS/KB is 0.5 KB, or 512 bytes.
        AppStart.runUntil("the RAM price") { "1.0000 EOS/KB" in ram.findViewById<TextView>(R.id.tv_price).text }
        ram.findViewById<EditText>(R.id.et_buy).setText("0.5")
        ram.findViewById<View>(R.id.btn_buy).performClick()
        AppStart.runUntil("the RAM") { account.ramQuota > 4096 }
        // The quota was 4,096 bytes before the buy, and the balance is 97 less the 0.5 EOS paid.
        assertEquals(4096L + 512, account.ramQuota)
        assertEquals(BigDecimal("96.5000"), account.balance.setScale(4))
    }

    @Test
    fun stakedCpuAndNetAreUndelegatedIntoARefund() {
        importWallet()
        // The staked weights are set on the node directly, before the screen reads them.
        account.cpuWeight = BigDecimal("3.0000"); account.netWeight = BigDecimal("2.0000")
        val cpu = openDelegate().second
        // The staked mode switches the form to its undelegate fields.
        cpu.findViewById<RadioGroup>(R.id.rgModeDelegate).check(R.id.rbtnStaked)
        cpu.findViewById<EditText>(R.id.edtCpuStaked).setText("2")
        cpu.findViewById<EditText>(R.id.edtNetStaked).setText("0.5")
        cpu.findViewById<View>(R.id.btnConfirm).performClick()
        // A set refundTime marks the undelegation as taken; 3 − 2 = 1 CPU and 2 − 0.5 = 1.5 NET
        // stay staked, and the rest goes to the refund.
        AppStart.runUntil("the undelegation") { account.refundTime != null }
        assertEquals(BigDecimal("1.0000") to BigDecimal("1.5000"), account.cpuWeight to account.netWeight)
        assertEquals(BigDecimal("2.0000") to BigDecimal("0.5000"), account.refundCpu to account.refundNet)
    }

    @Test
    fun anAccountWithNothingStakedShowsItsResourcesAtZero() {
        importWallet()
        val cpu = openDelegate().second
        val cpuPrice = cpu.findViewById<TextView>(R.id.txtCpuPrice)
        // The prices load asynchronously; with nothing staked they read 0 per unit, and the CPU
        // line shows 0.0000 EOS.
        AppStart.runUntil("the account's resources") { cpuPrice.text.isNotEmpty() }
        assertEquals("0.0000 EOS", cpu.findViewById<TextView>(R.id.txtCpu).text.toString())
        assertTrue(cpuPrice.text.endsWith(": 0 EOS/ms/day"))
        assertTrue(cpu.findViewById<TextView>(R.id.txtNetPrice).text.endsWith(": 0 KB/ms/day"))
    }

    /** The delegate screen and its CPU/NET page's view. */
    private fun openDelegate(): Pair<EosDelegateActivity, View> {
        // TokenDetailActivity's Resource menu item opens it so.
        EosDelegateActivity.start(home, token)
        val screen = AppStart.follow(home, EosDelegateActivity::class.java)
        // The activity is returned too, so the RAM test can find its EosRamFragment next to the
        // CPU/NET page.
        return screen to screen.supportFragmentManager.fragments.filterIsInstance<EosDelegateFragment>().single().requireView()
    }

    @Test
    fun anAccountNameOfTheWrongFormIsRefused() {
        importWallet(name = null)
        // A key without an account keeps its key as the address; the token list opens account creation for it.
        EosCreateAccountActivity.start(home)
        val create = AppStart.follow(home, EosCreateAccountActivity::class.java)
        val name = create.findViewById<EditText>(R.id.edtAccount)
        name.requestFocus()
        // Capitals and a dot are rejected at once: the button is disabled and the error is shown.
        name.setText("Bad.Name")
        assertFalse(create.findViewById<View>(R.id.btnCheck).isEnabled)
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.tvError).visibility)
        assertEquals(create.getString(R.string.eos_error_account_name), create.findViewById<TextView>(R.id.tvError).text.toString())
        // Twelve lowercase letters and digits pass, and the check button is enabled again.
        name.setText("goodname1234")
        assertTrue(create.findViewById<View>(R.id.btnCheck).isEnabled)
    }
}
