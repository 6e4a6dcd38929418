/*
 * Checks the PIN confirmation dialog built through its Builder: build shows it on the
 * FragmentManager, the confirm button hands the typed text to the action and removes the dialog,
 * and the close button removes it without calling the action.
 */
package app.approve

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import app.setup.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinConfirmDialogTest {

    @Test
    fun confirmHandsTheTypedPinToTheActionAndCloseDoesNot() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager
        var entered: String? = null

        // As the settings screen opens it before a backup or restore.
        val dialog = PinConfirmDialog.Builder(manager).setAction { entered = it }.build()
        manager.executePendingTransactions()
        idleMainLooper()
        assertTrue(dialog.dialog!!.isShowing)

        // No PIN is saved in this test, yet confirm still passes the typed text on unchanged.
        dialog.requireView().findViewById<EditText>(ViewIds.pinInput).setText("246810")
        dialog.requireView().findViewById<Button>(ViewIds.confirmButton).performClick()
        idleMainLooper()
        assertEquals("246810", entered)
        assertFalse(dialog.isAdded)

        entered = null
        val second = PinConfirmDialog.Builder(manager).setAction { entered = it }.build()
        manager.executePendingTransactions()
        second.requireView().findViewById<ImageButton>(ViewIds.closeButton).performClick()
        idleMainLooper()
        // entered was reset to null beforehand, so null here shows that close never called the
        // action.
        assertNull(entered)
        assertFalse(second.isAdded)
    }
}
