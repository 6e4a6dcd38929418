/*
 * Hosts a two-page tabbed screen with an exchange page and a history page. Each page is a fragment
 * held by a TabPagerAdapter, which a ViewPager shows and a MidasTabLayout mirrors as tabs. The
 * layout is picked by the pro flag, so both layouts must contain the back button, ad view, pager
 * and tab layout that are looked up through ViewIds.
 */
package com.fenbefen.wallet.screen.exchange.swft

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import app.config.AppFlags
import app.order.lending.TabPagerAdapter
import app.setup.ViewIds
import app.cyrivo.SwftExchangeFragment
import app.cyrivo.SwftHistoryFragment
import com.google.android.gms.ads.AdView
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.MidasTabLayout

class SwftActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SwftActivity::class.java))
        }
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_paging_pro else R.layout.activity_paging
    }

    override fun initViews() {
        findViewById<AppCompatImageView>(ViewIds.backButton).setOnClickListener(::onBackClicked)
        loadAd(findViewById<AdView>(ViewIds.adView))

        // Tabs
        val adapter = TabPagerAdapter(supportFragmentManager).apply {
            addFragment(getString(R.string.txt_exchange), SwftExchangeFragment())
            addFragment(getString(R.string.history), SwftHistoryFragment())
        }
        findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        // Keeping adapter.count pages offscreen (two here) means neither fragment is torn down
        // while the user switches tabs.
        findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = adapter.count
        // This runs after the adapter is set, so the tab layout links to a pager that already has
        // both pages.
        findViewById<MidasTabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }
}
