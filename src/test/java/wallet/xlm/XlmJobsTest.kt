/*
 * Drives XLM end to end. With 100 XLM in the wallet, a 5 XLM send to an address Horizon has no
 * account for brings up a minimum-balance warning. Confirming it must make Horizon record one
 * CreateAccount transaction. Amounts are in stroops, 10^7 per XLM.
 */
package wallet.xlm

import android.view.ViewGroup
import app.approve.AlertDialogFragment
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Horizon

/** XLM from the app's start, against the stand-in Horizon. */
@RunWith(RobolectricTestRunner::class)
class XlmJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aSendToANewAccountCreatesItOnceTheMinimumBalanceIsConfirmed() {
        val horizon = AppStart.server.horizon
        val address = SendFlow.wallet(CoinType.XLM)
        val created = Horizon.address(ByteArray(32) { 9 })
        // 100_0000000 stroops is 100 XLM, which Home shows as "100".
        horizon.accounts[address] = Horizon.Account(100_0000000)
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "XLM", "100")
        val send = SendFlow.open(home, "XLM")
        SendFlow.send(send, created, "5")
        // A lookup, so each poll finds the newest alert in the send fragment.
        val warning = { SendFlow.fragment(send).childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull() }
        AppStart.runUntil("the minimum-balance warning") { warning()?.view != null }
        // The warning's second button is the one that lets the send go on.
        warning()!!.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(1).performClick()
        AppStart.runUntil("the new account") { horizon.transactions.size == 1 }
        val tx = horizon.transactions.single()
        assertEquals(listOf(address, "CreateAccount", created, 5_0000000L), listOf(tx.source, tx.operation, tx.to, tx.amount))
        // "5" is 5_0000000 stroops; the wallet keeps the rest less the fee Horizon recorded.
        assertEquals(100_0000000L - 5_0000000L - tx.fee, horizon.accounts.getValue(address).balance)
    }
}
