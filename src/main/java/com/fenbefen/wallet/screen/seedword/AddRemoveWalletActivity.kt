/*
 * Hosts three tabs for managing a profile's wallets and tokens: wallets, custom tokens and hidden
 * tokens. The profile must arrive in the intent under the Profile class name, and only the
 * hidden-token tab receives it. A start flag makes the screen open on the hidden-token tab instead
 * of the first one.
 */
package com.fenbefen.wallet.screen.seedword

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import app.order.lending.TabPagerAdapter
import app.tokenlist.AddRemoveWalletFragment
import app.tokenlist.CustomTokenFragment
import app.tokenlist.HiddenTokenFragment

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.Profile

import kotlinx.android.synthetic.main.activity_add_remove_wallet.*

import profile.ProfileManager

open class AddRemoveWalletActivity : BackButtonActivity() {

    companion object {
        /**
         * The default profile is read from ProfileManager when start is called, not when the
         * screen opens.
         */
        fun start(context: Context, openShowHideToken: Boolean = false, profile: Profile = ProfileManager.current) {
            val intent = Intent(context, AddRemoveWalletActivity::class.java)
            intent.putExtra("IS_OPEN_SHOW_HIDE_TOKEN", openShowHideToken)
            intent.putExtra(Profile::class.java.name, profile)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_remove_wallet
    }

    override fun isAdsEnabled(): Boolean {
        return false
    }

    override fun initViews() {
        // Without a profile extra this throws, with the intent's extras or its data string as the
        // message.
        val profile = (intent.getParcelableExtra<Parcelable>(Profile::class.java.name)
            ?: throw NullPointerException(intent.extras?.toString() ?: intent.dataString)) as Profile
        val adapter = TabPagerAdapter(supportFragmentManager)
        adapter.addFragment(
            getString(R.string.txt_wallet),
            AddRemoveWalletFragment()
        )
        adapter.addFragment(
            getString(R.string.txt_custom_token),
            CustomTokenFragment()
        )
        adapter.addFragment(
            getString(R.string.display_hide_tokens),
            HiddenTokenFragment.newInstance(profile)
        )

        tabContainer.adapter = adapter
        // With three pages and a limit of three, no page is dropped while swiping between the
        // tabs.
        tabContainer.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(tabContainer)

        if (intent.getBooleanExtra("IS_OPEN_SHOW_HIDE_TOKEN", false)) {
            // Index 2 is the hidden-token tab, the third one added.
            tabContainer.currentItem = 2
        }
    }

}
