/*
 * A centered dialog with Exchange, Swap and Fiat tabs, each an `ExchangeListFragment` for its
 * category. `onViewCreated` builds the tabs, opens the tab holding the exchange saved under
 * EXCHANGE_SELECTED (Binance if none is saved), and observes `exchangeSelected`, so a pick in any
 * child list dismisses the dialog. `onStart` sizes the window to fit the tab bar plus three list
 * rows.
 */
package app.exchange

import app.order.lending.TabPagerAdapter
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import app.config.Exchange
import app.extensions.selectIf
import livedata.AppEventHub
import app.settings.AppPreferences
import app.setup.ViewIds

class SwapExchangeDialog : DialogFragment() {

    companion object {
        /**
         * The class name serves as the fragment tag, which lets `show` find an instance that is
         * already open.
         */
        private val TAG = SwapExchangeDialog::class.java.name

        fun show(fragmentManager: FragmentManager) {
            // When an instance is already showing, the call does nothing, so repeated calls never
            // stack a second dialog.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                SwapExchangeDialog().show(fragmentManager, TAG)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_swap_exchange, container, false)
    }

    private fun setupTabs() {
        // `childFragmentManager` makes the tab fragments belong to this dialog, so they are
        // removed along with it.
        val tabPagerAdapter = TabPagerAdapter(childFragmentManager)
        // Each tab's title is the enum constant name. The order of the `addFragment` calls fixes
        // positions 0, 1 and 2, which the tab selection below relies on.
        with(Exchange.ExchangeCategory.Exchange) {  tabPagerAdapter.addFragment(name, ExchangeListFragment.newInstance(this)) }
        with(Exchange.ExchangeCategory.Swap){ tabPagerAdapter.addFragment(name, ExchangeListFragment.newInstance(this)) }
        with(Exchange.ExchangeCategory.Fiat){ tabPagerAdapter.addFragment(name, ExchangeListFragment.newInstance(this)) }
        view!!.findViewById<ViewPager>(ViewIds.viewPager).adapter = tabPagerAdapter
        view!!.findViewById<MidasTabLayout>(ViewIds.tabLayout).setupWithViewPager(view!!.findViewById(ViewIds.viewPager))
        // `valueOf` throws if the saved string no longer matches any `Exchange` constant.
        val selectedExchange = Exchange.valueOf(AppPreferences.getString2("EXCHANGE_SELECTED", Exchange.Binance.name))
        // Chooses tab 0 for the Exchange category, tab 2 for the Fiat category and tab 1
        // otherwise.
        view!!.findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(selectIf(selectedExchange.category == Exchange.ExchangeCategory.Exchange, 0, selectIf(selectedExchange.category == Exchange.ExchangeCategory.Fiat, 2, 1)), false)
    }

    private fun handleExchangeChanged(it: Exchange) {
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val window: Window = dialog?.window ?: return super.onStart()
        val size = Point()
        window.windowManager.defaultDisplay.getSize(size)
        // Starts with the action bar height plus two 8sdp gaps. For example, a 56px bar, 8px gaps
        // and 60px rows give 56 + 16 + 3 × 60 = 252px.
        var height = resources.getDimensionPixelSize(R.dimen.size_action_bar) + resources.getDimensionPixelSize(R.dimen._8sdp) * 2
        val view = View.inflate(context, R.layout.item_exchange_pro, null)
        // Measuring with UNSPECIFIED and no parent yields the row's natural height.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        height += view.measuredHeight * 3
        // The width is 90% of the display, for example 1080px gives 972px.
        window.setLayout((size.x * 0.9).toInt(), height)
        window.setGravity(Gravity.CENTER)
        // The transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(true)
        setupTabs()
        // `viewLifecycleOwner` removes the observer when the dialog's view is destroyed.
        AppEventHub.exchangeSelected.observe(viewLifecycleOwner) { handleExchangeChanged(it) }
    }

}
