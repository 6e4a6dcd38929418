/*
 * Full-screen PIN lock dialog that reports success or cancellation through a Boolean callback. A
 * correct PIN reaches onComplete, which dismisses and calls back true, and back press calls back
 * false; BiometricHelper is given this dialog as its completion listener. From the third failed
 * PIN on, it saves a block time, starts PinBlockActivity and listens for a local close_pin_dialog
 * broadcast that dismisses the dialog and opens HomeActivity. The failure count and block time
 * live in AppPreferences, so onCreate restores them.
 */
package app.approve

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.settings.AppPreferences
import app.settings.AnimationHelper
import app.extensions.isDialogProTheme
import app.keypad.PinKeypadListener
import livedata.AppEventHub
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.pin.PinBlockActivity
import com.fenbefen.wallet.view.customviews.MidasKeyboard
import com.fenbefen.wallet.view.customviews.PinLayout
import util.data.delay
import kotlin.math.min

class PinDialog(val activity: Activity) : Dialog(activity, R.style.fullScreenConfirmDialog), PinLayout.PinEntryListener,
                                                                     PinKeypadListener {

    /**
     * Must be set before back press or onComplete; of the constructors, only the two-argument one
     * sets it.
     */
    lateinit var callback: (Boolean) -> Unit
    private val presenter: BiometricHelper by lazy {
        BiometricHelper(activity as FragmentActivity).apply {
            setAuthCompletion(this@PinDialog)
        }
    }
    var blocked = false
    /**
     * Hides the keypad's biometric key whenever the biometric event hub emits.
     */
    private val biometricObserver = Observer<Any?> {
        findViewById<MidasKeyboard>(ViewIds.masKeyboard)!!.setBiometricVisible(false)
    }
    /**
     * Loaded from pin_block_count in onCreate and saved after each failure, so the count outlives
     * the dialog.
     */
    private var failedAttempts = 0
    // Lock durations in seconds, indexed by the number of failed attempts
    private val lockDurations = longArrayOf(0, 0, 0, 30, 30, 900, 900, 900, 60 * 60, 60 * 60)
    /**
     * Registered only when a block starts; unregistered in onDetachedFromWindow.
     */
    private val unlockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dismiss()
            HomeActivity.launcher.start(activity)
        }
    }

    override fun onFailure() {
        val ownerActivity = getOwnerActivity() ?: return
        AnimationHelper.shakeView(ownerActivity, findViewById<PinLayout>(ViewIds.pinLayout))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppEventHub.biometricEvent().observe(activity as AppCompatActivity, biometricObserver)

        // When biometrics are enabled, the prompt starts automatically through delay(0.1) once the
        // dialog is attached.
        if (AppPreferences.getBoolean("biometric_state")) {
            delay(0.1) {
                presenter.authenticate()
            }
        }
    }

    constructor(activity: Activity, callback: (Boolean) -> Unit) : this(activity) {
        setOwnerActivity(activity)
        this.callback = callback
    }

    override fun onBackPressed() {
        if (blocked) return

        dismiss()
        callback.invoke(false)
    }

    override fun onComplete() {
        val ownerActivity = getOwnerActivity() ?: return
        // Dismissal is skipped if the activity is finishing, but the callback still receives true.
        ownerActivity.runOnUiThread {
            if (!ownerActivity.isFinishing) {
                this@PinDialog.dismiss()
            }
            this@PinDialog.callback.invoke(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(if (isDialogProTheme(this)) R.layout.dialog_pin_pro else R.layout.dialog_pin)

        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val container = findViewById<PinLayout>(ViewIds.pinLayout)!!
        container.bindKeyboard(findViewById(ViewIds.masKeyboard), this)
        findViewById<MidasKeyboard>(ViewIds.masKeyboard)!!.invalidate()

        val unblockTime = AppPreferences.getLong("pin_block_time")
        val now = System.currentTimeMillis()

        failedAttempts = AppPreferences.getInt("pin_block_count")
        // Re-enters the block if the saved unblock time is later than 20 ms before now.
        if (unblockTime > now - 20) {
            registerBlockReceiver()
        }

        if (AppPreferences.getBoolean("biometric_state")) {
            findViewById<MidasKeyboard>(ViewIds.masKeyboard)!!.setBiometricVisible()
        }

        AppEventHub.biometricEvent().observe(activity as AppCompatActivity, biometricObserver)
    }

    override fun onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(unlockReceiver)
        AppEventHub.biometricEvent().removeObserver(biometricObserver)
        super.onDetachedFromWindow()
    }

    override fun onPinEntered(pin: String, success: Boolean) {
        // The BIOMETRIC value opens the biometric prompt instead of being checked as a PIN.
        if (pin == "BIOMETRIC") {
            presenter.authenticate()
        } else {
            if (success) {
                // Success clears the failure count and stores the current time as pin_block_time,
                // so a later onCreate compares against a past time.
                AppPreferences.putInt("pin_block_count", 0)
                AppPreferences.putLong("pin_block_time", System.currentTimeMillis())
                onComplete()
            } else {
                // Without an owner activity, a failure is not counted.
                val activity = getOwnerActivity() ?: return
                AnimationHelper.shakeView(activity, findViewById<PinLayout>(ViewIds.pinLayout))
                failedAttempts += 1
                AppPreferences.putInt("pin_block_count", failedAttempts)

                // Lock length is lockDurations at min(failedAttempts, 8), converted to
                // milliseconds after now: the third failure adds 30 000, the fifth 900 000, and
                // the eighth and later 3 600 000.
                if (failedAttempts >= 3) {
                    AppPreferences.putLong(
                        "pin_block_time",
                        System.currentTimeMillis() + lockDurations[min(failedAttempts, 8)] * 1000
                    )
                    registerBlockReceiver()
                }
            }
        }
    }

    /**
     * Opens PinBlockActivity and waits for the close_pin_dialog local broadcast, which dismisses
     * this dialog and starts HomeActivity.
     */
    private fun registerBlockReceiver() {
        val context = getContext()

        PinBlockActivity.start(context)

        LocalBroadcastManager.getInstance(context).registerReceiver(
            unlockReceiver,
            IntentFilter("close_pin_dialog")
        )
    }

    companion object {

        /**
         * Shows the dialog only if the activity is not finishing, but returns it either way.
         */
        fun show(activity: Activity, callback: (Boolean) -> Unit): PinDialog {
            val dialog = PinDialog(activity, callback)

            if (!activity.isFinishing) {
                dialog.show()
            }

            return dialog
        }
    }
}
