/*
 * Drives the lending screen through AppStart: a lending portfolio is stored, the screen opens on
 * the ETH_BTC market, and BTC is moved from the free balance into the lending balance. A borrow
 * order is then placed, and its cancel is tried after the server has marked it filled. Every step
 * waits on the server-side account, its order list or the fragment manager before it goes on. Each
 * step relies on the one before it: the order needs the lending balance the transfer creates, and
 * the cancel needs the listed order.
 */
package com.fenbefen.wallet.screen.exchange.lending

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.config.Exchange
import app.deposit.VinexLendingExchange
import app.lending.LendingTransferDialog
import app.orderlist.BottomSheetDialog
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.model.Portfolio
import java.math.BigDecimal

/** Vinex lending, opened as the pair list opens it for a lending market. */
@RunWith(RobolectricTestRunner::class)
class LendingJobsTest {
    @Before
    fun setUp() {
        AppStart.prepare()
        // Stored portfolios are deleted so none left in the default Realm by an earlier test joins
        // the one persisted below.
        Realm.getDefaultInstance().executeTransaction { it.delete(Portfolio::class.java) }
    }

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aTransferFundsTheLendingAccountThenABorrowOrderIsPlaced() {
        // The server account starts with 2 BTC free, and the transfer below moves 1 of it, so the
        // free and loan balances can each be checked against 1.
        val account = AppStart.server.vinex.addAccount("lend-key", "lend-secret").apply { balance("BTC").free = BigDecimal("2") }
        Portfolio("My lending", Exchange.VinexLending.name, "lend-key", "lend-secret", true).persist()
        val home = AppStart.reachHome()
        // blockingGet fetches the market list from the server, and first throws if no market has
        // the symbol ETH_BTC.
        val market = VinexLendingExchange.getMarkets().blockingGet().first { it.marketSymbol == "ETH_BTC" }
        LendingActivity.start(home, market)
        val screen = AppStart.follow(home, LendingActivity::class.java)
        val fragments = screen.supportFragmentManager

        // wallet to lending account: the sheet picks the coin, the dialog turned to its other direction
        screen.findViewById<View>(R.id.btnTransfer).performClick()
        // The sheet shows asynchronously; its view must exist before the BTC row can be looked up
        // in it.
        AppStart.runUntil("the coin sheet") { fragments.fragments.filterIsInstance<BottomSheetDialog>().firstOrNull()?.view != null }
        val sheet = fragments.fragments.filterIsInstance<BottomSheetDialog>().first()
        AppStart.row(sheet.requireView().findViewById<RecyclerView>(R.id.rvItems), "BTC").performClick()
        // Picking BTC in the sheet is what opens the transfer dialog, so this wait comes only
        // after that row is clicked.
        AppStart.runUntil("the transfer dialog") { fragments.fragments.filterIsInstance<LendingTransferDialog>().firstOrNull()?.view != null }
        val transfer = fragments.fragments.filterIsInstance<LendingTransferDialog>().first().requireView()
        transfer.findViewById<View>(R.id.ivSwap).performClick()
        transfer.findViewById<EditText>(R.id.etAmount).setText("1")
        transfer.findViewById<View>(R.id.tvConfirm).performClick()
        // The loan balance is compared with compareTo, so a value such as 1.00000000 still matches
        // 1.
        AppStart.runUntil("the transfer") { account.balance("BTC").loan.compareTo(BigDecimal.ONE) == 0 }
        // The 1 BTC left free is the 2 BTC start minus the 1 transferred.
        assertEquals(0, account.balance("BTC").free.compareTo(BigDecimal.ONE))

        // borrow 1 ETH at 12 % for 30 days: 0.075 BTC (1 x 0.05 BTC at 150 %) is held as collateral;
        // the rate is typed again, from a first keystroke of "." as in ".5"
        screen.findViewById<EditText>(R.id.edtInterest).setText(".")
        // This replaces the "." typed above, so the field holds "12" when the order is built.
        screen.findViewById<EditText>(R.id.edtInterest).setText("12")
        screen.findViewById<EditText>(R.id.edtAmount).setText("1")
        screen.findViewById<EditText>(R.id.edtTerm).setText("30")
        screen.findViewById<View>(R.id.btnBuyOrSell).performClick()
        // Both the server order and the alert are awaited, because the message can land after the
        // order has reached the server.
        AppStart.runUntil("the order and its message") { AppStart.server.vinex.loanOrders.isNotEmpty() && fragments.findFragmentByTag(AlertDialogFragment::class.toString()) != null }
        val order = AppStart.server.vinex.loanOrders.single()
        // The type, the term in days and the reserved asset are compared as one list, so a
        // mismatch shows all three.
        assertEquals(listOf(10, 30, "BTC"), listOf(order.type, order.term, order.reservedAsset))
        assertEquals(0, order.interest.compareTo(BigDecimal("12")))
        // The 0.075 BTC collateral is taken from the lending balance: 1 − 0.075 = 0.925.
        assertEquals(0, account.balance("BTC").loan.compareTo(BigDecimal("0.925")))
        (fragments.findFragmentByTag(AlertDialogFragment::class.toString()) as DialogFragment).dismiss()
        // The alert is dismissed first; the open-orders list is then awaited until it holds
        // exactly the new order.
        AppStart.runUntil("the open order") { screen.findViewById<RecyclerView>(R.id.rvOpenOrders).adapter?.itemCount == 1 }
        // The order book shows it: 1 at 12 % for 30 days.
        assertEquals(listOf("1", "12", "30"), AppStart.texts(AppStart.row(screen.findViewById(R.id.rvOrderBook), "30")))

        // Filled on the exchange before the cancel is tapped: the refusal is shown, and the order stays listed.
        order.status = 1
        // status is set on the server's order object before the tap, so the cancel request meets
        // an order that is no longer open.
        val openOrders = screen.findViewById<RecyclerView>(R.id.rvOpenOrders)
        openOrders.getChildAt(0).findViewById<View>(R.id.tvAction).performClick()
        AppStart.runUntil("the answer") { fragments.findFragmentByTag(AlertDialogFragment::class.toString()) != null }
        // The refusal leaves the list as it was, still one row.
        assertEquals(1, openOrders.adapter?.itemCount)
        AppStart.print(screen)
    }
}
