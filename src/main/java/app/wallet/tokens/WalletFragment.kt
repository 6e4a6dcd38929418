/*
 * Runs the wallet home screen. It shows a two-page pager with the token list at position 0 and the
 * transaction list at position 1. One search box filters both lists, and the screen also shows a
 * notification badge and a balance header. The badge and the header are updated only through
 * EventBus: NotifyCount and AssetStatistic posts reach the subscriber methods. onContextReady
 * registers this fragment after the tabs are built, and onDestroyView unregisters it before the
 * view is torn down. Whether the user is a pro user decides the layout, the tab styling, the
 * balance prefix and the header background.
 */
package app.wallet.tokens

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import app.chart.view.applyGradient
import app.config.AppFlags
import app.extensions.formatWithUnit
import app.extensions.getThemeColor
import app.midas.api.subscribeIoMainResult
import app.order.lending.TabPagerAdapter
import app.settings.ActivityTracker
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.screen.notify.NotifyActivity
import com.fenbefen.wallet.screen.seedword.AddRemoveWalletActivity
import com.fenbefen.wallet.view.customviews.GradientTextView
import com.fenbefen.wallet.view.customviews.PercentHomeView
import java.math.BigDecimal
import java.util.Locale
import notification.NotificationRepository
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WalletFragment : BaseFragment() {

    /**
     * Looks up the button on every access, so it can only be read while the fragment's view
     * exists.
     */
    private val addWalletButton: View get() = requireView().findViewById<View>(R.id.btnAddWallet)

    override fun getLayoutId(): Int {
        // Both layouts must hold every view id that is looked up below. Only the header background
        // lookup tolerates a missing view.
        return if (AppFlags.isProUser()) R.layout.fragment_wallet_pro else R.layout.fragment_wallet
    }

    override fun onContextReady(context: Context) {
        setupTabs()
        // Registration comes after setupTabs, so no event handler can run before the pager and
        // labels are wired.
        registerEventBus()
        requireView().findViewById<RelativeLayout>(ViewIds.notifications).setOnClickListener(::openNotifications)
        addWalletButton.setOnClickListener(::openAddRemoveWallet)

        observeBadgeCount()
    }


    private fun observeBadgeCount() {
        // Posts only on a successful result. A failed lookup leaves the badge as it was.
        NotificationRepository.getUnreadNotificationCount().subscribeIoMainResult { result ->
            if (result.isSuccess) {
                val unreadCount = result.getOrThrow()
                // Posting instead of touching views routes the count through
                // setNotificationsBadge, which is the same path openNotifications uses to reset it
                // to zero.
                EventBus.getDefault().post(NotifyCount(unreadCount))
            }
        }
    }

    private fun openNotifications(view: View) {
        NotifyActivity.start(requireActivity())
        // Clear the badge once notifications are opened.
        EventBus.getDefault().post(NotifyCount(0))
    }

    private fun openAddRemoveWallet(view: View) {
        AddRemoveWalletActivity.start(requireActivity())
    }

    /**
     * The order of the addFragment calls fixes the page positions. onPageSelected, selectAssetTab
     * and selectTransactionTab all assume assets at 0 and transactions at 1.
     */
    private fun setupTabs() {
        val pagerAdapter = TabPagerAdapter(childFragmentManager)
        val tokenListFragment = TokenListFragment()
        val transactionListFragment = TransactionListFragment.newInstance()
        pagerAdapter.addFragment(getString(R.string.title_tab_home_assets), tokenListFragment)
        pagerAdapter.addFragment(getString(R.string.title_tab_home_transactions), transactionListFragment)
        requireView().findViewById<ViewPager>(ViewIds.viewPager).adapter = pagerAdapter

        requireView().findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Enlarges the selected tab's label and shrinks the other one. For position 1, the
            // asset label gets _11sdp and the transaction label gets _13sdp. getDimension returns
            // pixels, hence COMPLEX_UNIT_PX.
            override fun onPageSelected(position: Int) {
                val dimenAsset = if (position == 0) R.dimen._13sdp else R.dimen._11sdp
                val dimenTransaction = if (position == 1) R.dimen._13sdp else R.dimen._11sdp
                requireView().findViewById<GradientTextView>(ViewIds.tvAsset).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenAsset))
                requireView().findViewById<GradientTextView>(ViewIds.tvTransaction).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenTransaction))

                // Pro users get a two-color theme gradient on the selected label and flat grey on
                // the other. Otherwise applyGradient is given white for the selected label and
                // grey for the other.
                if (AppFlags.isProUser()) {
                    if (position == 0) {
                        requireView().findViewById<GradientTextView>(ViewIds.tvAsset).setGradientColors(requireContext().getThemeColor(R.attr.color_primary), requireContext().getThemeColor(R.attr.color_primary_light))
                        requireView().findViewById<GradientTextView>(ViewIds.tvTransaction).setTextColor(requireContext().getColor(R.color.grey_3))
                    } else {
                        requireView().findViewById<GradientTextView>(ViewIds.tvTransaction).setGradientColors(requireContext().getThemeColor(R.attr.color_primary), requireContext().getThemeColor(R.attr.color_primary_light))
                        requireView().findViewById<GradientTextView>(ViewIds.tvAsset).setTextColor(requireContext().getColor(R.color.grey_3))
                    }
                } else {
                    if (position == 0) {
                        requireView().findViewById<TextView>(ViewIds.tvAsset).applyGradient(requireContext().getColor(R.color.white))
                        requireView().findViewById<TextView>(ViewIds.tvTransaction).applyGradient(requireContext().getColor(R.color.grey_3))
                    } else {
                        requireView().findViewById<TextView>(ViewIds.tvTransaction).applyGradient(requireContext().getColor(R.color.white))
                        requireView().findViewById<TextView>(ViewIds.tvAsset).applyGradient(requireContext().getColor(R.color.grey_3))
                    }
                }
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        requireView().findViewById<GradientTextView>(ViewIds.tvAsset).setOnClickListener(::selectAssetTab)
        requireView().findViewById<GradientTextView>(ViewIds.tvTransaction).setOnClickListener(::selectTransactionTab)
        // The watcher holds the same fragment instances that were added to the adapter, so queries
        // reach the pages actually shown.
        requireView().findViewById<TextView>(ViewIds.edtSearch).addTextChangedListener(SearchWatcher(tokenListFragment, transactionListFragment))
        requireView().findViewById<ConstraintLayout>(ViewIds.walletMenu).setOnClickListener(::openWalletMenu)
    }

    private fun selectAssetTab(view: View) {
        requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = 0
    }

    private fun selectTransactionTab(view: View) {
        requireView().findViewById<ViewPager>(ViewIds.viewPager).currentItem = 1
    }

    private fun openWalletMenu(view: View) {
        ActivityTracker.showWalletMenu(requireActivity())
    }

    @Subscribe
    fun assetHeaderChange(assetInfo: AssetStatistic) {
        val (total, change) = assetInfo
        requireView().findViewById<TextView>(ViewIds.tvTotalBalance).text = if (NetworkWallet.hasWallets()) total.formatWithUnit(prefix = if (AppFlags.isProUser()) "" else "$") else "--"
        requireView().findViewById<PercentHomeView>(ViewIds.percentHomeView).setPercentValue(change, true)
        if (AppFlags.isProUser()) {
            // The safe call skips the background when the current layout has no header view.
            requireView().findViewById<RelativeLayout>(ViewIds.headerLayout)?.setBackgroundResource(if (change >= 0) R.drawable.btn_green_gradient else R.drawable.btn_red_gradient)
        }
    }

    override fun onDestroyView() {
        // Unregistering before super stops further events from reaching handlers that call
        // requireView.
        unregisterEventBus()
        super.onDestroyView()
    }

    @Subscribe
    fun setNotificationsBadge(count: NotifyCount) {
        // For an unread count of 0 the badge is hidden, although its text is still set to "0". A
        // count of 5 shows "5", and 150 shows "99+".
        requireView().findViewById<View>(ViewIds.flBadge).visibility = if (count.unread > 0) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.tvBadgeCount).text = count.unread.takeIf { it < 100 }?.toString() ?: "99+"
    }

    /**
     * The sign of dailyChange picks the pro header's background color.
     */
    data class AssetStatistic(val totalBalance: BigDecimal, val dailyChange: Double)

    data class NotifyCount(val unread: Int)

    /**
     * Forwards each edit of the search box to both list fragments, so switching tabs keeps the
     * same filter.
     */
    class SearchWatcher(
        private val tokenListFragment: TokenListFragment,
        private val transactionListFragment: TransactionListFragment
    ) : TextWatcher {

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            // Trims and lowercases the text with the default locale, so "  ETH " becomes "eth".
            // Both lists then receive the identical query.
            val query = editable.toString().trim().lowercase(Locale.getDefault())
            tokenListFragment.updateSearchQuery(query)
            transactionListFragment.filterByQuery(query)
        }

    }

}
