package paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks a LoadMoreListener for the next page when the last visible row of a list comes within
 * `threshold` rows of its end, and again whenever the list changes while it is that short (so an
 * empty list asks for its first page). No page is asked for while paging is disabled, while
 * setLoading(true) is in force, after setHasMore(false), or while the listener says it is loading
 * or has reached the end.
 *
 * Made with builder/create/with/attach(recyclerView, listener), set up through the builder, and
 * started with build() or start().
 */
class PagingHelper private constructor(
    private val recyclerView: RecyclerView,
    private val listener: LoadMoreListener,
    private val threshold: Int,
    private var enabled: Boolean,
    decoration: RecyclerView.ItemDecoration?
) {

    /**
     * The screen side of the paging. A screen overrides the hooks of its own naming: one that
     * loads the next page (loadMore, onLoadMore, onRetry or loadMarkets) and any that
     * say no page should be asked for now (the isLoading/isLoadingMore/isLoadingDone/isRefreshing/
     * getPageReady family while a load runs, isEndReached/isLastPage/isQueryEmpty once there is
     * nothing more). Hooks not overridden do nothing and block nothing.
     */
    interface LoadMoreListener {
        fun loadMore() {}
        fun onLoadMore() {}
        fun onRetry() {}
        fun loadMarkets() {}

        fun isLoading(): Boolean = false
        fun isLoadingMore(): Boolean = false
        fun isLoadingDone(): Boolean = false
        fun isRefreshing(): Boolean = false
        fun getPageReady(): Boolean = false

        fun isEndReached(): Boolean = false
        fun isLastPage(): Boolean = false
        fun isQueryEmpty(): Boolean = false
    }

    /**
     * The other form of the screen side: refresh loads the next page; none is asked for while
     * isRefreshing or isLoadingMore is true.
     */
    interface Callbacks {
        fun refresh()
        fun isRefreshing(): Boolean
        fun isLoadingMore(): Boolean
    }

    private var loading = false
    private var hasMore = true

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = check()
    }

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = post()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = post()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = post()
    }
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    init {
        decoration?.let { recyclerView.addItemDecoration(it) }
        recyclerView.addOnScrollListener(scrollListener)
        observeAdapter()
        // Posted, so a screen that starts its own first load right after building is already
        // loading when the list is first checked.
        post()
    }

    private fun observeAdapter() {
        val adapter = recyclerView.adapter
        if (adapter === observedAdapter) return
        runCatching { observedAdapter?.unregisterAdapterDataObserver(dataObserver) }
        adapter?.registerAdapterDataObserver(dataObserver)
        observedAdapter = adapter
    }

    private fun post() {
        recyclerView.post { check() }
    }

    private fun isBlocked(): Boolean = with(listener) {
        !enabled || loading || !hasMore ||
            isLoading() || isLoadingMore() || isLoadingDone() || isRefreshing() || getPageReady() ||
            isEndReached() || isLastPage() || isQueryEmpty()
    }

    private fun lastVisiblePosition(): Int {
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return -1
        return manager.findLastVisibleItemPosition()
    }

    /** Asks for the next page if the list end is near and nothing blocks it. */
    fun check() {
        observeAdapter()
        if (isBlocked()) return
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count == 0 || lastVisiblePosition() + threshold >= count - 1) {
            with(listener) {
                loadMore()
                onLoadMore()
                onRetry()
                loadMarkets()
            }
        }
    }

    /** While true, no page is asked for; turning it off checks the list again. */
    fun setLoading(loading: Boolean) {
        this.loading = loading
        if (!loading) post()
    }

    /** False stops asking for pages until it is set true again. */
    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
        if (hasMore) post()
    }

    fun setLoadMoreEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (enabled) post()
    }

    /** Stops watching the list. */
    fun unbind() {
        recyclerView.removeOnScrollListener(scrollListener)
        runCatching { observedAdapter?.unregisterAdapterDataObserver(dataObserver) }
        observedAdapter = null
    }

    class Builder internal constructor(
        private val recyclerView: RecyclerView?,
        private val listener: LoadMoreListener
    ) {
        private var threshold = DEFAULT_THRESHOLD
        private var enabled = true
        private var decoration: RecyclerView.ItemDecoration? = null

        /** How many rows before the end the next page is asked for. */
        fun setThreshold(threshold: Int) = apply { this.threshold = threshold }
        fun threshold(threshold: Int) = setThreshold(threshold)
        fun setLoadingTriggerThreshold(threshold: Int) = setThreshold(threshold)
        fun setColumns(threshold: Int) = setThreshold(threshold)

        /** Whether pages are asked for at all. */
        fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
        fun enabled(enabled: Boolean) = setEnabled(enabled)
        fun setAutoLoad(enabled: Boolean) = setEnabled(enabled)
        fun setLoadMoreEnabled(enabled: Boolean) = setEnabled(enabled)
        fun setLoadingItemEnabled(enabled: Boolean) = setEnabled(enabled)

        /** Whether a loading row is shown at the end while a page loads (none is drawn here); paging goes on either way. */
        fun addLoadingListItem(show: Boolean) = apply { }

        /** A decoration added to the list, such as a DividerDecoration. */
        fun addDecoration(decoration: RecyclerView.ItemDecoration) = apply { this.decoration = decoration }
        fun setDecoration(decoration: RecyclerView.ItemDecoration) = addDecoration(decoration)
        fun decorator(decoration: RecyclerView.ItemDecoration) = addDecoration(decoration)
        fun setItemDecoration(decoration: RecyclerView.ItemDecoration) = addDecoration(decoration)
        fun setLoadingListItemCreator(decoration: RecyclerView.ItemDecoration) = addDecoration(decoration)

        fun build(): PagingHelper = PagingHelper(
            requireNotNull(recyclerView) { "PagingHelper needs a RecyclerView" },
            listener, threshold, enabled, decoration
        )

        fun start(): PagingHelper = build()
    }

    companion object {
        const val DEFAULT_THRESHOLD = 2

        @JvmStatic
        fun builder(recyclerView: RecyclerView?, listener: LoadMoreListener) = Builder(recyclerView, listener)

        @JvmStatic
        fun create(recyclerView: RecyclerView?, listener: LoadMoreListener) = Builder(recyclerView, listener)

        @JvmStatic
        fun with(recyclerView: RecyclerView?, listener: LoadMoreListener) = Builder(recyclerView, listener)

        @JvmStatic
        fun with(recyclerView: RecyclerView?, callbacks: Callbacks) =
            Builder(recyclerView, object : LoadMoreListener {
                override fun loadMore() = callbacks.refresh()
                override fun isRefreshing() = callbacks.isRefreshing()
                override fun isLoadingMore() = callbacks.isLoadingMore()
            })

        @JvmStatic
        fun attach(recyclerView: RecyclerView?, listener: LoadMoreListener) = Builder(recyclerView, listener)
    }
}
