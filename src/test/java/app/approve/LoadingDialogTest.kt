/*
 * Checks the per-activity loading dialog. obtain returns the dialog cached for a context, and the
 * static show and dismiss act on that same instance. dismiss also drops it from the cache, so the
 * next obtain builds a new dialog.
 */
package app.approve

import android.view.View
import android.widget.TextView
import app.setup.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingDialogTest {

    @Test
    fun showOpensTheLoadingLayoutWithTheMessageAndDismissClosesIt() {
        val activity = startDialogHost()
        val dialog = LoadingDialog.obtain(activity)
        // A message set before the layout exists is applied once it is inflated.
        dialog.setMessage("Sending transaction")

        LoadingDialog.show(activity)
        // Idling runs anything show posted to the main thread before isShowing and the views are
        // read.
        idleMainLooper()

        assertTrue(dialog.isShowing)
        assertEquals("Sending transaction", dialog.findViewById<TextView>(ViewIds.loadingText).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(ViewIds.loadingIndicator).visibility)

        LoadingDialog.dismiss(activity)
        idleMainLooper()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun oneDialogPerContextUntilItIsDismissed() {
        val activity = startDialogHost()
        val first = LoadingDialog.obtain(activity)
        // A second obtain on the same activity gives back the same object rather than a new
        // dialog.
        assertSame(first, LoadingDialog.obtain(activity))

        LoadingDialog.show(activity)
        LoadingDialog.dismiss(activity)

        // No looper idling happens between dismiss and this obtain, so the cached dialog is
        // already gone by the time dismiss returns.
        assertNotSame(first, LoadingDialog.obtain(activity))
    }
}
