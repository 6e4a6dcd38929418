/*
 * Runs the PIN entry screen as a small state machine over three modes. initViews picks VERIFY when
 * a PIN is already stored and NEW otherwise, then binds the keyboard to the PinLayout so that each
 * finished entry arrives in onPinEntered. VERIFY moves to NEW on a valid PIN, NEW keeps the entry
 * and moves to CONFIRM, and CONFIRM saves the PIN only if it matches. Every mode change is
 * followed by updateTitle so the heading tracks the mode, and the outcome goes back on the
 * launching intent through setResult.
 */
package com.fenbefen.wallet.screen.pin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.config.AppFlags
import app.settings.AnimationHelper
import app.settings.LocaleContextWrapper
import app.settings.PinStorage
import app.settings.ToastHelper
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.MidasKeyboard
import com.fenbefen.wallet.view.customviews.PinLayout

class InputPinActivity : BaseActivity(), PinLayout.PinEntryListener {

    /**
     * VERIFY checks the stored PIN, NEW takes the first entry of a new PIN, and CONFIRM takes the
     * repeat.
     */
    private enum class PinMode { VERIFY, NEW, CONFIRM }

    private var pinMode: PinMode? = null
    /**
     * Holds the NEW entry until CONFIRM compares against it, and is reset to null on a mismatch.
     */
    private var firstPin: String? = null
    /**
     * Read from the launching intent; it hides the description, changes the NEW title and adds a
     * success toast.
     */
    private var updateMode = false
    /**
     * When set, the screen starts in NEW and back presses are ignored.
     */
    private var pinCover = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LocaleContextWrapper.wrapContext(
                newBase,
                LocaleContextWrapper.getSavedLanguage()
            )
        )
    }

    /**
     * A cover screen cannot be dismissed with back; otherwise it returns RESULT_CANCELED with the
     * accepted extra set on the intent.
     */
    override fun onBackPressed() {
        if (pinCover) {
            return
        }
        intent.putExtra(EXTRA_PIN_ACCEPTED, true)
        setResult(Activity.RESULT_CANCELED, intent)
        super.onBackPressed()
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.activity_pin_input_pro
        } else R.layout.activity_pin_input
    }

    override fun isAdsEnabled(): Boolean {
        return !AppFlags.isProUser()
    }

    override fun initViews() {
        setContentView(getLayoutId())
        updateMode = intent.getBooleanExtra(EXTRA_PIN_MODE_UPDATE, false)
        findViewById<TextView>(ViewIds.pinDescription).visibility =
            if (updateMode) View.GONE else View.VISIBLE
        // With a stored PIN the user must verify it first; with none the layout is switched to
        // update mode and entry starts at NEW.
        when {
            PinStorage.isPinSet() -> {
                pinMode = PinMode.VERIFY
            }

            else -> {
                val pinLayout = findViewById<PinLayout>(ViewIds.pinLayout)
                pinLayout.setIsPinUpdating(true)
                pinMode = PinMode.NEW
            }
        }
        // This runs after the choice above, so a cover forces NEW even when a PIN is stored and
        // skips verification.
        pinCover = intent.getBooleanExtra("pin_cover", false)
        if (pinCover) {
            pinMode = PinMode.NEW
            val pinLayout = findViewById<PinLayout>(ViewIds.pinLayout)
            pinLayout.setIsPinUpdating(true)
        }
        val pinLayout = findViewById<PinLayout>(ViewIds.pinLayout)
        val midasKeyboard: MidasKeyboard = findViewById<MidasKeyboard>(ViewIds.midasKeyboard)
        // Passing this activity as the listener routes every completed entry to onPinEntered.
        pinLayout.bindKeyboard(midasKeyboard, this)
        updateTitle()
    }

    override fun onPinEntered(pin: String, isValid: Boolean) {
        when (pinMode) {
            // The layout's isValid flag decides the outcome; when false the view shakes and the
            // mode stays at VERIFY.
            PinMode.VERIFY -> when {
                isValid -> {
                    pinMode = PinMode.NEW
                    val pinLayout = findViewById<PinLayout>(ViewIds.pinLayout)
                    pinLayout.setIsPinUpdating(true)
                    updateTitle()
                }

                else -> {
                    AnimationHelper.shakeView(this, findViewById<PinLayout>(ViewIds.pinLayout))
                }
            }

            // Any entry is accepted here and kept only for comparison in CONFIRM.
            PinMode.NEW -> {
                firstPin = pin
                pinMode = PinMode.CONFIRM
                updateTitle()
            }

            // If NEW took 1234, entering 1234 saves it, while 1243 shakes the view, clears
            // firstPin and returns to NEW, so both entries must be typed again.
            PinMode.CONFIRM -> when (pin) {
                firstPin -> {
                    // pin is a non-null String, so matching firstPin means firstPin is not null
                    // here.
                    PinStorage.savePin(firstPin!!)
                    returnPinAccepted()
                }

                else -> {
                    AnimationHelper.shakeView(this, findViewById<PinLayout>(ViewIds.pinLayout))
                    firstPin = null
                    pinMode = PinMode.NEW
                    updateTitle()
                }
            }

            else -> {}
        }
    }

    /**
     * The toast is shown only in update mode, and finish closes the screen after the OK result is
     * set.
     */
    private fun returnPinAccepted() {
        if (updateMode) {
            val string = getString(R.string.txt_success)
            ToastHelper.showMessage(string)
        }
        intent.putExtra(EXTRA_PIN_ACCEPTED, true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * The NEW title depends on updateMode: pin_input_new for an update and txt_pin otherwise.
     */
    private fun updateTitle() {
        when (pinMode) {
            PinMode.VERIFY -> findViewById<TextView>(ViewIds.pinTitle).text =
                getString(R.string.pin_input_current)

            PinMode.NEW -> {
                if (updateMode) {
                    findViewById<TextView>(ViewIds.pinTitle).text = getString(R.string.pin_input_new)
                } else {
                    findViewById<TextView>(ViewIds.pinTitle).text = getString(R.string.txt_pin)
                }
            }

            PinMode.CONFIRM -> findViewById<TextView>(ViewIds.pinTitle).text =
                getString(R.string.pin_confirm)

            else -> {}
        }
    }

    companion object {
        private const val EXTRA_PIN_ACCEPTED = "com.fenbefen.wallet.EXTRA_PIN_ACCEPTED"
        private const val EXTRA_PIN_MODE_UPDATE = "com.fenbefen.wallet.EXTRA_PIN_MODE_UPDATE"

        /**
         * Lets callers build the update-mode extra with the same key this activity reads.
         */
        fun getPinModeUpdateExtra(): String {
            return EXTRA_PIN_MODE_UPDATE
        }

        /**
         * No extras are passed, so the starting mode depends only on whether a PIN is stored.
         */
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, InputPinActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Started with startActivity, so the caller receives no result from setResult.
         */
        fun startWithPinCover(activity: Activity, pin_cover: Boolean) {
            val intent = Intent(activity, InputPinActivity::class.java)
            intent.putExtra("pin_cover", pin_cover)
            activity.startActivity(intent)
        }

        fun startInUpdateMode(context: Context, updateMode: Boolean) {
            val intent = Intent(context, InputPinActivity::class.java)
            intent.putExtra(getPinModeUpdateExtra(), updateMode)
            context.startActivity(intent)
        }
    }
}
