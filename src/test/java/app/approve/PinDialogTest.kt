/*
 * Checks the keypad PIN dialog against a PIN saved in PinStorage. Typing the right six digits
 * calls back with true, closes the dialog and leaves the "pin_block_count" preference at 0. A
 * wrong entry calls nothing, keeps the dialog open and raises that count to 1.
 */
package app.approve

import android.widget.Button
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinDialogTest {

    /**
     * Indexed by digit value, so digitKeys[3] is the id of the 3 key.
     */
    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    private fun PinDialog.type(pin: String) {
        // it - '0' turns a digit character into its index, for '4' giving 4; a non-digit character
        // would fall outside the array.
        pin.forEach { findViewById<Button>(digitKeys[it - '0']).performClick() }
        idleMainLooper()
    }

    @Test
    fun theRightPinConfirmsAndClosesTheDialog() {
        val activity = startDialogHost()
        PinStorage.savePin("246810")
        var result: Boolean? = null

        val dialog = PinDialog.show(activity) { result = it }
        idleMainLooper()
        assertTrue(dialog.isShowing)

        dialog.type("246810")

        assertEquals(true, result)
        assertFalse(dialog.isShowing)
        assertEquals(0, AppPreferences.getInt("pin_block_count"))
    }

    @Test
    fun aWrongPinIsRefusedAndCounted() {
        val activity = startDialogHost()
        PinStorage.savePin("246810")
        var result: Boolean? = null

        val dialog = PinDialog.show(activity) { result = it }
        idleMainLooper()
        dialog.type("111111")

        // A wrong PIN does not call the callback at all, so result stays null rather than becoming
        // false.
        assertNull(result)
        assertTrue(dialog.isShowing)
        assertEquals(1, AppPreferences.getInt("pin_block_count"))
    }
}
