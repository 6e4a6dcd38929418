/*
 * Checks the signing confirmation sheet in its two uses. Its Builder takes title, amount,
 * receiver, fee, memo and an optional domain, and build shows it on the FragmentManager. The
 * confirm button opens a PinDialog, and only after the right PIN does the ConfirmCallback get
 * onConfirm and the sheet close. A domain turns on the dapp parts: a signing message naming the
 * domain and a delay choice, whose outcome is kept under "DAPP_CONFIRM_DELAY". The close icon
 * reports onDismiss instead.
 */
package app.approve

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.settings.AppPreferences
import app.settings.PinStorage
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignConfirmDialogTest {

    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    /**
     * Records each callback as a word in call order, so a test can tell a single confirm apart
     * from a confirm followed by a dismiss.
     */
    private class Answers : ConfirmCallback {
        val calls = mutableListOf<String>()
        override fun onConfirm() { calls += "confirm" }
        override fun onDismiss() { calls += "dismiss" }
    }

    private fun typeIntoPinDialog(pin: String) {
        // The confirm button opens the PIN dialog, not the test, so it is taken as the latest
        // dialog Robolectric has seen; the cast fails if any other dialog opened after it.
        val pinDialog = ShadowDialog.getLatestDialog() as PinDialog
        pin.forEach { pinDialog.findViewById<Button>(digitKeys[it - '0']).performClick() }
        idleMainLooper()
    }

    @Test
    fun sendConfirmShowsTheTransferAndConfirmsAfterTheRightPin() {
        val activity = startDialogHost()
        PinStorage.savePin("246810")
        val manager = activity.supportFragmentManager
        val answers = Answers()

        // As the send screen opens it.
        val dialog = SignConfirmDialog.Builder(manager)
            .setTitle("Sending assets from your wallet")
            .setAmount("1.5", "ETH")
            .setReceiver("0x52908400098527886E0F7030069857D2E4169EE7")
            .setFee("")
            .setMemo("")
            .setCallback(answers)
            .build()
        manager.executePendingTransactions()
        idleMainLooper()
        val view = dialog.requireView()

        assertEquals("Sending assets from your wallet", view.findViewById<TextView>(ViewIds.tvSuggest).text.toString())
        assertEquals("1.5", view.findViewById<TextView>(ViewIds.tvAmount).text.toString())
        assertEquals("ETH", view.findViewById<TextView>(ViewIds.tvAmountUnit).text.toString())
        assertEquals("0x52908400098527886E0F7030069857D2E4169EE7", view.findViewById<TextView>(ViewIds.tvSendTo).text.toString())
        // The empty fee and memo strings hide their rows, and with no domain set the delay row is
        // hidden as well.
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.viewFee).visibility)
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.viewMemo).visibility)
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.viewDelayConfirm).visibility)

        view.findViewById<Button>(ViewIds.btnConfirm).performClick()
        idleMainLooper()
        // The looper was idled after the click, so the PinDialog exists before the digits are
        // typed.
        typeIntoPinDialog("246810")

        // Exactly one callback arrives: the PIN step leads to onConfirm once, with no dismiss
        // after it.
        assertEquals(listOf("confirm"), answers.calls)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun aDappConfirmShowsTheDomainAndStoresTheChosenDelayAndCloseReportsDismiss() {
        val activity = startDialogHost()
        PinStorage.savePin("246810")
        val manager = activity.supportFragmentManager
        val answers = Answers()

        // As the dapp browser opens it for a signing request from a page.
        val dialog = SignConfirmDialog.Builder(manager).setTitle("Sign")
            .setAmount("0", "ETH").setReceiver("0x52908400098527886E0F7030069857D2E4169EE7").setFee("0.00042", "ETH")
            .setMemo("").setCallback(answers).setDomain("app.example.org").build()
        manager.executePendingTransactions()
        idleMainLooper()
        val view = dialog.requireView()

        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.viewDelayConfirm).visibility)
        assertTrue(view.findViewById<TextView>(ViewIds.tvSigningMessage).text.contains("app.example.org"))
        // Here the fee has a value and a unit, so its row shows, unlike the empty fee in the first
        // test.
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.viewFee).visibility)

        view.findViewById<Button>(ViewIds.btnConfirm).performClick()
        idleMainLooper()
        typeIntoPinDialog("246810")

        assertEquals(listOf("confirm"), answers.calls)
        // No delay was chosen: the page asks again next time.
        assertEquals(0L, AppPreferences.getJson("DAPP_CONFIRM_DELAY").getLong("app.example.org"))

        val closed = Answers()
        // Only title, callback and domain are set; amount, receiver, fee and memo are left out and
        // the sheet still builds.
        val second = SignConfirmDialog.Builder(manager).setTitle("Sign").setCallback(closed).setDomain("app.example.org").build()
        manager.executePendingTransactions()
        second.requireView().findViewById<ImageView>(ViewIds.imvClose).performClick()
        idleMainLooper()
        // Closing yields a single dismiss and no confirm.
        assertEquals(listOf("dismiss"), closed.calls)
        assertFalse(second.isAdded)
    }
}
