package com.fenbefen.wallet.screen.home

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.announcement.AnnouncementDialog
import app.coingecko.market.CoinListFragment
import app.config.CoinType
import app.settings.AppPreferences
import com.fenbefen.wallet.screen.luckywheel.LuckyWheelActivity
import app.setup.ViewIds
import app.wallet.tokens.WalletFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import dapp.DAppFragment
import livedata.AppEventHub
import unnamed.SettingFragment
import app.exchange.SwapWrapperFragment

/**
 * The main screen: a bottom navigation over the app's tabs. Entered from the splash (with the
 * launch extras and isLauncher), after a wallet import (CLEAR_TOP), from a push announcement and
 * from any screen that must restart the app's look (theme or language change).
 */
class HomeActivity : BaseActivity() {

    /** One bottom tab: the menu item id, its title and icon, and the fragment it shows. */
    private class Tab(
        val id: Int,
        @StringRes val title: Int,
        @DrawableRes val icon: Int,
        val create: () -> Fragment
    )

    /**
     * The tabs in bottom-bar order: the wallet (assets and transactions), the market, the
     * exchanges (SwapWrapperFragment), the DApp browser and the settings.
     */
    private val tabs: List<Tab> = listOf(
        Tab(TAB_WALLET, R.string.tab_wallet, R.drawable.ic_tab_wallet) { WalletFragment() },
        Tab(TAB_MARKET, R.string.tab_market, R.drawable.ic_tab_market) { CoinListFragment() },
        Tab(TAB_EXCHANGE, R.string.tab_exchange, R.drawable.ic_tab_exchange) { SwapWrapperFragment.create() },
        Tab(TAB_DAPP, R.string.tab_dapp, R.drawable.ic_tab_dapp) { DAppFragment() },
        Tab(TAB_SETTINGS, R.string.tab_settings, R.drawable.ic_tab_settings) { SettingFragment.newInstance() }
    )

    private var currentTab: Int = View.NO_ID

    override fun getLayoutId(): Int = R.layout.activity_home

    override fun initViews() {
        setupTabs()
        // Set to true by a wallet import (SeedWordConfirmActivity) and the wallet list screens.
        AppEventHub.getLiveData().observe(this) { changed ->
            if (changed == true) reloadWallets()
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A deep link (/dapps?url=) followed while the app was already running lands here.
        consumeDappLink()
        consumeLuckyLink()
    }

    private fun setupTabs() {
        val navigation = findViewById<BottomNavigationView>(ViewIds.bottomNavigation)
        navigation.menu.clear()
        tabs.forEachIndexed { index, tab ->
            navigation.menu.add(Menu.NONE, tab.id, index, tab.title).setIcon(tab.icon)
        }
        navigation.visibility = if (tabs.isNotEmpty()) View.VISIBLE else View.GONE
        navigation.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        tabs.firstOrNull()?.let { showTab(it.id) }
    }

    /**
     * Shows the fragment of the tab, creating it on first use (with optional arguments); the
     * other tabs' fragments are hidden, not destroyed, so they keep their state.
     */
    private fun showTab(id: Int, arguments: android.os.Bundle? = null) {
        val tab = tabs.firstOrNull { it.id == id } ?: return
        val tag = TAB_TAG_PREFIX + tab.id
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments
            .filter { it.tag?.startsWith(TAB_TAG_PREFIX) == true && it.tag != tag }
            .forEach { transaction.hide(it) }
        val existing = supportFragmentManager.findFragmentByTag(tag)
        if (existing == null) {
            val fragment = tab.create()
            if (arguments != null) fragment.arguments = arguments
            transaction.add(ViewIds.homeContainer, fragment, tag)
        } else {
            if (arguments != null) {
                // New arguments take effect when the fragment builds its view again; detached and
                // attached in one transaction, it would keep its view.
                existing.arguments = arguments
                supportFragmentManager.beginTransaction().detach(existing).commitNowAllowingStateLoss()
                transaction.attach(existing)
            }
            transaction.show(existing)
        }
        transaction.commitAllowingStateLoss()
        currentTab = id
        val navigation = findViewById<BottomNavigationView>(ViewIds.bottomNavigation)
        if (navigation.selectedItemId != id) navigation.menu.findItem(id)?.isChecked = true
    }

    private fun currentFragment(): Fragment? =
        supportFragmentManager.findFragmentByTag(TAB_TAG_PREFIX + currentTab)

    /**
     * Rebuilds every opened tab, each of which loads the current profile's wallets again, so the
     * lists pick up a created, imported or removed wallet and a switched profile.
     */
    private fun reloadWallets() {
        // A tab switch still pending goes first, so each tab keeps the shown or hidden state it has.
        supportFragmentManager.executePendingTransactions()
        val opened = supportFragmentManager.fragments.filter { it.tag?.startsWith(TAB_TAG_PREFIX) == true }
        // Each is replaced by a new instance: a detached and attached one would keep its child fragments
        // (the Wallet tab's history list with the pages it loaded before).
        supportFragmentManager.beginTransaction().apply {
            opened.forEach { old ->
                val fresh = tabs.first { TAB_TAG_PREFIX + it.id == old.tag }.create().apply { arguments = old.arguments }
                remove(old).add(ViewIds.homeContainer, fresh, old.tag)
                if (old.isHidden) hide(fresh)
            }
        }.commitNowAllowingStateLoss()
    }

    /**
     * The extras come from a push notification: straight from HandleMessagingService, or through
     * the splash (isLauncher) when the system tray started the app with the message's data.
     */
    private fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        // A push announcement: every data pair of the message came as a String extra.
        if (extras.getString(EXTRA_GROUP_TYPE) == GROUP_ANNOUNCEMENT) {
            AnnouncementDialog.Builder(supportFragmentManager)
                .setTitle(extras.getString("title"))
                .setMessage(extras.getString("body") ?: extras.getString("message"))
                .setImage(extras.getString("image"))
                .setLink(extras.getString("link"))
                .build()
            // Shown once: a recreated activity must not show it again.
            intent.removeExtra(EXTRA_GROUP_TYPE)
        }
    }

