/*
 * Hosts a two-tab screen that holds a QR scanner and a QR generator in a ViewPager, and takes a
 * payment URI from the launching intent. Tab changes switch the toolbar icons. The sign-out icon
 * clears the stored MCASH_PAY_TOKEN and tells the generator fragment to refresh its login state.
 * The camera icon and the tab listener reach the fragments by their position in the fragment
 * manager.
 */
package com.fenbefen.wallet.screen.jalritro

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import app.config.AppFlags
import app.extensions.askPermission
import app.extensions.hide
import app.jalritro.scan.QrGeneratorFragment as QRGeneratorFragment
import app.jalritro.scan.ReceivePagerAdapter
import app.jalritro.scan.JalriTroScanFragment as ScanFragment
import app.setup.ViewIds
import app.settings.AppPreferences

class JalriTroActivity : BaseActivity() {

    companion object {
        /**
         * The activity only launches from the permission callback, so the scanner is never opened
         * without a camera request first. An empty paymentUri is still put as an extra.
         */
        fun startWithPermission(activity: FragmentActivity, paymentUri: String = "") {
            activity.askPermission(Manifest.permission.CAMERA) {
                val intent = Intent(activity, JalriTroActivity::class.java)
                intent.putExtra("PAYMENT_URI", paymentUri)
                activity.startActivity(intent)
            }
        }
    }

    var paymentUri = ""

    override fun getLayoutId(): Int
        = if (AppFlags.isProUser()) R.layout.activity_jalritro_pro else R.layout.activity_jalritro

    /**
     * Both getters cast by index, so they rely on the pager adapter having added the scanner first
     * and the generator second. They are only valid after setupViewPager has attached the pages.
     */
    private val scanFragment get() = supportFragmentManager.fragments[0] as ScanFragment

    val qrGeneratorFragment get() = supportFragmentManager.fragments[1] as QRGeneratorFragment

    override fun initViews() {
        setupViewPager()
        findViewById<ImageView>(ViewIds.imvBack).setOnClickListener { onBackPressed() }
        // Clearing the token to an empty string is what makes the tab listener hide this icon on
        // later tab switches. The hide call here only covers the current tab.
        findViewById<ImageView>(ViewIds.imvSignOut).setOnClickListener {
            qrGeneratorFragment.clearErrors()
            qrGeneratorFragment.clearForm()
            AppPreferences.putString("MCASH_PAY_TOKEN", "")
            qrGeneratorFragment.updateLoginVisibility()
            hide(findViewById<ImageView>(ViewIds.imvSignOut))
        }
        findViewById<ImageView>(ViewIds.imvCamera).setOnClickListener { scanFragment.resumeScanner() }

        // The extra is read first, and then intent data overrides it when present, so a deep-link
        // URI takes priority over the extra.
        intent.getStringExtra("PAYMENT_URI")?.let { paymentUri = it }
        handleIntent(intent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }

    private fun handleIntent(intent: Intent?) {
        intent?.data?.let {
            paymentUri = it.toString()
        }
    }

    private fun setupViewPager() {
        val pagerAdapter = ReceivePagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter
        findViewById<MidasTabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))
        findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = 1

        findViewById<MidasTabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(ViewIds.viewPager)) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<MidasTabLayout>(ViewIds.tabLayout).setScrollPosition(tab.position, 0f, true)
                // Tab 0 shows the camera icon. Any other tab shows sign-out only if a token is
                // stored. For example, on tab 1 with an empty token both icons are GONE.
                findViewById<ImageView>(ViewIds.imvCamera).visibility = if (tab.position == 0) View.VISIBLE else View.GONE
                findViewById<ImageView>(ViewIds.imvSignOut).visibility = if (tab.position == 0 || AppPreferences.getString("MCASH_PAY_TOKEN", "").isEmpty()) View.GONE else View.VISIBLE
                if (tab.position == 0) {
                    qrGeneratorFragment.clearErrors()
                }
            }
        })
    }
}
