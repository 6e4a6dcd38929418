/*
 * Checks SimpleRecyclerView with CellAdapter cells. Cells show in the order they were added, and
 * each cell's click listener gets that cell's item. An empty-state view is held as a cell of its
 * own: it is removed when a real cell is added and comes back when all cells are removed, while
 * isEmpty leaves it out of account.
 */
package app.cell

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import app.list.ListItem
import com.jaychang.srv.SimpleRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CellListTest {

    /**
     * Binds the String item as the text of the platform's simple_list_item_1 layout, whose root
     * view is a TextView, hence the cast.
     */
    class NameCell(name: String) : CellAdapter<String>(name) {
        override val layoutRes: Int get() = android.R.layout.simple_list_item_1
        override fun bindView(holder: CellViewHolder, position: Int, context: Context, payload: Any?) {
            (holder.view as TextView).text = item
        }
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out; exact specs of 1000
     * by 2000 give room for every row these tests add.
     */
    private fun laidOut(list: SimpleRecyclerView) {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        )
        list.layout(0, 0, 1000, 2000)
    }

    @Test
    fun showsCellsInOrderAndClickGivesTheItem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = SimpleRecyclerView(activity)
        activity.setContentView(list)
        var clicked: String? = null
        val listener = ListItem.CellClickListener<String> { clicked = it }
        // One listener is shared by all cells; it receives the item of the clicked cell rather
        // than its position.
        list.addCells(listOf("BTC", "ETH", "USDT").map { NameCell(it).apply { setOnCellClickListener(listener) } })
        laidOut(list)

        assertEquals(3, list.childCount)
        assertEquals("BTC", (list.getChildAt(0) as TextView).text.toString())
        assertEquals("USDT", (list.getChildAt(2) as TextView).text.toString())

        list.getChildAt(1).performClick()
        assertEquals("ETH", clicked)
    }

    @Test
    fun emptyStateViewShowsOnlyWhileThereAreNoCells() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = SimpleRecyclerView(activity)
        activity.setContentView(list)
        val emptyView = TextView(activity).apply { text = "Nothing here" }
        list.setEmptyStateView(emptyView)
        list.showEmptyStateView()
        assertTrue(list.isEmpty())
        // While it shows, the empty view is the item of the only cell, yet isEmpty above still
        // answered true.
        assertEquals(emptyView, list.allCells.single().item)

        list.addCell(NameCell("BTC"))
        assertFalse(list.isEmpty())
        // Adding a real cell took the empty-state cell out, leaving only BTC.
        assertEquals(listOf<Any?>("BTC"), list.allCells.map { it.item })

        list.removeAllCells()
        assertTrue(list.isEmpty())
        laidOut(list)
        // After layout, the empty view itself is the first child.
        assertEquals(emptyView, list.getChildAt(0))
    }
}
