/*
 * Opens the tips screen from home and checks that the pager has eight pages. It jumps to the last
 * page, finds that page's string-array text among the pager's TextViews, then closes the screen.
 */
package com.fenbefen.wallet.screen.home.setting.tipsandtricks

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TipAndTrickActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theEightTipsPagesShowTheirTexts() {
        val home = AppStart.reachHome()
        TipAndTrickActivity.start(home)
        val tips = AppStart.follow(home, TipAndTrickActivity::class.java)
        val pager = tips.findViewById<ViewPager>(R.id.vp_tip_trick)
        assertEquals(8, pager.adapter!!.count)
        val texts = tips.resources.getStringArray(R.array.tips_and_tricks)
        // Index 7 is the eighth and last page. The pager can hold neighbouring pages as children
        // too, so the text is searched among all children instead of at a fixed position.
        pager.currentItem = 7
        AppStart.runUntil("the last page") { pager.childCount > 0 }
        val shown = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.tv_tips).text.toString() }
        assertEquals(true, texts[7] in shown)
        tips.findViewById<android.view.View>(R.id.iv_close).performClick()
        // Checked at once after the close click, so the click must finish the activity without any
        // delay.
        assertEquals(true, tips.isFinishing)
    }
}
