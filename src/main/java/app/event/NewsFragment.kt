/*
 * Shows a paged news feed in a dialog fragment. onContextReady builds the adapter and
 * RecyclerView, wires swipe-to-refresh to reloadNews, and sets up a PagingHelper that asks this
 * class for more pages as its LoadMoreListener; it then loads the first page. loadNews fetches
 * pages of up to 20 items from offset for the language stored under NEWS_SOURCE. It parses the
 * data array into News objects off the main thread and merges them on the main thread. disposable
 * also serves as the in-flight flag read by isLoading, and offset and reachedEnd carry paging
 * state between calls.
 */
package app.event

import app.api.ApiClient
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.logError
import app.settings.AppPreferences
import app.setup.ViewIds
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.screen.webview.WebViewActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import decoration.DividerDecoration
import io.reactivex.Single
import java.net.URL
import paging.PagingHelper
import io.reactivex.disposables.Disposable
import app.midas.api.subscribeIoMain
import wallet.model.News

class NewsFragment : BaseRxDialogFragment(), PagingHelper.LoadMoreListener {

    private lateinit var newsAdapter: NewsAdapter
    /**
     * Set when a page returns fewer than 20 items; PagingHelper reads it through isEndReached.
     */
    private var reachedEnd = false
    /**
     * Count of items already loaded, sent as the offset query parameter; reloadNews resets it to
     * 0.
     */
    private var offset: Int = 0
    var disposable: Disposable? = null
    /**
     * Read at creation and again on each reloadNews, so a changed preference takes effect only
     * after a refresh.
     */
    private var language = AppPreferences.getString( "NEWS_SOURCE", "en")


    override fun getLayoutId() = R.layout.fragment_transactions

    private fun setupRecyclerView() {
        // Tapping an item opens its linkDetail in the in-app web view; an item with an empty link
        // does nothing.
        newsAdapter = NewsAdapter {
            if (it.linkDetail.isNotEmpty())
                WebViewActivity.launch(requireContext(), it.linkDetail)
        }
        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).adapter = newsAdapter
    }

    private fun loadNews() {
        // Prevents overlapping requests, such as PagingHelper asking again while a page is still
        // loading.
        if (isLoading()) return

        val url = "https://news.example/api-recent-post/?lang=" + language + "&limit=20&offset=" + offset+"&banner=true"
        // The blocking readText call runs inside Single.create so subscribeIoMain can move it off
        // the main thread. runCatching routes both read and parse failures to onError.
        disposable = Single
            .create<JsonObject> { emitter ->
                runCatching {
                    URL(ApiClient.overrideUrl(url)).readText()
                }.map {
                    Gson().fromJson(it, JsonObject::class.java)
                }.onFailure {
                    // The isDisposed check stops a result that arrives after a reload or view
                    // teardown from being emitted.
                    if (!emitter.isDisposed) {
                        emitter.onError(it)
                    }
                }.onSuccess {
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(it)
                    }
                }
            }
            .map {
                // Expects a top-level data array; if it is missing, map throws and the error
                // reaches subscribe as e.
                it.get("data").asJsonArray.map {
                    Gson().fromJson(it, News::class.java)
                }
            }
            .subscribeIoMain()
            .subscribe { allNews, e ->
                disposable = null
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
                e?.let {
                    it.logError()
                }
                if (allNews != null) {
                    // A short page marks the end: 20 items returned leaves paging open, while 7
                    // returned stops it.
                    reachedEnd = allNews.size < 20
                    // Later pages are appended to the current rows; the first page, at offset 0,
                    // replaces them.
                    if (offset > 0) {
                        newsAdapter.listItems.addAll(allNews)
                        newsAdapter.updateData(newsAdapter.listItems.toList())
                    } else {
                        newsAdapter.updateData(allNews)
                    }
                    newsAdapter.notifyDataSetChanged()
                    // offset advances by the number of items actually returned, so after pages of
                    // 20 and 7 the next request uses offset 27.
                    offset += allNews.size
                }
            }
    }

    /**
     * A request disposed by reloadNews also counts as not loading, which lets the fresh request
     * start.
     */
    override fun isLoading() = disposable != null && !disposable!!.isDisposed

    override fun isEndReached() = reachedEnd

    override fun onDestroyView() {
        // Disposing here keeps the subscriber from reaching view!! after the view is gone.
        disposable?.dispose()
        disposable = null
        super.onDestroyView()
    }

    override fun onContextReady(context: Context) {
        setupRecyclerView()

        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            reloadNews()
        }

        // PagingHelper reads isLoading and isEndReached from this fragment to decide when to ask
        // for the next page.
        PagingHelper.create(view?.findViewById<EmptyRecyclerView>(ViewIds.recyclerView), this)
                .setThreshold(2)
                .setLoadingItemEnabled(true)
                .setDecoration(DividerDecoration())
                .build()

        loadNews()
    }

    /**
     * A retry fetches the same offset again, because offset advances only on success.
     */
    override fun onRetry() {
        loadNews()
    }

    fun reloadNews() {
        language = AppPreferences.getString( "NEWS_SOURCE", "en")
        disposable?.dispose()
        // Resetting offset makes the next response replace the list instead of appending to it.
        // The dispose above makes isLoading false, so loadNews is not skipped.
        offset = 0
        loadNews()
    }

    fun scrollToTop() {
        view?.findViewById<EmptyRecyclerView>(ViewIds.recyclerView)?.scrollToPosition(0)
    }
}
