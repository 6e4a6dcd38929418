/*
 * Checks that, with biometrics switched on and a PIN saved, the PIN dialog opens the biometric
 * prompt by itself, and a matching finger then calls back with true and closes the dialog without
 * any digit being typed.
 */
package app.approve

import androidx.biometric.matchEnrolledFinger
import app.settings.AppPreferences
import app.settings.PinStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BiometricHelperTest {

    @Test
    fun withBiometricsOnThePinDialogPromptsAndTheEnrolledFingerConfirmsIt() {
        val activity = startDialogHost()
        PinStorage.savePin("246810")
        AppPreferences.putBoolean("biometric_state", true)
        var result: Boolean? = null

        val dialog = PinDialog.show(activity) { result = it }
        // The prompt starts on its own a moment after the dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The prompt runs as a fragment on the activity's manager, and this commits it before the
        // finger is matched.
        activity.supportFragmentManager.executePendingTransactions()

        matchEnrolledFinger(activity)
        // Idling again lets any work posted by the match run before result and isShowing are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertEquals(true, result)
        assertFalse(dialog.isShowing)
    }
}
