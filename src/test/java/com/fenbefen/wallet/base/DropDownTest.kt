/*
 * Shows DropDown's popup list over a TextView anchor and clicks rows of its ListView. The first
 * test checks the position given to the listener, the selected row and that the popup closes. The
 * second filters the list through the search field and checks that the listener still gets the
 * row's index in the full item list.
 */
package com.fenbefen.wallet.base

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fenbefen.wallet.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DropDownTest {

    private val items = listOf("BTC", "ETH", "USDT")

    /**
     * A started empty activity whose content is the TextView, so the popup has an attached view to
     * anchor to.
     */
    private fun anchor(): TextView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return TextView(activity).also { activity.setContentView(it) }
    }

    /**
     * Reads the application's most recently shown popup, which is the one that show() opened.
     */
    private fun shownList(): ListView =
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            .contentView.findViewById(R.id.dropdownList)

    @Test
    fun pickingRowCallsListenerWithItsPosition() {
        var picked = -1
        val dropDown = DropDown.Builder(RuntimeEnvironment.getApplication(), items)
            .anchor(anchor())
            .onItemClick { _, _, position, _ -> picked = position }
            .build()
        dropDown.show()
        assertTrue(dropDown.isShowing)

        val list = shownList()
        assertEquals(3, list.adapter.count)
        // Position 2 is "USDT".
        list.performItemClick(null, 2, 2L)

        assertEquals(2, picked)
        assertEquals("USDT", dropDown.getItemSelectRow())
        // Picking a row closes the popup.
        assertFalse(dropDown.isShowing)
    }

    @Test
    fun pickingFilteredRowGivesPositionInFullList() {
        var picked = -1
        val dropDown = DropDown.Builder(RuntimeEnvironment.getApplication(), items)
            .anchorTo(anchor())
            .matchBy { query, item -> item.contains(query, ignoreCase = true) }
            .setOnItemClickListener { _, _, position, _ -> picked = position }
            .build()
        dropDown.show()

        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // matchBy compares with a case-insensitive contains, so "eth" keeps only "ETH".
        popup.contentView.findViewById<EditText>(R.id.dropdownSearch).setText("eth")
        val list = shownList()
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0L)

        // Row 0 of the filtered list is "ETH", which is index 1 of items.
        assertEquals(1, picked)
    }
}
