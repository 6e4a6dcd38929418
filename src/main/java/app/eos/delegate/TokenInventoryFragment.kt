/*
 * Shows a token's inventory items as a paged list, fetching each page through a view model shared
 * with the hosting activity. Requests go through loadInventories, which tracks an offset: a
 * refresh resets it to zero and replaces the list, while load-more requests from PagingHelper
 * append the next page. The loading and endReached flags gate new requests, and loading is cleared
 * when the observed inventories arrive. An EventBus subscription, active from onCreateView to
 * onDestroyView, starts a fresh load whenever a network event reports a connection.
 */
package app.eos.delegate

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.settings.ToastHelper

import app.setup.ViewIds

import app.wallet.tokens.NetworkChangedEvent

import adapter.ItemClickListener
import decoration.DividerDecoration
import paging.PagingHelper

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.transactiondetail.InventoryDetailActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView

import java.net.UnknownHostException

import midas.chain.tron.model.Inventory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TokenInventoryFragment : BaseFragment(), PagingHelper.LoadMoreListener {

    /**
     * Set before each request and cleared when inventories arrive; while it is true,
     * loadInventories ignores calls and isLoading reports it to PagingHelper.
     */
    private var loading = false
    private var adapter: InventoryAdapter? = null
    private var token: Token? = null
    private val viewModel: CoinDetailViewModel by activityViewModels()
    private var endReached = false
    /**
     * Number of items received since the last reset, passed to loadInventory as the start of the
     * next page.
     */
    private var offset: Int = 0

    override fun onContextReady(context: Context) {
        // The token comes from the argument key written by create and stays null if it is missing.
        arguments?.getParcelable<Token>(Token::class.java.name)?.let {
            this.token = it
        }
        viewModel.getError().observe(viewLifecycleOwner) {
            if (it is UnknownHostException) {
                ToastHelper.showMessage(getString(R.string.msg_offline_mode))
            } else {
                ToastHelper.showMessage(getString(R.string.msg_error_try_again))
            }
        }

        viewModel.inventories.observe(viewLifecycleOwner) {
            loading = false
            // For example, a first page of 20 items replaces the list and makes offset 20; a next
            // page of 7 appends, makes offset 27 and sets endReached because 7 < 20.
            if (offset == 0) {
                offset += it.size
                adapter?.setItems(it)
            } else {
                offset += it.size
                // Keep the scroll position while the next page is appended
                val parcelablePosition = view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).layoutManager?.onSaveInstanceState()
                // A page shorter than 20 items is the last one
                if (it.size < 20) {
                    endReached = true
                }
                // Builds a new combined list from the current data plus the page.
                adapter!!.updateData(adapter!!.getData() + it)
                view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).layoutManager?.onRestoreInstanceState(parcelablePosition)
                view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            }
        }
        viewModel.getLoading().observe(viewLifecycleOwner) {
            // The refresh spinner follows the view model's loading state.
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = it
        }
        setupAdapter()

        // PagingHelper calls onLoadMore on this fragment, checking isLoading and isEndReached
        // first.
        PagingHelper.with(view?.findViewById<RecyclerView>(ViewIds.recyclerView), this)
            .setLoadingTriggerThreshold(2)
            .addLoadingListItem(false)
            .setLoadingListItemCreator(DividerDecoration())
            .build()

        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener {
            loadInventories(false)
        }

    }


    private fun setupAdapter() {
        adapter = InventoryAdapter(object : ItemClickListener<Inventory> {
            override fun onItemClick(item: Inventory, position: Int) {
                // Assumes create supplied a token.
                InventoryDetailActivity.start(context!!, item, token!!)
            }
        })
        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        view!!.findViewById<EmptyRecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    override fun isLoading(): Boolean {
        return loading
    }

    override fun isEndReached(): Boolean {
        return endReached
    }

    override fun onLoadMore() {
        loadInventories(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        // Sticky delivery can hand over the last network event as soon as this registers, which
        // then starts the first load.
        EventBus.getDefault().register(this)
        return super.onCreateView(inflater, container, bundle)
    }

    private fun loadInventories(loadMore: Boolean) {
        // Drops overlapping requests, so a swipe made during a load-more does nothing.
        if (loading) return
        loading = true
        if (!loadMore) {
            offset = 0
            endReached = false
        }
        viewModel.loadInventory(offset)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, the same thread the observers run on.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(connectionEvent: NetworkChangedEvent) {
        if (connectionEvent.isConnected) {
            loadInventories(false)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_transactions
    }

    companion object Factory {

        /**
         * Stores the token under the class-name key that onContextReady reads back.
         */
        fun create(token: Token): Fragment = TokenInventoryFragment().apply {
            arguments = Bundle().apply {
                putParcelable(Token::class.java.name, token)
            }
        }
    }

}
