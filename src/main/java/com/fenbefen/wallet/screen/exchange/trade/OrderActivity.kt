/*
 * Shows one market's orders for one exchange in two tabs, open and history. start packs the Market
 * as a parcelable extra and the Exchange as its ordinal, both keyed by class name. The activity
 * reads them back and picks OrderListFragment2 pages for VinexLending and OrderListFragment pages
 * for every other exchange. When destroyed, it disposes that exchange's account provider.
 */
package com.fenbefen.wallet.screen.exchange.trade

import android.content.Context
import android.content.Intent
import androidx.viewpager.widget.ViewPager
import app.config.AppFlags
import app.config.Exchange
import app.order.lending.TabPagerAdapter
import app.orderlist.OrderListFragment
import app.orderlist.OrderListFragment2
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.OrderStatus
import com.fenbefen.wallet.view.customviews.MidasTabLayout

class OrderActivity : BackButtonActivity() {

    companion object {
        fun start(context: Context, market: Market, exchange: Exchange) {
            context.startActivity(Intent(context, OrderActivity::class.java).apply {
                putExtra(Market::class.java.name, market)
                putExtra(Exchange::class.java.name, exchange.ordinal)
            })
        }
    }

    /**
     * Rebuilt from the ordinal written by start, so it relies on Exchange's declaration order:
     * ordinal 2 reads values()[2]. A missing extra reads as -1, which becomes null and makes the
     * !! throw.
     */
    private val exchange: Exchange by lazy {
        intent.getIntExtra(Exchange::class.java.name, -1)
            .takeIf { it != -1 }
            ?.let {
                Exchange.values()[it]
            }!!
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_order_pro else R.layout.activity_order
    }

    override fun initViews() {
        setupTabs()
    }

    private fun setupTabs() {
        // A missing market throws, with the intent extras as the message, or the data string when
        // there are no extras.
        val market = intent.getParcelableExtra<Market>(Market::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)
        val adapter = TabPagerAdapter(supportFragmentManager).apply {
            val openedOrdersTab = getString(R.string.open_order)
            val historyOrdersTab = getString(R.string.order_history)
            if (exchange == Exchange.VinexLending) {
                addFragment(openedOrdersTab, OrderListFragment2.newInstance(OrderStatus.OPENED.id, market, exchange))
                addFragment(historyOrdersTab, OrderListFragment2.newInstance(OrderStatus.HISTORY.id, market, exchange))
            } else {
                addFragment(openedOrdersTab, OrderListFragment.newInstance(OrderStatus.OPENED.id, market, exchange))
                addFragment(historyOrdersTab, OrderListFragment.newInstance(OrderStatus.HISTORY.id, market, exchange))
            }
        }
        findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = adapter.count
        findViewById<MidasTabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))
    }

    /**
     * Disposal happens before super.onDestroy, and nothing is disposed when the exchange has no
     * account provider.
     */
    override fun onDestroy() {
        exchange.accountProvider?.dispose()
        super.onDestroy()
    }
}
