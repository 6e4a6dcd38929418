/*
 * Uses Robolectric to get a real FragmentManager, then checks that TabPagerAdapter keeps titles
 * and fragments paired by position, in the order they were added.
 */
package app.order.lending

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabPagerAdapterTest {

    @Test
    fun givesTitlesAndFragmentsInTheOrderAdded() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val first = Fragment()
        val second = Fragment()
        val adapter = TabPagerAdapter(activity.supportFragmentManager)
        adapter.addFragment("Exchange", first)
        // add and addFragment both append a title and fragment pair; the test uses one of each.
        adapter.add("History", second)

        assertEquals(2, adapter.count)
        assertEquals("Exchange", adapter.getPageTitle(0))
        assertEquals("History", adapter.getPageTitle(1))
        assertSame(first, adapter.getItem(0))
        assertSame(second, adapter.getItem(1))
        // fragments exposes the same instances in the same order; the hidden-token test indexes
        // into it.
        assertEquals(listOf(first, second), adapter.fragments)
    }
}
