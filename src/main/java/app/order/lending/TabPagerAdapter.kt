package app.order.lending

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages of titled tabs: each addFragment (or add) appends one tab, shown in the order added with
 * its title on the tab. Only the current page is resumed.
 */
class TabPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = mutableListOf<String>()

    /** The fragments in tab order. */
    val fragments = mutableListOf<Fragment>()

    fun addFragment(title: String, fragment: Fragment) {
        titles.add(title)
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    fun add(title: String, fragment: Fragment) = addFragment(title, fragment)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
