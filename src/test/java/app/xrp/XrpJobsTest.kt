/*
 * Drives XRP through the app's real screens against the test server's Ripple ledger, from the
 * seed's wallet to the home balance, the history and the send screen. Each test resets the app
 * with AppStart.prepare and funds the seed's XRP address through wallet. It then waits with
 * AppStart.runUntil until the UI or the ledger reaches the expected state before asserting, and
 * the server is stopped after each test. Ledger amounts are in drops, a millionth of an XRP, so
 * 150_000_000 drops show as "150".
 */
package app.xrp

import android.view.ViewGroup
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.SignConfirmDialog
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.RippleNode

/** XRP from the app's start, against the stand-in rippled and data API. */
@RunWith(RobolectricTestRunner::class)
class XrpJobsTest {
    /**
     * Two fixed addresses built from repeated bytes. sender only funds the wallet, and to is a
     * receiver the ledger holds no account for.
     */
    private val sender = RippleNode.address(ByteArray(20) { 7 })
    private val to = RippleNode.address(ByteArray(20) { 9 })

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** The XRP wallet from the seed, paid [drops] by the sender. */
    private fun wallet(drops: Long): String =
        SendFlow.wallet(CoinType.XRP).also { AppStart.server.ripple.pay(sender, it, drops, 1_700_000_000) }

    @Test
    fun theBalanceAndHistoryTheLedgerHoldsShow() {
        val address = wallet(150_000_000)
        val home = AppStart.reachHome()
        // The 150_000_000 drops paid in wallet must show on home as 150 XRP.
        SendFlow.balanceShows(home, "XRP", "150")
        // single() fails unless the funding payment is the only history row.
        val shown = SendFlow.history(home).single()
        assertEquals(AppStart.server.ripple.payments.single().hash, shown.txHash)
        assertEquals(sender to address, shown.from to shown.to)
    }

    @Test
    fun aPaymentToANewAccountWithItsTagAddsTheReserveOnceConfirmed() {
        val ripple = AppStart.server.ripple
        val address = wallet(100_000_000)
        val send = SendFlow.open(AppStart.reachHome(), "XRP")
        SendFlow.send(send, to, "5", memo = "42")
        // The receiver has no account: the warning asks to add the 20 XRP reserve.
        val warning = { SendFlow.fragment(send).childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull() }
        // The warning is added asynchronously, so the click waits until its view exists.
        AppStart.runUntil("the inactive-account warning") { warning()?.view != null }
        // The second child of the warning's button row is the choice that adds the reserve, and
        // the amounts asserted below depend on it.
        warning()!!.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(1).performClick()
        // The funding payment from wallet is the ledger's first, so a count of 2 means the app's
        // payment has arrived.
        AppStart.runUntil("the payment") { ripple.payments.size == 2 }
        val paid = ripple.payments.last()
        assertEquals(listOf(address, to, "42"), listOf(paid.from, paid.to, paid.tag.toString()))
        // The 5 XRP typed plus the 20 XRP reserve: 5_000_000 + 20_000_000 = 25_000_000 drops.
        assertEquals(25_000_000L, ripple.balance(to))
        assertEquals(ripple.baseFee, paid.fee)
        // The wallet pays the amount with its reserve plus the base fee: 100_000_000 − 25_000_000
        // − fee.
        assertEquals(100_000_000L - 25_000_000L - paid.fee, ripple.balance(address))
    }

    @Test
    fun aPaymentTheLedgerRefusesShowsAnErrorNotSuccess() {
        val ripple = AppStart.server.ripple
        val address = wallet(100_000_000)
        // Home's balance first, so the send screen has no balance of its own to load, which would read the fee again.
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "XRP", "100")
        val send = SendFlow.open(home, "XRP")
        AppStart.runUntil("the fee") { send.findViewById<TextView>(R.id.tvFee)?.text?.contains("≈") == true }
        // The open-ledger fee rises after the screen took it: rippled answers telINSUF_FEE_P.
        ripple.baseFee = 20
        // The payment goes to the funding address, which already has an account, so no
        // inactive-account warning comes before the submit.
        SendFlow.send(send, sender, "5")
        AppStart.runUntil("the submit") { ripple.submitted.isNotEmpty() }
        val alert = { send.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull() }
        AppStart.runUntil("the answer") { alert()?.view != null }
        assertEquals(send.getString(R.string.txt_error), alert()!!.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        // The refused payment leaves all 100_000_000 drops on the wallet.
        assertEquals(100_000_000L, ripple.balance(address))
    }

    @Test
    fun anAddressWithABadChecksumIsRefused() {
        wallet(100_000_000)
        val send = SendFlow.open(AppStart.reachHome(), "XRP")
        // Only the last character of a valid address changes, so its checksum no longer matches.
        // Choosing 'p' when the address ends in 'r' makes sure the character really differs.
        SendFlow.send(send, to.dropLast(1) + (if (to.last() == 'r') 'p' else 'r'), "5", confirm = false)
        // The refusal shows as a toast with the empty-address message, no sign dialog opens and
        // nothing reaches the ledger.
        assertEquals(send.getString(R.string.msg_error_address_empty), ShadowToast.getTextOfLatestToast())
        assertNull(send.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull())
        assertTrue(AppStart.server.ripple.submitted.isEmpty())
    }
}
