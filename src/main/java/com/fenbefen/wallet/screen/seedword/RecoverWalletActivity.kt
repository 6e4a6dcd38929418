/*
 * Hosts recovery for one network, either as a full wallet or as a watch-only address, in one or
 * two tabs. The network arrives as a CoinType ordinal. The tab set depends on pin-recover mode and
 * on whether a wallet already exists for that network. Activity results go to the open fragment,
 * and backing out of pin recovery is broadcast to local listeners. The window is marked secure in
 * initViews and cleared again in onDestroy.
 */
package com.fenbefen.wallet.screen.seedword

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.config.AppFlags
import app.config.CoinType
import app.order.lending.TabPagerAdapter
import app.wallet.NetworkWallet

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity

import android.view.View
import android.view.WindowManager

import kotlinx.android.synthetic.main.activity_recover_wallet.*

import recovery.RecoverWalletFragment

@SuppressLint("CheckResult")
class RecoverWalletActivity : BaseActivity() {

    private val network by lazy {
        // A missing extra gives -1, which becomes null and fails at the !!. Any other value
        // indexes CoinType.values(), so callers must pass an ordinal.
        val networkId = intent.getIntExtra(CoinType::class.java.name, -1).takeUnless { it == -1 }
        networkId?.let { CoinType.values()[it] }!!
    }
    private val isPinRecover: Boolean by lazy {
        intent.getBooleanExtra("pin_recover", false)
    }

    companion object {
        /**
         * Pin recovery always targets ETH and reports back through the request code.
         */
        fun startForPinRecover(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, RecoverWalletActivity::class.java)
            intent.putExtra("pin_recover", true)
            intent.putExtra(CoinType::class.java.name, CoinType.ETH.ordinal)
            activity.startActivityForResult(intent, requestCode)
        }

        fun start(context: Context, network: CoinType, watchAddress: Boolean = false) {
            val intent = Intent(context, RecoverWalletActivity::class.java)
            intent.putExtra("IS_WATCH_ADDRESS", watchAddress)
            intent.putExtra(CoinType::class.java.name, network.ordinal)
            context.startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val f = tabContainer.adapter as TabPagerAdapter
        // Results go to the fragment under the selected tab, since the adapter keeps its fragments
        // in tab order.
        f.fragments[tabWallet.selectedTabPosition].onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (intent.getBooleanExtra("pin_recover", false)) {
            // Lets local listeners know the user backed out of pin recovery.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("back_from_recover_activity"))
        }
    }

    override fun onDestroy() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.activity_recover_wallet_pro
        else
            R.layout.activity_recover_wallet
    }

    override fun initViews() {
        val hasWallet = NetworkWallet.findWalletFor(network.name)?.wallet != null

        val adapter = TabPagerAdapter(supportFragmentManager)

        // Pin recovery takes precedence over the wallet check and offers only the full wallet tab.
        // An existing wallet leaves only the watch-only tab. Otherwise both tabs are shown.
        if (isPinRecover) {
            adapter.addFragment(
                getString(R.string.txt_wallet),
                RecoverWalletFragment.createWatchOnly(false)
            )
        } else if (hasWallet) {
            adapter.addFragment(
                getString(R.string.txt_address),
                RecoverWalletFragment.createWatchOnly(true)
            )
        } else {
            adapter.addFragment(
                getString(R.string.txt_wallet),
                RecoverWalletFragment.createWatchOnly(false)
            )
            adapter.addFragment(
                getString(R.string.txt_address),
                RecoverWalletFragment.createWatchOnly(true)
            )
        }

        // With a single page the tab strip is hidden.
        tabWallet.visibility = if (adapter.count > 1) View.VISIBLE else View.GONE
        tabContainer.adapter = adapter
        tabWallet.setupWithViewPager(tabContainer)

        if (intent.getBooleanExtra("IS_WATCH_ADDRESS", false)) {
            // Jumps to the last tab, which holds the watch-only page whenever there is one: index
            // 1 with two pages, 0 with one.
            tabContainer.currentItem = adapter.count - 1
        }

        // FLAG_SECURE blocks screenshots and hides the screen content in recent-app previews while
        // recovery input may be on it.
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
