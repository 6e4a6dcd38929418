/*
 * Shows FIO requests in three tabs: pending, sent and completed. Each tab is a FioRequestFragment
 * built for one FioRequestStatus, paged by a ViewPager that a MidasTabLayout mirrors. The close
 * button finishes the screen.
 */
package com.fenbefen.wallet.screen.fio

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import app.config.AppFlags
import app.fio.request.FioRequestFragment
import app.order.lending.TabPagerAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.MidasTabLayout

class FioRequestManagerActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(
                Intent(context, FioRequestManagerActivity::class.java)
            )
        }
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_fio_request_manager_pro else R.layout.activity_fio_request_manager
    }

    override fun initViews() {
        findViewById<ImageView>(ViewIds.closeButton).setOnClickListener(::onCloseClicked)
        findViewById<ViewPager>(ViewIds.fioPager).adapter = TabPagerAdapter(supportFragmentManager).apply {
            addFragment(getString(R.string.pending), FioRequestFragment.Factory.createInstance(FioRequestStatus.PENDING))
            addFragment(getString(R.string.txt_sent), FioRequestFragment.Factory.createInstance(FioRequestStatus.SENT))
            addFragment(getString(R.string.txt_completed), FioRequestFragment.Factory.createInstance(FioRequestStatus.COMPLETED))
        }
        // The fixed limit of 3 matches the three pages added above, so every tab stays loaded, and
        // a fourth page would fall outside it.
        findViewById<ViewPager>(ViewIds.fioPager).offscreenPageLimit = 3
        // The link is made after the adapter is set, so the tab layout picks up all three pages.
        findViewById<MidasTabLayout>(ViewIds.fioTabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.fioPager))
    }

    private fun onCloseClicked(v: View) {
        finish()
    }
}
