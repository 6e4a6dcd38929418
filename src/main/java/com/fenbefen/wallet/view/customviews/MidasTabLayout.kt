/*
 * Gives tab titles a gradient when selected and a plain secondary colour otherwise, for pro users
 * only. Selection changes, swipe scrolling and newly added tabs all go through updateTabTextColor.
 * That method tints the tab view's second child when that child is a TextView.
 */
package com.fenbefen.wallet.view.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import app.config.AppFlags
import app.chart.view.applyGradient
import app.extensions.getThemeColor
import com.google.android.material.tabs.TabLayout
import com.fenbefen.wallet.android.R
import kotlin.math.roundToInt

class MidasTabLayout : TabLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        com.google.android.material.R.attr.tabStyle
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private fun updateTabTextColor(tab: TabLayout.Tab, isSelected: Boolean) {
        if (!AppFlags.isProUser()) { return }

        if (isSelected) {
            val endColor = getThemeColor(context, R.attr.color_primary)
            val startColor = getThemeColor(context, R.attr.color_primary_light)

            (tab.view.getChildAt(1) as? TextView)?.applyGradient(startColor, endColor)
        } else {
            val textColor = getThemeColor(context, R.attr.secondary_text_color)

            (tab.view.getChildAt(1) as? TextView)?.applyGradient(textColor)
        }
    }

    override fun selectTab(tab: TabLayout.Tab?, updateIndicator: Boolean) {
        // Read before super changes the selection, so the previously selected tab can be reset
        // afterwards.
        val currentTab = this.getTabAt(this.selectedTabPosition)

        super.selectTab(tab, updateIndicator)

        if (currentTab == tab)  {
            currentTab?.let { updateTabTextColor(it, true) }
        } else {
            currentTab?.let { updateTabTextColor(it, false) }
            tab?.let { updateTabTextColor(it, true) }
        }
    }

    override fun setScrollPosition(position: Int, positionOffset: Float, updateText: Boolean, updateIndicator: Boolean) {
        // nearest tab to the scroll position; falls back to the position when the sum is not a number
        val roundedPos = (position + positionOffset).takeUnless { it.isNaN() }?.roundToInt() ?: position

        super.setScrollPosition(position, positionOffset, updateText, updateIndicator)

        // Each tab is recoloured while swiping. For example, position 1 with offset 0.6 gives 1.6,
        // which rounds to 2, so tab 2 takes the gradient once the swipe is more than halfway.
        if (updateText && roundedPos < tabCount) {
            (0 until tabCount).forEach { index ->
                val tab = this.getTabAt(index)!!

                updateTabTextColor(tab, index == roundedPos)
            }
        }
    }

    override fun addTab(tab: TabLayout.Tab, position: Int, updateIndicator: Boolean) {
        super.addTab(tab, position, updateIndicator)

        // The caller's updateIndicator value decides whether the new tab is drawn as selected.
        updateTabTextColor(tab, updateIndicator)
    }
}
