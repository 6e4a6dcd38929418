/*
 * Shows a paged list of SWFT exchange orders for this device, with pull-to-refresh and load-more
 * through PagingHelper. onContextReady sets up the recycler and swipe layout and starts the first
 * load. loadTransactions fetches the current page; on success, page 1 first clears the list, then
 * the cells are appended and page moves forward. The refreshing flag and the swipe spinner
 * together stop loads from overlapping, and an empty page sets endReached, which stops further
 * loads. Tapping an order that is waiting for a deposit fetches its detail and sends it on as a
 * payment request.
 */
package app.cyrivo

import android.content.Context
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config.AppFlags
import app.extensions.resolveThemeAttr
import app.extensions.rxSingle
import app.extensions.showError
import paging.PagingHelper
import app.settings.DeviceInfo
import app.setup.ViewIds
import decoration.DividerDecoration
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.service.swft.SwftOrder
import midas.service.swft.SwftSDK

class SwftHistoryFragment : BaseRxDialogFragment(), PagingHelper.LoadMoreListener {

    /**
     * Pages start at 1. The value only moves forward after a successful response, and
     * restartLoading resets it to 1.
     */
    private var page = 1
    private var adapter: PagingHelper? = null
    /**
     * Set to true when a request starts and back to false when its result arrives. While it is
     * true, onRefresh will not start a second load.
     */
    private var refreshing = false
    private var endReached = false

    private fun onOrderClicked(order: SwftOrder) {
        // Only orders still waiting for a deposit react to a click; all other orders are ignored.
        if (!order.isWaitingDeposit) {
            return
        }

        subscribeResult(lifecycleScope.rxSingle { SwftSDK.getOrderDetail(order) }, OrderActionHandler)
    }

    private fun onRefresh() {
        val busy = refreshing
        when (busy) {
            // If a load is already running, the spinner is simply stopped instead of firing a
            // second request.
            true -> view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            false -> restartLoading()
        }
    }

    private fun loadTransactions() {
        refreshing = true
        subscribeResult(lifecycleScope.rxSingle { SwftSDK.getHistory(DeviceInfo.getDeviceId(), page) }) {
            refreshing = false
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false

            // When a request fails, page does not change, so the next loadMore asks for the same
            // page again.
            it.exceptionOrNull()?.let {
                it.showError(childFragmentManager)
            }

            it.onSuccess {cells ->
                endReached = cells.isEmpty()
                // Only the first page replaces the list. For example, after a refresh page is 1,
                // so the old cells are cleared and page becomes 2.
                if (page == 1) {
                    view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearCells()
                    adapter?.setLoading(false)
                }
                page++
                view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).addCellsFrom(cells) {
                    SwftOrderItem(it)
                }
            }
        }
    }

    private fun restartLoading() {
        page = 1
        endReached = false
        // The paging footer is switched on here; a successful first page switches it off again.
        adapter?.setLoading(true)
        loadTransactions()
    }

    override fun isEndReached(): Boolean {
        return endReached
    }

    override fun onContextReady(context: Context) {
        val isPro = AppFlags.isProUser()
        if (!isPro) {
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setDividerColor(context.resolveThemeAttr(R.attr.secondary_light))
        }

        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnCellClickListener<SwftOrder> { onOrderClicked(it) }
        // With a threshold of 2 and auto-load on, PagingHelper calls loadMore as the user scrolls
        // near the end of the list.
        adapter = PagingHelper.builder(view!!.findViewById<RecyclerView>(ViewIds.recyclerView), this)
                .setThreshold(2)
                .setAutoLoad(true)
                .addDecoration(DividerDecoration())
                .build()
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener { onRefresh() }
        loadTransactions()
    }

    override fun loadMore() {
        // Loads only when no request is in flight, the swipe spinner is hidden and the last page
        // was not empty.
        if (!isLoadingDone() && !isEndReached()) {
            loadTransactions()
        }
    }

    override fun isLoadingDone(): Boolean {
        // Returns true while a request is running or the swipe spinner is showing, which is why
        // loadMore skips in those cases.
        return refreshing || view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_transactions
    }

    private object OrderActionHandler : (Result<SwftOrder>) -> Unit {

        /**
         * Failures are dropped silently. An order that yields no PaymentRequest from
         * toExchangeItem sends nothing.
         */
        override fun invoke(result: Result<SwftOrder>) {
            if (result.isSuccess) {
                val order = result.getOrThrow()
                order.toExchangeItem()?.send()
            }
        }

    }

}
