/*
 * Runs the news feed end to end. The server gets one English and one Vietnamese headline, and
 * Home's Market tab opens the news screen. There the pager and the tab bar must each hold a single
 * page, and the language is then switched from the popup menu. The same RecyclerView is kept
 * across the switch, so its rows must change in place from the English headline to the Vietnamese
 * one.
 */
package com.fenbefen.wallet.screen.news

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The news screen: the feed in the picked language, and no Events tab for a user who is not Pro. */
@RunWith(RobolectricTestRunner::class)
class NewsJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theFeedShowsTheChosenLanguagesNewsAndNoEventsTabForANonProUser() {
        AppStart.server.news.post("en", "Bitcoin climbs", "Coin Desk")
        AppStart.server.news.post("vi", "Bitcoin tăng giá", "Tạp chí Coin")
        val home = AppStart.reachHome()
        // The news button in the Market tab's header.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_MARKET
        // The news button is only clicked once the Market tab shows it; the ?. lets the wait go on
        // while the view is not there yet.
        AppStart.runUntil("the market tab") { home.findViewById<View>(R.id.btnNews)?.isShown == true }
        home.findViewById<View>(R.id.btnNews).performClick()
        val news = AppStart.follow(home, NewsActivity::class.java)
        val list = news.findViewById<RecyclerView>(R.id.recyclerView)
        AppStart.row(list, "Bitcoin climbs")
        AppStart.print(news)
        // One pager page and one tab means there is no Events tab, which is the non-Pro case this
        // test expects.
        assertEquals(1, news.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(1, news.findViewById<TabLayout>(R.id.tabLayout).tabCount)

        val language = news.findViewById<TextView>(R.id.tvLanguage)
        assertEquals("English", language.text.toString())
        language.performClick()
        val menu = shadowOf(news.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        // The item is found by its label, not a fixed position; first() throws if no item reads
        // Tiếng Việt.
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == "Tiếng Việt" }
        menu.performItemClick(null, position, position.toLong())
        AppStart.row(list, "Bitcoin tăng giá")
        assertEquals("Tiếng Việt", language.text.toString())
        // The English headline must be gone, not just joined by the Vietnamese one.
        assertTrue(AppStart.texts(list).none { it == "Bitcoin climbs" })
    }
}
