/*
 * Covers the DrareRa buy flow in DrareRaActivity, opened through DrareRaFlow, against the drareRa
 * part of AppStart.server. Tests seed profiles, cards and sessions there before the flow and read
 * stored profiles and transactions afterwards. The helpers build on each other: buy waits for the
 * Buy tab's currencies and first quote and then types an amount, toAddress takes 100 USD through
 * the quote to the receiving-address screen, and toPayment adds a BTC address to reach payment.
 * The tests cover choosing a default currency, quoting, the minimum amount, completing a profile,
 * checking the address, paying with a saved card and then the history, and an expired session.
 */
package com.fenbefen.wallet.screen.exchange.drarera

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.approve.AlertDialogFragment
import app.drarera.DrareRaFlow
import app.drarera.DrareRaTransactionDialog
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.gson.JsonObject
import drarera.DrareRaService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.DrareRa

/** DrareRa's jobs from the start (Home, the exchange tab, DrareRa signed in) against its stand-in. */
@RunWith(RobolectricTestRunner::class)
class DrareRaJobsTest {
    private val email = "ben@mail.example"
    private val btcAddress = "bc1qxy2kgdygjrsqtzq2n0yrf2493p83kkfjhx0wlh"

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * With this profile stored, opening lands on the home fragment; anIncompleteProfileIsCompleted
     * skips it and lands on the profile form instead.
     */
    private fun completeProfile() {
        AppStart.server.drareRa.profiles[email] = JsonObject().apply {
            addProperty("firstName", "Ben"); addProperty("lastName", "Ode")
            add("address", JsonObject().apply { addProperty("country", "Germany") })
        }
    }

    /**
     * Polls the parent's child fragments until one of type T has a view; found keeps the last
     * match, so the !! holds once runUntil returns.
     */
    private inline fun <reified T : Fragment> child(parent: Fragment): T {
        var found: T? = null
        AppStart.runUntil(T::class.java.simpleName) {
            found = parent.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()
            found?.view != null
        }
        return found!!
    }

