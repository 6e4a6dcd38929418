/*
 * Blocks the app behind a screen until a stored block time passes, using a block time and a count
 * from AppPreferences. When the count is below 10 it counts down the remaining time and closes
 * itself at the end. At 10 or more it shows a warning with no countdown, which leaves recovery as
 * the way out. The recover button sets recovering and listens for a local broadcast, and while
 * recovering, any finish is deferred through finishPending until that broadcast arrives.
 */
package com.fenbefen.wallet.screen.pin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.config.AppFlags
import app.settings.AppPreferences
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.screen.seedword.RecoverWalletActivity

class PinBlockActivity : BaseActivity() {

    private var countDownTimer: PinBlockTimer? = null
    /**
     * recovering is true while the recover screen is open; finishPending records a finish that was
     * requested during that time.
     */
    var recovering = false
    var finishPending = false
    private val lockReceiver = PinBlockReceiver()

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.activity_pin_block_pro
        } else R.layout.activity_pin_block
    }

    override fun initViews() {
        findViewById<Button>(ViewIds.recoverButton).setOnClickListener { v ->
            recovering = true
            // Unregistering first keeps repeated taps from registering the same receiver twice.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver)
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(lockReceiver, IntentFilter("back_from_recover_activity"))
            RecoverWalletActivity.startForPinRecover(this, 100)
        }

        // The remaining block time, which is negative once the stored time has passed.
        val ms = AppPreferences.getLong("pin_block_time") - System.currentTimeMillis()
        val count = AppPreferences.getInt("pin_block_count")
        if (count >= 10) {
            findViewById<TextView>(ViewIds.warningTitle).text =
                getString(R.string.pin_block_warning_message)
            findViewById<TextView>(ViewIds.countdownText).visibility = View.GONE
        } else {
            // Less than a second left counts as expired, so the screen finishes or defers at once.
            val hasTime = ms >= 1000L
            if (hasTime) {
                restartTimer(ms)
            } else {
                finishOrDefer()
            }
            findViewById<TextView>(ViewIds.countdownText).visibility = View.VISIBLE
            // At a count of exactly 9, one below the permanent warning, a second warning title is
            // shown.
            if (count == 9) {
                findViewById<TextView>(ViewIds.warningTitle).text =
                    getString(R.string.pin_block_warning_title_2)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 matches the request code passed to startForPinRecover.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("close_pin_dialog"))
            finish()
        }
    }

    override fun onDestroy() {
        // Cancelling the timer stops onTick and onFinish from reaching a destroyed activity.
        countDownTimer?.cancel()
        countDownTimer = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver)
        super.onDestroy()
    }

    /**
     * super is not called, so back never closes this screen.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {

    }

    /**
     * Finishing during recovery would close the screen under the recover flow, so the finish is
     * only recorded.
     */
    private fun finishOrDefer() {
        if (!recovering) {
            finish()
        } else {
            finishPending = true
        }
    }

    /**
     * For example, 125 seconds gives 2 minutes and 5 seconds, shown as 02:05.
     */
    private fun formatDuration(seconds: Long): String {
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format("%02d:%02d", minutes, secs)
    }

    private fun startTimer(ms: Long) {
        countDownTimer = PinBlockTimer(ms).also { it.start() }
    }

    /**
     * Any running timer is cancelled first so that two countdowns never update the text at once.
     */
    private fun restartTimer(ms: Long) {
        val c = countDownTimer
        if (c != null) {
            c.cancel()
            countDownTimer = PinBlockTimer(ms).also { it.start() }
        } else {
            startTimer(ms)
        }
    }

    /**
     * The broadcast marks recovery as over and carries out any finish that was deferred meanwhile.
     */
    private inner class PinBlockReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            recovering = false
            if (finishPending) {
                finishOrDefer()
            }
        }
    }

    private inner class PinBlockTimer(ms: Long) : CountDownTimer(ms, 1000L) {
        override fun onFinish() {
            finishOrDefer()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the value, so 59999 ms shows as 00:59.
            findViewById<TextView>(ViewIds.countdownText).text =
                formatDuration(millisUntilFinished / 1000)
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PinBlockActivity::class.java)
            context.startActivity(intent)
        }
    }
}
