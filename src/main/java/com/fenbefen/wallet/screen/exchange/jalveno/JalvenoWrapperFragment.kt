/*
 * Hosts exchange and history tabs in a ViewPager linked to a tab layout, with the layout picked by
 * the pro flag; the pager is built once the fragment's context is ready.
 */
package com.fenbefen.wallet.screen.exchange.jalveno

import android.content.Context
import androidx.viewpager.widget.ViewPager
import app.jalveno.JalvenoExchangeFragment
import app.jalveno.JalvenoHistoryFragment
import app.config.AppFlags
import app.order.lending.TabPagerAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.view.customviews.MidasTabLayout

class JalvenoWrapperFragment : BaseFragment() {

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.activity_order_pro else R.layout.activity_order

    override fun onContextReady(context: Context) {
        setupViewPager()
    }

    private fun setupViewPager() {
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // its activity.
        val adapter = TabPagerAdapter(childFragmentManager)
        adapter.addFragment(getString(R.string.txt_exchange), JalvenoExchangeFragment())
        adapter.addFragment(getString(R.string.history), JalvenoHistoryFragment())

        requireView().findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        // The limit equals the page count, here 2, so both pages stay alive when the user switches
        // tabs.
        requireView().findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = adapter.count

        val tabLayout = requireView().findViewById<MidasTabLayout>(ViewIds.tabLayout)
        tabLayout.setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewPager))
    }

    companion object {
    }
}