    private fun text(f: Fragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Focus is requested before the text is set, the same order as a user typing into the field.
     */
    private fun type(f: Fragment, id: Int, value: String) =
        f.requireView().findViewById<EditText>(id).run { requestFocus(); setText(value) }

    /** The Buy tab once its currencies are in (Bitcoin picked first), with [amount] typed. */
    private fun buy(activity: DrareRaActivity, amount: String): DrareRaConvertFragment {
        val convert = child<DrareRaConvertFragment>(DrareRaFlow.screen(activity, DrareRaHomeFragment::class.java))
        // btc in the name field means the currencies have loaded and Bitcoin is selected.
        AppStart.runUntil("the currencies") { text(convert, R.id.tvName) == "btc" }
        // The quote of the 20 filled in first is in before the user types (a late one would stand for the typed amount).
        AppStart.runUntil("the first quote") { activity.viewModel.quoteLiveData.value != null }
        type(convert, R.id.edtAmount, amount)
        return convert
    }

    /** Bitcoin for 100 USD, quoted, up to the receiving address. */
    private fun toAddress(activity: DrareRaActivity): DrareRaReceivingAddressFragment {
        val convert = buy(activity, "100")
        // 100 USD gives a total of 106.00 usd; waiting for that total makes sure Next uses the
        // quote for the typed amount.
        AppStart.runUntil("the quote") { text(convert, R.id.tvTotal) == "106.00 usd" }
        convert.requireView().findViewById<View>(R.id.btnNext).performClick()
        return DrareRaFlow.screen(activity, DrareRaReceivingAddressFragment::class.java)
    }

    /** Then [btcAddress] receiving it, up to the payment screen. */
    private fun toPayment(activity: DrareRaActivity): DrareRaMakePaymentFragment {
        val address = toAddress(activity)
        type(address, R.id.etAddress, btcAddress)
        address.requireView().findViewById<View>(R.id.btnNext).performClick()
        return DrareRaFlow.screen(activity, DrareRaMakePaymentFragment::class.java)
    }

    @Test
    fun theDefaultCurrencyIsChosen() {
        completeProfile()
        val activity = DrareRaFlow.open(email)
        // Goes straight to the currency chooser through its navigation action instead of a button.
        DrareRaFlow.screen(activity, DrareRaHomeFragment::class.java).findNavController()
            .navigate(R.id.action_drareRaHomeFragment_to_drareRaChooseDefaultCurrencyFragment)
        val list = DrareRaFlow.screen(activity, DrareRaChooseDefaultCurrencyFragment::class.java).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val gbp = AppStart.row(list, "Pound Sterling")
        // The row's centre in the list's coordinates, since a child's left and top are relative to
        // its parent.
        val x = gbp.left + gbp.width / 2f
        val y = gbp.top + gbp.height / 2f
        val down = SystemClock.uptimeMillis()
        // A down event and an up event 50 ms apart at that point tap the row through the list's
        // touch handling.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Choosing a currency is expected to return to the home fragment.
        DrareRaFlow.screen(activity, DrareRaHomeFragment::class.java)
        assertEquals("gbp", activity.viewModel.defaultCurrency.code)
    }

    @Test
    fun anAmountIsConvertedToAQuote() {
        completeProfile()
        val convert = buy(DrareRaFlow.open(email), "100")
        // 100 USD at 40000 USD per BTC is 100 / 40000 = 0.00250 btc.
        AppStart.runUntil("the quote") { text(convert, R.id.tvEstimate) == "~ 0.00250 btc @ 40000 usd" }
        assertEquals("106.00 usd", text(convert, R.id.tvTotal))
        assertEquals("4.50 usd", text(convert, R.id.tvFee))
    }

    @Test
    fun anAmountUnderTheMinimumIsRefused() {
        completeProfile()
        val activity = DrareRaFlow.open(email)
        val convert = buy(activity, "10")
        // 10 is below the 20 usd minimum, so the error shows before Next is pressed.
        AppStart.runUntil("the minimum shown") { text(convert, R.id.tvError) == "The minimum amount is 20 usd." }
        convert.requireView().findViewById<View>(R.id.btnNext).performClick()
        assertEquals("The minimum amount is 20 usd.", ShadowToast.getTextOfLatestToast())
        // After the refused Next, the flow is still on the home fragment.
        DrareRaFlow.screen(activity, DrareRaHomeFragment::class.java)
    }

    @Test
    fun anIncompleteProfileIsCompleted() {
        // Without a stored profile, opening lands on the profile form.
        val activity = DrareRaFlow.open(email)
        val form = DrareRaFlow.screen(activity, DrareRaUpdateProfileFragment::class.java)
        // The country field shows Germany once the country list has loaded.
        AppStart.runUntil("the countries") { text(form, R.id.edtCountry) == "Germany" }
        type(form, R.id.edtFirstName, "Ben")
        type(form, R.id.edtLastName, "Ode")
        type(form, R.id.edtBirthday, "1990-3-7")
        type(form, R.id.edtStreet, "Hauptstr. 1")
        type(form, R.id.edtTown, "Berlin")
        type(form, R.id.edtPostCode, "10115")
        form.requireView().findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting finishes the activity, and the restarted DrareRaActivity is then followed.
        AppStart.runUntil("the screen restarted") { activity.isFinishing }
        AppStart.follow(activity, DrareRaActivity::class.java)
        // getValue throws if no profile was stored for the email.
        val profile = AppStart.server.drareRa.profiles.getValue(email)
        assertEquals("Ben", profile.get("firstName").asString)
        assertEquals("Germany", profile.getAsJsonObject("address").get("country").asString)
    }

    @Test
    fun theReceivingAddressIsSet() {
        completeProfile()
        val activity = DrareRaFlow.open(email)
        val address = toAddress(activity)
        assertEquals("BTC destination address", text(address, R.id.tvDestinationAddress))
        // An Ethereum-style address is typed for a BTC destination.
        type(address, R.id.etAddress, "0x52908400098527886E0F7030069857D2E4169EE7")
        address.requireView().findViewById<View>(R.id.btnNext).performClick()
        // The same fragment instance is still current, so the address was refused and no
        // navigation happened.
        assertEquals(address, DrareRaFlow.screen(activity, DrareRaReceivingAddressFragment::class.java))
        type(address, R.id.etAddress, btcAddress)
        address.requireView().findViewById<View>(R.id.btnNext).performClick()
        // The payment screen repeats the quote, 0.00250 BTC at 40000, in upper case.
        assertEquals("~ 0.00250 BTC @ 40000 USD", text(DrareRaFlow.screen(activity, DrareRaMakePaymentFragment::class.java), R.id.tvAmountAndRate))
        // The accepted address is the one the view model hands on.
        assertEquals(btcAddress, activity.viewModel.getWalletAddress())
    }

    @Test
    fun aSavedCardPaysAndTheTransactionShowsInHistory() {
        completeProfile()
        // One saved card, shown on the payment screen by its last four digits.
        AppStart.server.drareRa.cards[email] = mutableListOf(DrareRa.Card("card-1", "Visa", "4242"))
        val activity = DrareRaFlow.open(email)
        val payment = toPayment(activity)
        AppStart.runUntil("the saved card") { text(payment, R.id.tvName) == "Ending in 4242" }
        payment.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        val home = DrareRaFlow.screen(activity, DrareRaHomeFragment::class.java)
        // Confirming returns to the home fragment, which shows the new transaction in a
        // DrareRaTransactionDialog.
        val queued = child<DrareRaTransactionDialog>(home)
        // single() requires exactly one transaction stored for the email.
        val tx = AppStart.server.drareRa.transactions.getValue(email).single()
        assertEquals(btcAddress, tx.get("walletAddress").asString)
        assertEquals(tx.get("id").asString, text(queued, R.id.tvTransactionId))
        queued.dismiss()
        // Waiting until this dialog is gone makes the later child lookup find the detail dialog
        // and not this one.
        AppStart.runUntil("the dialog closed") { home.childFragmentManager.fragments.none { it is DrareRaTransactionDialog } }
        // The history pulled down: its refresh listener reloads it.
        val history = child<DrareRaTransactionsFragment>(home)
        // The listener is read from SwipeRefreshLayout's private mListener field because the class
        // offers no getter, and onRefresh is then called directly without a swipe.
        val pull = history.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppStart.row(history.requireView().findViewById(R.id.recyclerView), "Buy BTC").performClick()
        val detail = child<DrareRaTransactionDialog>(home)
        assertEquals("pending", text(detail, R.id.tvStatus))
        // The detail shows the rate with two decimals, unlike the payment screen.
        assertEquals("0.00250 BTC @ 40000.00 USD", text(detail, R.id.tvQuoteAmount))
    }

    @Test
    fun anExpiredSessionClosesTheScreen() {
        val home = AppStart.reachHome()
        // Signs in from Home first so the app holds a session, which clearing the server's
        // sessions then invalidates before the activity opens.
        DrareRaFlow.signIn(home, email)
        AppStart.runUntil("signed in") { DrareRaService.isLoggedIn() }
        AppStart.server.drareRa.sessions.clear()
        val activity = AppStart.follow(home, DrareRaActivity::class.java)
        // Evaluated again on every poll, this collects the alerts with a showing dialog from the
        // activity and all nested fragments.
        val showing = { alerts(activity.supportFragmentManager).filter { it.dialog?.isShowing == true } }
        AppStart.runUntil("the error") { showing().isNotEmpty() }
        // Each failed call may show its error (in the order the answers come); the session's closes the screen.
        AppStart.runUntil("the screen closed") { showing().forEach { it.dismiss() }; activity.isFinishing }
    }

    /**
     * Depth-first: the alerts in this manager, plus those in every fragment's child manager, so
     * alerts shown by nested fragments are found too.
     */
    private fun alerts(fm: FragmentManager): List<AlertDialogFragment> =
        fm.fragments.filterIsInstance<AlertDialogFragment>() + fm.fragments.flatMap { alerts(it.childFragmentManager) }
}
