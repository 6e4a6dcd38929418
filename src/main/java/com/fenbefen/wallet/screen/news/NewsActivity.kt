/*
 * Shows a tabbed news screen with a language picker that chooses the news source. There is always
 * a news page, and pro users also get an events page. initViews builds the language dropdown from
 * a JSON config first, then the pager and tabs, then wires the scroll-to-top, language and back
 * buttons. The chosen language key is held in selectedLanguage and saved to AppPreferences under
 * "NEWS_SOURCE". Picking a new one makes the news fragment scroll up and reload.
 */
package com.fenbefen.wallet.screen.news

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager

import app.event.EventListFragment
import app.event.NewsFragment
import app.extensions.hide
import app.extensions.show
import app.order.lending.TabPagerAdapter
import app.settings.AppPreferences
import app.settings.ConfigKey
import app.config.AppFlags
import app.setup.ViewIds

import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.view.customviews.MidasTabLayout

import org.json.JSONObject

class NewsActivity : BaseActivity() {
    /**
     * Kept so the scroll-to-top button and the language picker can reach the news page; it is null
     * until setupTabs creates it.
     */
    private var newsFragment: NewsFragment? = null
    /**
     * lateinit, so loadLanguages must build it before the language label's click handler calls
     * show().
     */
    private lateinit var popupMenu: DropDown<String>

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, NewsActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var selectedLanguage = "en"
    /**
     * Maps each language key to its display title, exactly as read from the config value.
     */
    private lateinit var jsonLanguage: JSONObject

    /**
     * Pro users get a separate layout, and every id looked up below is read from whichever layout
     * is chosen here.
     */
    override fun getLayoutId() = if (AppFlags.isProUser()) R.layout.activity_news_pro else R.layout.activity_news

    override fun initViews() {
        loadLanguages()
        setupTabs()

        findViewById<FloatingActionButton>(ViewIds.fbTop)
            .setOnClickListener {
                newsFragment?.scrollToTop()
            }
        findViewById<TextView>(ViewIds.tvLanguage)
            .setOnClickListener {
                popupMenu.show()
            }
        findViewById<AppCompatImageView>(ViewIds.btnBack)
            .setOnClickListener {
                finish()
            }
        loadAd(findViewById(ViewIds.adView))
    }

    private fun setupTabs() {
        val adapter = TabPagerAdapter(supportFragmentManager)
        newsFragment = NewsFragment()
        adapter.addFragment(getString(R.string.txt_news), newsFragment!!)
        // The events page is added only for pro users, so non-pro users get a one-page adapter.
        if (AppFlags.isProUser()) {
            adapter.addFragment(getString(R.string.txt_event), EventListFragment.newInstance())
        }
        findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        // With at most two pages, a limit of 2 keeps every page retained while switching tabs.
        findViewById<ViewPager>(ViewIds.viewPager).offscreenPageLimit = 2
        // The ?. skips all tab setup when the chosen layout has no view with this id.
        findViewById<MidasTabLayout>(ViewIds.tabLayout)?.apply {
            addTab(newTab().setText(getString(R.string.txt_news)))
            addTab(newTab().setText(getString(R.string.txt_event)))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The scroll-to-top button is looked up as a plain View so the View extensions
                    // are used instead of FloatingActionButton's own show()/hide()
                    if (tab?.position == 0) {
                        this@NewsActivity.findViewById<View>(ViewIds.fbTop).show()
                        this@NewsActivity.findViewById<TextView>(ViewIds.tvLanguage).show()
                    } else {
                        this@NewsActivity.findViewById<View>(ViewIds.fbTop).hide()
                        this@NewsActivity.findViewById<TextView>(ViewIds.tvLanguage).hide()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            })
            setupWithViewPager(this@NewsActivity.findViewById(ViewIds.viewPager))
        }
    }

    private fun loadLanguages() {
        // The config value must be JSON object text such as {"en":"English"}; malformed text makes
        // the JSONObject constructor throw inside initViews.
        jsonLanguage = JSONObject(ConfigKey.news_language.getRawString())
        val titles = arrayListOf<String>()
        val keys = arrayListOf<String>()
        // keys and titles are filled in the same pass, so dropdown row i shows titles[i] and
        // selects keys[i]; for example, with keys [en, vi], tapping row 1 selects vi.
        jsonLanguage.keys().forEach {
            keys.add(it)
            titles.add(jsonLanguage.getString(it))
        }
        // If the stored key, or the "en" default, is not in the config object, the label below
        // is left empty.
        selectedLanguage = AppPreferences.getString("NEWS_SOURCE", "en")
        findViewById<TextView>(ViewIds.tvLanguage).text = jsonLanguage.optString(selectedLanguage)
        popupMenu = DropDown.Builder<String>(this, titles)
                .anchor(findViewById<TextView>(ViewIds.tvLanguage))
                .setOnItemClickListener { _, _, i, _ ->
                    selectedLanguage = keys[i]
                    // getString is used because the key came from the object's own keys, so it is
                    // present.
                    findViewById<TextView>(ViewIds.tvLanguage).text = jsonLanguage.getString(selectedLanguage)
                    // Saved under the same "NEWS_SOURCE" key read above, so the next loadLanguages
                    // starts from this choice.
                    AppPreferences.putString("NEWS_SOURCE", selectedLanguage)
                    // Scrolls, then reloads, the news page; both calls do nothing if the fragment
                    // was never created.
                    newsFragment?.scrollToTop()
                    newsFragment?.reloadNews()
                }
                .build()
    }
}
