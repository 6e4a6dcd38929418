/*
 * Displays a wallet's network label, address, private key and seed words once the launcher has
 * passed a PIN check, and lets the user copy each value. The wallet arrives as a parcelable extra
 * keyed by the class name and is read lazily on first use in initViews. Screen capture is blocked
 * with FLAG_SECURE from initViews until onDestroy. Every copy schedules a clipboard wipe 30
 * seconds later on a shared handler.
 */
package com.fenbefen.wallet.screen.home.setting.walletsecurity

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.WindowManager
import app.approve.PinDialog
import app.config.AppFlags
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import kotlinx.android.synthetic.main.activity_view_wallet.*

class ViewWalletActivity : BaseActivity() {

    companion object Launcher {

        /**
         * The activity opens only when the PIN dialog reports true; a false result starts nothing.
         */
        fun start(context: Activity, wallet: WalletInfo) {
            PinDialog.show(context) {
                if (it) {
                    val intent = Intent(context, ViewWalletActivity::class.java)
                    intent.putExtra(WalletInfo::class.java.name, wallet)
                    context.startActivity(intent)
                }
            }
        }
    }

    // A missing extra throws NullPointerException whose message is the extras or the data string,
    // so the crash shows what the intent carried.
    val walletInfo by lazy {
        intent.getParcelableExtra<WalletInfo>(WalletInfo::class.java.name) ?: throw NullPointerException(
            intent.extras?.toString()
                ?: intent.dataString
        )
    }

    private val handler by lazy { Handler() }

    // A single shared Runnable instance, so removeCallbacks can find and cancel a pending wipe.
    private val clearClipboardTask by lazy { Runnable { ClipboardHelper.copyToClipboard("", "") } }

    override fun onDestroy() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        if (AppFlags.isProUser()) {
            return R.layout.activity_view_wallet_pro
        }

        return R.layout.activity_view_wallet
    }

    override fun initViews() {
        // Joins symbol and name with a dash, for example "BTC - Bitcoin"; an unknown network code
        // gives null, which leaves the label empty.
        tv_alias.text = Token.findByCode(walletInfo.network)?.let { listOf(it.symbol, it.name).joinToString(" - ") }
        tv_address.text = walletInfo.address
        tv_private_key.text = walletInfo.getPrivateKeyPlain()
        // A wallet without seed words hides the seed word view
        val seedWord = walletInfo.getSeedWordPlain() ?: ""
        // Null seed words are mapped to empty above, so both cases hide the view.
        if (seedWord.isEmpty()) {
            tv_seed_word.visibility = View.GONE
        } else {
            tv_seed_word.text = seedWord
        }

        iv_back.setOnClickListener { onBackPressed() }
        tv_address.setOnClickListener {
            copyToClipboard(getString(R.string.txt_address), tv_address.text.toString())
        }
        tv_private_key.setOnClickListener {
            copyToClipboard(getString(R.string.txt_private_key), tv_private_key.text.toString())
        }
        tv_seed_word.setOnClickListener {
            copyToClipboard(getString(R.string.txt_seed_word), tv_seed_word.text.toString())
        }

        // Keeps these secrets out of screenshots and non-secure displays for as long as the screen
        // is open.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun copyToClipboard(label: String, content: String) {
        ClipboardHelper.copyToClipboard(label, content)
        ToastHelper.showMessage(getString(R.string.msg_copy_alert, label))

        // launch task to clear clipboard after 30s
        handler.removeCallbacks(clearClipboardTask)
        // Cancelling the pending wipe before posting restarts the countdown, so copies at 0 s and
        // 20 s clear the clipboard at 50 s, not at 30 s.
        handler.postDelayed(clearClipboardTask, 30 * 1000L)
    }
}
