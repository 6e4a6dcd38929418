/*
 * Hosts a two-tab pager: the first tab is titled with the Binance bridge exchange's display name
 * and holds BinanceBridgeSwapFragment, and the second holds BinanceBridgeHistoryFragment under the
 * history title. Swiping is turned off, so the user switches pages only through the tab strip, and
 * ads are disabled on this screen.
 */
package com.fenbefen.wallet.screen.home.swap.binancebridgeswap

import app.order.lending.TabPagerAdapter
import android.content.Context
import android.content.Intent
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import app.config.Exchange
import kotlinx.android.synthetic.main.activity_bridge_swap.*
import app.swap.history.BinanceBridgeHistoryFragment
import app.swap.history.BinanceBridgeSwapFragment

class BridgeSwapActivity : BackButtonActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BridgeSwapActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_bridge_swap

    override fun initViews() {
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.add(Exchange.BinanceBridge.displayName, BinanceBridgeSwapFragment.createFragment())
        adapter.add(getString(R.string.history), BinanceBridgeHistoryFragment.newInstance())

        // The adapter must be set before setupWithViewPager, because the tab layout builds its
        // tabs from the adapter's titles.
        pager.adapter = adapter
        tabLayout.setupWithViewPager(pager)
        // With swiping disabled, the swap form can't be left by an accidental horizontal drag.
        // Pages change only by tapping a tab.
        pager.setSwipeDisabled(true)
    }

    override fun isAdsEnabled(): Boolean {
        return false
    }
}
