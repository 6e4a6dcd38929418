/*
 * Shows a list of top coins that can be sorted by price, 24h change or market cap, with
 * pull-to-refresh. onContextReady colors the headers, attaches listeners and starts loadCoins,
 * which fetches `getCoinTop` and stores the result in coins. It then fires a click on the
 * market-cap header, so each path that reorders the list goes through onSortHeaderClicked. That
 * method sorts coins in place and rebuilds the recycler from it. The current sort is kept in two
 * places: sortDescending, and the one selected header, which carries a trailing arrow in its text.
 */
package app.coingecko.market

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.screen.home.coininfo.coingecko.CoinInfoActivity
import com.fenbefen.wallet.screen.news.NewsActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.fenbefen.wallet.view.customviews.GradientTextView
import app.config.AppFlags
import app.extensions.getThemeColor
import app.extensions.resolveThemeAttr
import app.extensions.rxSingle
import midas.service.coingecko.Coin
import midas.service.coingecko.CoingeckoSDK
import app.setup.ViewIds

class CoinListFragment : BaseRxDialogFragment() {
    /**
     * Attached only to the three sort headers. It also receives the programmatic performClick made
     * after a load.
     */
    private val itemClickListener = View.OnClickListener {
        onSortHeaderClicked(it)
    }
    /**
     * Replaced as a whole on each successful load, then sorted in place by every header click.
     */
    var coins = mutableListOf<Coin>()
    /**
     * True means largest first. Together with the selected header, it fixes the current order.
     */
    var sortDescending = true

    private fun loadCoins() {
        val task = lifecycleScope.rxSingle {
            CoingeckoSDK.instance.getCoinTop()
        }

        // The refresh spinner is stopped below, outside onSuccess, so it also stops when the load
        // fails.
        subscribeResult(task) {
            it.onSuccess {
                coins = it.toMutableList()
                // Pre-set so the click below always ends with sortDescending true. If market cap is
                // already selected, the click toggles false to true. If another header or none is
                // selected, it resets to true. Each load therefore shows the largest market cap
                // first.
                sortDescending =
                        !view!!.findViewById<GradientTextView>(ViewIds.tvHeaderMarketCap).isSelected

                // performClick runs the real listener, so sorting, the arrow and the cell rebuild
                // are not repeated here.
                view!!.findViewById<GradientTextView>(ViewIds.tvHeaderMarketCap).performClick()
            }

            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        }
    }

    private fun onRefreshRequested() {
        loadCoins()
    }

    private fun onCoinClicked(coin: Coin) {
        // Does nothing when the host context is not a BaseActivity.
        val activity = this.context as? BaseActivity ?: return

        CoinInfoActivity.Launcher.start(activity, coin)
    }

    private fun onInfoClicked(view: View) {
        val factory = CoinSearchDialog.Factory(childFragmentManager)
        factory.create()
    }

    private fun onSortHeaderClicked(view: View) {
        val tv = view as? AppCompatTextView ?: return
        // Clears the old selection before the new header is marked, so at most one header is
        // selected. If none was selected, sortDescending keeps its value.
        getSortHeaderViews().firstOrNull { it.isSelected }?.run {
            val selectedTv = this
            // Clicking the selected header again flips the direction, and clicking another header
            // resets to descending. Example: market cap is descending and the user taps market
            // cap, giving ascending; the user then taps price, giving descending.
            sortDescending = selectedTv != tv || !sortDescending
            selectedTv.text = selectedTv.text.toString().replace(" \u25b2", "")
                .replace(" \u25bc", "")
            selectedTv.isSelected = false
        }

        tv.isSelected = true
        tv.text = "${tv.text}${if (sortDescending) " \u25bc" else " \u25b2"}"

        coins.sortWith(Comparator { a, b ->
            var coinA = a
            var coinB = b
            // Swapping the operands reverses the natural order, which gives descending without a
            // second comparator.
            if (sortDescending) {
                coinA = b
                coinB = a
            }

            // Matches the clicked view against the header views. Any view other than price or 24h
            // change falls back to market cap. The 24h header sorts by marketCapChange24h.
            when (tv) {
                this.view?.findViewById<View>(ViewIds.tvHeaderPrice) -> coinA.price.compareTo(coinB.price)
                this.view?.findViewById<View>(ViewIds.tvHeaderChange24h) -> coinA.marketCapChange24h.compareTo(coinB.marketCapChange24h)
                else -> coinA.marketCap.compareTo(coinB.marketCap)
            }
        }
        )

        // Rebuilds every cell from the sorted list, one MarketCell per coin.
        this.view!!.findViewById<EmptyRecyclerView>(ViewIds.rvCoins).removeAllCells()
        this.view!!.findViewById<EmptyRecyclerView>(ViewIds.rvCoins).addCells(coins, ::MarketCell)
    }

    override fun getLayoutId() = R.layout.fragment_coingecko_market_pro
    override fun onContextReady(context: Context) {
        val primaryColor = context.getThemeColor(R.attr.color_primary)
        // Pro users get a primary to light-primary gradient. Others get both ends the same color.
        val selectedColor =
            if (AppFlags.isProUser()) context.getThemeColor(R.attr.color_primary_light) else primaryColor

        // Rank and coin headers are colored too, but only the three from getSortHeaderViews get
        // click listeners.
        listOf(
            view!!.findViewById<GradientTextView>(ViewIds.tvHeaderRank),
            view!!.findViewById<GradientTextView>(ViewIds.tvHeaderCoin),
            view!!.findViewById<GradientTextView>(ViewIds.tvHeaderPrice),
            view!!.findViewById<GradientTextView>(ViewIds.tvHeaderChange24h),
            view!!.findViewById<GradientTextView>(ViewIds.tvHeaderMarketCap)
        ).forEach {
            it.setGradientColors(primaryColor, selectedColor)
        }

        loadCoins()

        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
            onRefreshRequested()
        }

        getSortHeaderViews().forEach {
            it.setOnClickListener(itemClickListener)
        }

        view!!.findViewById<EmptyRecyclerView>(ViewIds.rvCoins).setShowAdBanner(false)

        if (!AppFlags.isProUser()) {
            view!!.findViewById<AppCompatImageView>(ViewIds.imgInfo).imageTintList =
                ColorStateList.valueOf(context.getThemeColor(R.attr.color_background))

            view!!.findViewById<EmptyRecyclerView>(ViewIds.rvCoins).applyForeground(context.resolveThemeAttr(R.attr.color_foreground))
        }

        view!!.findViewById<EmptyRecyclerView>(ViewIds.rvCoins).setOnCellClickListener<Coin> { onCoinClicked(it) }
        view!!.findViewById<AppCompatImageView>(ViewIds.imgInfo).setOnClickListener { onInfoClicked(it) }
        view!!.findViewById<View>(R.id.btnNews).setOnClickListener { NewsActivity.start(requireContext()) }
    }

    /**
     * Lists the three sortable headers: price, 24h change and market cap.
     */
    fun getSortHeaderViews(): List<GradientTextView> {
        // Entries stay null while the fragment has no view.
        @Suppress("UNCHECKED_CAST")
        return listOf(
            view?.findViewById<GradientTextView>(ViewIds.tvHeaderPrice),
            view?.findViewById<GradientTextView>(ViewIds.tvHeaderChange24h),
            view?.findViewById<GradientTextView>(ViewIds.tvHeaderMarketCap)
        ) as List<GradientTextView>
    }
}
