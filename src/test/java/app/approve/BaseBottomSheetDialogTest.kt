/*
 * Checks the bottom-sheet item picker end to end under Robolectric. The Builder shows the sheet on
 * the given FragmentManager and its RecyclerView lists the items. A row tap reports the item with
 * its index and removes the sheet, while the close control removes it without reporting anything.
 */
package app.approve

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.orderlist.BottomSheetDialog
import app.setup.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseBottomSheetDialogTest {

    @Test
    fun theChainChoiceSheetShowsTheItemsInsideTheSheetReportsTheTappedOneAndCloses() {
        val activity = startDialogHost()
        val manager = activity.supportFragmentManager
        var picked: Pair<String?, Int>? = null

        // As the deposit screen asks which chain to deposit on.
        val sheet = BottomSheetDialog.Builder(manager)
            .setItems(listOf("Ethereum", "BNB Smart Chain"))
            .setItemClickListener { item, index -> picked = item to index }
            .build()
        // build() leaves the sheet as a pending fragment transaction, so committing it and idling
        // the looper are both needed before the dialog is showing and requireView works.
        manager.executePendingTransactions()
        idleMainLooper()
        assertTrue(sheet.dialog!!.isShowing)

        val list = sheet.requireView().findViewById<RecyclerView>(ViewIds.rvItems)
        // A spec of 0 is UNSPECIFIED with size 0; the explicit layout that follows binds the rows,
        // and without it findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter!!.itemCount)
        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("BNB Smart Chain", second.findViewById<TextView>(ViewIds.tvItem).text.toString())
        second.performClick()
        idleMainLooper()
        // The index is zero-based, so the second row reports 1.
        assertEquals("BNB Smart Chain" to 1, picked)
        assertFalse(sheet.isAdded)

        picked = null
        val again = BottomSheetDialog.Builder(manager).setItems(listOf("Ethereum", "BNB Smart Chain"))
            .setItemClickListener { item, index -> picked = item to index }.build()
        manager.executePendingTransactions()
        again.requireView().findViewById<TextView>(ViewIds.tvClose).performClick()
        idleMainLooper()
        assertNull(picked)
        assertFalse(again.isAdded)
    }
}