    /**
     * The splash stores a followed /dapps link: create_wallet_for_dapp asks for an ETH wallet to
     * use in the DApp, and dapps_link is the page to open in the DApp browser tab. Each is
     * cleared once acted on; the link waits while there is no DApp tab.
     */
    private fun consumeDappLink() {
        if (AppPreferences.getBoolean(PREF_CREATE_WALLET_FOR_DAPP)) {
            AppPreferences.putBoolean(PREF_CREATE_WALLET_FOR_DAPP, false)
            val ethWallet = CoinType.ETH.getNetworkParams()
            if (ethWallet.wallet == null) {
                ethWallet.showCreateWallet(supportFragmentManager) { created ->
                    if (created) reloadWallets()
                }
            }
        }
        val link = AppPreferences.getString(PREF_DAPPS_LINK)
        val dappTab = tabs.firstOrNull { it.id == TAB_DAPP }
        if (link.isNotEmpty() && dappTab != null) {
            AppPreferences.remove(PREF_DAPPS_LINK)
            showTab(dappTab.id, android.os.Bundle().apply { putString(PREF_DAPPS_LINK, link) })
        }
    }

    /**
     * The splash marks a followed /lucky link: the wheel opens once, unless its auto-open box
     * (LuckyWheelFragment's auto_opened_luckywheel, on until unticked) was unticked.
     */
    private fun consumeLuckyLink() {
        if (!AppPreferences.getBoolean(PREF_OPEN_LUCKYWHEEL)) return
        AppPreferences.putBoolean(PREF_OPEN_LUCKYWHEEL, false)
        if (AppPreferences.getBoolean(PREF_AUTO_OPEN_LUCKYWHEEL, true)) LuckyWheelActivity.launch(this)
    }

    /**
     * Results for a tab's fragment: 276 (the DApp browser's file chooser, started on this
     * activity) and 279 (a bookmark picked in BookmarksActivity) go to the shown tab.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_FILE_CHOOSER || requestCode == REQUEST_BOOKMARK) {
            currentFragment()?.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object launcher {
        const val EXTRA_GROUP_TYPE = "groupType"
        const val GROUP_ANNOUNCEMENT = "announcement"
        const val PREF_CREATE_WALLET_FOR_DAPP = "create_wallet_for_dapp"
        const val PREF_DAPPS_LINK = "dapps_link"
        const val PREF_OPEN_LUCKYWHEEL = "open_luckywheel"
        const val PREF_AUTO_OPEN_LUCKYWHEEL = "auto_opened_luckywheel"
        const val TAB_WALLET = 1
        const val TAB_MARKET = 2
        const val TAB_EXCHANGE = 3
        const val TAB_DAPP = 4
        const val TAB_SETTINGS = 5
        private const val TAB_TAG_PREFIX = "home_tab_"
        private const val REQUEST_FILE_CHOOSER = 276
        private const val REQUEST_BOOKMARK = 279

        /**
         * Starts Home as a fresh task, so a theme or language change applies to every screen;
         * NEW_TASK also lets a non-activity context start it.
         */
        fun start(context: Context) {
            val intent = Intent(context, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }

        fun launch(context: Context) = start(context)
    }
}
