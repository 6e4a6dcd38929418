/*
 * Opens the lucky wheel screen only when DeviceSecurity does not flag the device, and otherwise
 * shows an error dialog on the calling activity; the activity itself only supplies
 * activity_luckywheel and sets up no views.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import app.config.DeviceSecurity
import app.extensions.showError

class LuckyWheelActivity : BaseActivity() {

    companion object {
        fun launch(context: FragmentActivity) {
            // The check runs before any Intent is built, so on a flagged device the activity is
            // never started and the error is posted through runOnUiThread.
            if (DeviceSecurity.isDeviceCompromised()) {
                context.runOnUiThread { showUnsupportedError(context) }
                return
            }

            val intent = Intent(context, LuckyWheelActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Wraps the localized message in an Exception so the shared showError extension can show
         * it in the caller's fragment manager.
         */
        private fun showUnsupportedError(context: FragmentActivity) {
            val message = context.getString(R.string.msg_luckywheel_unsupported)
            val exception = Exception(message)
            val manager = context.supportFragmentManager
            exception.showError(manager)
        }
    }

    override fun initViews() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_luckywheel
    }
}
