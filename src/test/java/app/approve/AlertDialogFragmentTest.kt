/*
 * Runs AlertDialogFragment through the showError and showMessageDialog extensions under
 * Robolectric and reads the shown views by their ids. An error alert carries the error title, the
 * throwable's message, a type icon and a single OK button that passes the alert to the listener
 * and removes it. A second error while one is up must not add a second alert. A message dialog
 * shows its text as the title, hides the empty message and button row, and reports dismissal;
 * without a type, the icon is hidden.
 */
package app.approve

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import app.extensions.showError
import app.extensions.showMessageDialog
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertDialogFragmentTest {

    /**
     * Shows are asynchronous: the pending transaction and the main looper both run before the
     * fragment is found by the tag it is added under.
     */
    private fun shownAlert(manager: FragmentManager): AlertDialogFragment {
        manager.executePendingTransactions()
        idleMainLooper()
        return manager.findFragmentByTag(AlertDialogFragment::class.toString()) as AlertDialogFragment
    }

    @Test
    fun showErrorOpensAnErrorAlertWhoseOkButtonRunsTheListenerAndCloses() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager
        var closedBy: AlertDialogFragment? = null

        // showError takes the throwable as an argument here; the second test uses its extension
        // form.
        showError(RuntimeException("Node unreachable"), manager) { closedBy = it }
        val alert = shownAlert(manager)
        val view = alert.requireView()

        assertTrue(alert.dialog!!.isShowing)
        assertEquals(activity.getString(R.string.txt_error), view.findViewById<TextView>(ViewIds.tvTitle).text.toString())
        assertEquals("Node unreachable", view.findViewById<TextView>(ViewIds.tvMessage).text.toString())
        // The error alert shows its type icon.
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.imvType).visibility)
        val buttons = view.findViewById<LinearLayout>(ViewIds.layoutButtons)
        assertEquals(1, buttons.childCount)
        val ok = buttons.getChildAt(0) as Button
        assertEquals(activity.getString(R.string.btn_ok), ok.text.toString())

        // The looper is idled again so the button's removal of the fragment has taken effect
        // before the checks.
        ok.performClick()
        idleMainLooper()

        // The listener receives the alert that was closed.
        assertEquals(alert, closedBy)
        assertNull(manager.findFragmentByTag(AlertDialogFragment::class.toString()))
    }

    @Test
    fun aSecondErrorWhileOneIsShownOpensNoSecondAlert() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager

        // The first alert is made visible before the second error is raised.
        RuntimeException("first").showError(manager)
        shownAlert(manager)
        RuntimeException("second").showError(manager)
        manager.executePendingTransactions()

        // Exactly one AlertDialogFragment is in the manager, so the second error did not add
        // another.
        assertEquals(1, manager.fragments.count { it is AlertDialogFragment })
    }

    @Test
    fun messageDialogShowsTheMessageAsTitleHidesTheEmptyPartsAndReportsDismissal() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager
        var dismissed = false

        showMessageDialog("Transaction sent", manager, DialogType.SUCCESS) { dismissed = true }
        val alert = shownAlert(manager)
        val view = alert.requireView()

        assertEquals("Transaction sent", view.findViewById<TextView>(ViewIds.tvTitle).text.toString())
        // With only a title given, the message view is hidden rather than left empty.
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.tvMessage).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.imvType).visibility)
        // A message dialog has no buttons, so it can only be dismissed.
        assertEquals(0, view.findViewById<LinearLayout>(ViewIds.layoutButtons).childCount)

        // Dismissed from code, not by a button; the dismissal callback still runs.
        alert.dismiss()
        idleMainLooper()
        assertTrue(dismissed)
    }

    @Test
    fun withoutATypeTheIconIsHidden() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager

        "Note".showMessageDialog(manager)
        val view = shownAlert(manager).requireView()

        assertEquals(View.GONE, view.findViewById<View>(ViewIds.imvType).visibility)
        // The title stays visible whether or not a type is given.
        assertFalse(view.findViewById<View>(ViewIds.tvTitle).visibility == View.GONE)
    }
}
