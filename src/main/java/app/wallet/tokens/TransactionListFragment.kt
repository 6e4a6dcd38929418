/*
 * Shows a paged list of blockchain transactions, either for one token or for all of them, and
 * keeps it current. The companion builds the fragment around a TransactionSource that wraps
 * BlockchainService. onContextReady wires the list and swipe-refresh, then starts loadNextPage,
 * which asks the source for pageSize rows at offset loadedCount and replaces or extends the shared
 * transactions list. Scrolling calls onLoadMore, while swipe-refresh, network changes and stale
 * rows in onStart go through reload, which resets the paging state first. A non-empty query makes
 * each update redraw the list through filterByQuery instead of appending.
 */
package app.wallet.tokens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config.AppFlags
import app.extensions.logError
import app.extensions.resolveThemeAttr
import app.home.cells.TransactionCell
import paging.PagingHelper.LoadMoreListener
import app.setup.ViewIds
import app.settings.ActivityTracker
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.transactiondetail.TransactionDetailActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import io.reactivex.Single
import livedata.AppEventHub
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import wallet.blockchain.BlockchainService

class TransactionListFragment : BaseRxDialogFragment(), LoadMoreListener {
    override fun getLayoutId(): Int {
        return R.layout.fragment_transactions
    }

        /**
         * Abstracts where pages come from; loadNextPage passes pageSize as limit and loadedCount
         * as offset.
         */
        interface TransactionSource {
            fun fetchPage(limit: Int, offset: Int): Single<List<Transaction>>
        }

        companion object {
            private fun createSupply(token: Token?): TransactionSource {
                return object : TransactionSource {
                    override fun fetchPage(limit: Int, offset: Int): Single<List<Transaction>> =
                        BlockchainService.observeTransactions(token, limit, offset)
                }
            }

            private fun newInstance(
                source: TransactionSource,
                tokenSelected: Boolean,
            ): TransactionListFragment {
                return TransactionListFragment().apply {
                    supply = source
                    showAds = tokenSelected
                }
            }

            fun newInstance(token: Token? = null): TransactionListFragment {
                // The ad banner is only allowed on lists created for a specific token.
                return newInstance(
                    source = createSupply(token),
                    tokenSelected = token != null
                ).apply { arguments = Bundle().apply { putParcelable(Token::class.java.name, token) } }
            }
        }

        /**
         * Public and lateinit, so onContextReady can use isInitialized to tell a fragment built by
         * newInstance from one the system re-created.
         */
        lateinit var supply: TransactionSource
        private var showAds = false

