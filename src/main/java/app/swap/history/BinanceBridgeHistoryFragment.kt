/*
 * Shows a paged list of bridge orders for the asset and network selected in a shared activity view
 * model. A change to either selection, or a pull to refresh, calls reloadData, which clears the
 * list, resets the offset and bumps a generation counter before loadAllData fetches the first
 * page. Each fetch remembers the generation it started under, so a response arriving after a
 * reload is dropped.
 */
package app.swap.history

import android.content.Context
import androidx.fragment.app.activityViewModels
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.rxSingle
import app.setup.ViewIds
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.service.binancebridge.Asset
import midas.service.binancebridge.BinanceBridgeSDK
import midas.service.binancebridge.Order
import paging.Pageable

class BinanceBridgeHistoryFragment : BaseRxDialogFragment(), Pageable {
    val viewModel: BinanceBridgeViewModel by activityViewModels()
    private var isLoading = false
    /**
     * Incremented by each reload, and responses tagged with an older value are ignored.
     */
    private var loadGeneration = 0

    override fun getLayoutId(): Int = R.layout.fragment_transactions

    override fun onContextReady(context: Context) {
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnCellClickListener(::onOrderSelected)
        viewModel.selectedAsset.observe(viewLifecycleOwner, ::onAssetChanged)
        viewModel.selectedNetwork.observe(viewLifecycleOwner, ::onNetworkChanged)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener(::onRefresh)

        loadAllData()
    }

    override fun onReload() {
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).reset()
        loadAllData()
    }

    companion object {
        fun newInstance(): BinanceBridgeHistoryFragment {
            return BinanceBridgeHistoryFragment()
        }
    }

    private fun onOrderSelected(order: Order) {
        // Orders that are not waiting are ignored. toSwapOrder also returns null when no token
        // matches, and then nothing is sent.
        if (!order.isWaiting) return
        order.toSwapOrder()?.send()
    }

    private fun onAssetChanged(asset: Asset?) {
        reloadData()
    }

    private fun onNetworkChanged(network: String?) {
        reloadData()
    }

    private fun onRefresh() {
        reloadData()
    }

    /**
     * This is the offset for the next page and grows by pageSize after each successful page, so
     * after two pages the next request starts at 40.
     */
    var loadedCount = 0
    val pageSize: Int = 20
    var hasMore: Boolean = true

    private fun loadAllData() {
        // Nothing loads until an asset and a network are selected and that network has a wallet
        // with a non-empty address. isLoading blocks a second request while one is in flight.
        val symbol = viewModel.selectedAsset.value?.symbol ?: return
        val address = viewModel.selectedNetwork.value?.let { NetworkWallet.findWalletFor(it) }?.address ?: return
        if (address.isEmpty()) return
        if (isLoading) return

        isLoading = true
        val generation = loadGeneration
        if (loadedCount == 0) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
        }
        subscribeResult(rxSingle { BinanceBridgeSDK.getHistory(address, symbol, pageSize, loadedCount) }) {
            if (generation != loadGeneration) return@subscribeResult
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = true
            isLoading = false

            it.onFailure {
                // A failed page stops further paging, and on the first page the list is also
                // cleared.
                hasMore = false
                if (loadedCount == 0) {
                    requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearCells()
                }
            }
            it.onSuccess { items ->
                if (loadedCount == 0) {
                    requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearCells()
                }
                requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).addCellsFrom(items) { order ->
                    BinanceSwapHistoryItem(order)
                }
                // The offset advances by the full page size even when fewer items came back. An
                // empty page ends paging.
                loadedCount += pageSize
                hasMore = items.isNotEmpty()
            }
            requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).notifyLoadComplete()
        }
    }

    private fun reloadData() {
        // Clearing isLoading lets the new request start at once, and the bumped generation makes
        // the old request's result be discarded.
        isLoading = false
        loadGeneration++
        loadedCount = 0
        hasMore = true
        requireView().findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearCells()
        loadAllData()
    }
}