        override fun onContextReady(context: Context) {
            // A fragment the system re-creates has no source yet and takes the token newInstance
            // kept in its arguments (none lists every transaction).
            if (!::supply.isInitialized) {
                val token = arguments?.getParcelable<Token>(Token::class.java.name)
                supply = createSupply(token)
                showAds = token != null
            }
            // Pro users keep the default divider color; other users get the theme's
            // secondary_light.
            if (!AppFlags.isProUser()) {
                view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setDividerColor(
                    resolveThemeAttr(context, R.attr.secondary_light)
                )
            }
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
            // The banner needs both a token-scoped list and a user who is not pro.
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setShowAdBanner(showAds && !AppFlags.isProUser())
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnCellClickListener<Transaction> {
                TransactionDetailActivity.start(context, it)
            }
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setAutoLoadMoreThreshold(4)
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setOnLoadMoreListener(this)
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING) {
                        ActivityTracker.trackActivity(requireActivity())
                    }
                }
            })
            // Both pull-to-refresh and any network change restart paging from offset zero.
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener { reload() }
            AppEventHub.networkChanged().observe(viewLifecycleOwner) { reload() }
            // loadedCount is still 0 here, so the first load shows the refresh spinner.
            loadNextPage()
        }

        /**
         * Offset for the next request. It grows by pageSize for each successful page, whatever its
         * size: 0, 20, 40.
         */
        var loadedCount = 0
        val pageSize = 20
        /**
         * Set false by a failed request or an empty page; isLastPage hands its inverse to the
         * list.
         */
        var hasMore = true
        private var isLoading = false

        private fun loadNextPage() {
            // A call made while a page is pending is dropped, not queued.
            if (isLoading) return
            isLoading = true
            if (loadedCount == 0) {
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = true
            }
            supply.fetchPage(pageSize, loadedCount).subscribeResult { result ->
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isEnabled = true
                isLoading = false
                // A failure ends paging until reload sets hasMore back to true; rows already
                // loaded stay.
                result.exceptionOrNull()?.let {
                    hasMore = false
                    it.logError()
                }
                result.onSuccess { data ->
                    if (loadedCount == 0) {
                        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).clearCells()
                        transactions = data
                    } else {
                        transactions = transactions + data
                    }
                    // With a filter active the whole filtered list is redrawn; otherwise only the
                    // new page's cells are added.
                    if (query.isNotEmpty()) {
                        filterByQuery(query)
                    } else {
                        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).addCellsFrom(data, ::TransactionCell)
                    }
                    // A short page still advances by pageSize and only an empty page marks the
                    // end: after 20 and then 7 rows, the next request goes to offset 40.
                    loadedCount += pageSize
                    hasMore = data.isNotEmpty()
                }
                // Runs after success and failure alike.
                view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).notifyLoadComplete()
            }
        }

        private fun reload() {
            // Forced false so the loadNextPage below is not dropped by its guard when a request
            // was still pending.
            isLoading = false
            loadedCount = 0
            hasMore = true
            disposables.clear()
            loadNextPage()
        }

        // Loads again when a listed transaction is no longer valid.
        override fun onStart() {
            super.onStart()
            val cells = view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).allCells
            // Only cells holding a Transaction are checked; the safe cast skips any others.
            val data = cells.mapNotNull { it.item as? Transaction }
            if (data.any { !it.isValid() }) {
                reload()
            }
        }

        override fun onLoadMore() {
            // The isLoading guard in loadNextPage absorbs repeated triggers from the list.
            loadNextPage()
        }

        override fun isLastPage() = !hasMore

        /**
         * Kept between loads so each new page is filtered the same way.
         */
        private var query = ""

        /**
         * Rebuilds the cells from every loaded transaction, not just the last page. It matches the
         * token's name, symbol or code without regard to case, and an empty key matches
         * everything. The view is null-checked, so with no view only the query is stored.
         */
        fun filterByQuery(key: String) {
            query = key
            view?.findViewById<EmptyRecyclerView>(ViewIds.recyclerView)?.clearCells()
            view?.findViewById<EmptyRecyclerView>(ViewIds.recyclerView)?.addCellsFrom(
                transactions.filter {
                    it.token.name.contains(query, true) ||
                            it.token.symbol.contains(query, true) ||
                            it.token.code.contains(query, true)
                },
                ::TransactionCell
            )
        }

        /**
         * All loaded rows in list order; filterByQuery reads it and onNewTransaction prepends to
         * it.
         */
        var transactions = emptyList<Transaction>()

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Paired with the unregister in onDestroyView; EventBus throws if the same subscriber registers
            // twice.
            EventBus.getDefault().register(this)
            return super.onCreateView(inflater, container, savedInstanceState)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            EventBus.getDefault().unregister(this)
        }

        /**
         * Sticky, so registering in onCreateView also delivers the last posted network event at
         * once. Only a connected event loads, and only while the view exists.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
        fun onEvent(connectionEvent: NetworkChangedEvent) {
            if (isAdded() && view != null) {
                if (connectionEvent.isConnected) {
                    loadNextPage()
                }
            }
        }

        @Subscribe
        fun onNewTransaction(tx: Transaction) {
            view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).insertCell(0, TransactionCell(tx))
            transactions = listOf(tx) + transactions
            // A new transaction pushes the source's rows down by one, so the offset moves with it
            // (40 becomes 41) and the next page does not repeat a row. At 0 it stays, because the
            // first page's load replaces the list anyway.
            if (loadedCount > 0) loadedCount++
        }
    }
