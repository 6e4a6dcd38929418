/*
 * Shows one market's orders of one status in a paged, swipe-to-refresh list and lets open orders
 * be cancelled. Status, market and exchange come from the arguments, build an OrderListViewModel,
 * and each value of its orders LiveData is rendered as either the list or an empty placeholder.
 * Scrolling asks the view model for the next page through PagingHelper, while a swipe reloads from
 * page one. A successful cancel posts a ForceRefreshEvent, which history lists, registered only
 * while started, answer by refreshing two seconds later.
 */
package app.orderlist

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.order.lending.OrderLendingAdapter
import decoration.DividerDecoration
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.approve.DialogType
import app.approve.LoadingDialog
import app.config.AppFlags
import app.config.Exchange
import paging.PagingHelper
import app.midas.api.subscribeIoMainResult
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import wallet.model.ForceRefreshEvent

class OrderListFragment2 : BaseFragment(), PagingHelper.LoadMoreListener {

    private val status: OrderStatus by lazy {
        // getInt yields 0 for a missing key; OPENED is used only when there are no arguments or
        // the chain yields null.
        arguments?.getInt("status")?.let { OrderStatus.fromId(it) } ?: OrderStatus.OPENED
    }

    private val market: Market? by lazy {
        // Null only when there are no arguments; a bundle without a parcelled Market makes the !!
        // throw.
        arguments?.let { it.getParcelable<Market>(Market::class.java.name)!! }
    }

    private val exchange: Exchange by lazy {
        // Reads back the ordinal that newInstance stores, with -1 marking it absent; with
        // arguments but no ordinal the !! throws, so Vinex applies only when arguments are null.
        arguments?.let { bundle ->
            bundle.getInt(Exchange::class.java.name, -1).takeIf { it != -1 }?.let {
                Exchange.values()[it]
            }!!
        } ?: Exchange.Vinex
    }

    private var viewModel: OrderListViewModel? = null

    private var adapter: OrderLendingAdapter? = null

    private val handler = Handler()

    companion object {

        fun newInstance(status: Int, market: Market, exchange: Exchange): OrderListFragment2 {
            return OrderListFragment2().apply {
                arguments = Bundle().apply {
                    putInt("status", status)
                    putParcelable(Market::class.java.name, market)
                    putInt(Exchange::class.java.name, exchange.ordinal)
                }
            }
        }
    }

    /**
     * Posted with a delay by onForceRefreshOrderList and removed in onStop, so no refresh fires
     * while stopped.
     */
    private val refreshRunnable = Runnable {
        refreshOrders()
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.fragment_order_lending_list_pro
        } else {
            R.layout.fragment_order_lending_list
        }
    }

    /**
     * Without a market no view model is created, so paging and swipe handlers are not installed
     * and nothing loads.
     */
    override fun onContextReady(context: Context) {
        if (status == OrderStatus.OPENED) {
            view!!.findViewById<TextView>(ViewIds.tvActionStatus).text = getString(R.string.action)
        } else {
            view!!.findViewById<TextView>(ViewIds.tvActionStatus).text = getString(R.string.status)
        }
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter = OrderLendingAdapter(
            itemClickListener = { order -> OrderDetailDialog.show(childFragmentManager, order, true) },
            onClickCancel = { order -> cancelOrder(order) }
        )
        view!!.findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        market?.let {
            viewModel = ViewModelProvider(this, OrderListViewModel.Factory(status, it, exchange)).get(OrderListViewModel::class.java)
            // observeLoading also removes this owner's observers of orders, so it must run before
            // the orders observer is added next.
            viewModel?.observeLoading(this)
            viewModel?.orders?.observe(this, ::showOrderList)
            PagingHelper.attach(view?.findViewById<RecyclerView>(ViewIds.recyclerView), this)
                .setThreshold(2)
                .setEnabled(true)
                .addDecoration(DividerDecoration())
                .build()
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener {
                onSwipeRefresh(viewModel!!)
            }

            viewModel!!.loadOrders()
        }
    }

    /**
     * Asks for the next page only when no load is running, the list already holds orders, the
     * spinner is idle and isLoadingMore is false; the item check keeps paging from starting before
     * the first page arrives.
     */
    override fun loadMore() {
        if (!isRefreshing() && (adapter?.itemCount ?: 0) > 0 && !view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing && !isLoadingMore()) {
            viewModel?.loadOrders()
        }
    }

    /**
     * Only the history list listens for ForceRefreshEvent.
     */
    override fun onStart() {
        super.onStart()
        if (status == OrderStatus.HISTORY) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(refreshRunnable)
        if (status == OrderStatus.HISTORY) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * A swipe during a running load only clears the spinner instead of starting a second request.
     */
    private fun onSwipeRefresh(viewModel: OrderListViewModel) {
        if (isRefreshing()) {
            view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
        } else {
            viewModel.refresh()
        }
    }

    private fun refreshOrders() {
        viewModel?.refresh()
    }

    override fun isRefreshing(): Boolean {
        return viewModel?.getLoading()?.value == true
    }

    /**
     * Returns the view model's last-page flag, which is what stops loadMore once the final page
     * has arrived.
     */
    override fun isLoadingMore(): Boolean {
        return viewModel?.isLastPageLoaded() == true
    }

    /**
     * The spinner is cleared after every emission, including the re-emitted list after a failed
     * load.
     */
    private fun showOrderList(list: List<Order>?) {
        list ?: return
        if (list.isEmpty()) {
            view!!.findViewById<View>(ViewIds.recyclerView).hide()
            view!!.findViewById<View>(ViewIds.llNoData).show()
        } else {
            view!!.findViewById<View>(ViewIds.llNoData).hide()
            view!!.findViewById<View>(ViewIds.recyclerView).show()
            adapter?.setOrders(list)
        }
        view!!.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * If the exchange has no account provider, no cancel request is sent.
     */
    private fun cancelOrder(order: Order) {
        val context = context ?: return
        LoadingDialog.obtain(context).show()
        exchange.accountProvider?.cancelOrder(order)?.let {
            it.subscribeIoMainResult { result ->
                val ctx = this@OrderListFragment2.context ?: return@subscribeIoMainResult
                LoadingDialog.dismiss(ctx)
                result.exceptionOrNull()?.let { e1 -> fragmentManager?.let { fm -> showError(e1, fm) } }
                if (result.isSuccess) {
                    // The open list drops the row locally; removing the only order leaves
                    // itemCount 0 and shows the placeholder.
                    if (status == OrderStatus.OPENED) {
                        adapter?.removeOrder(order)
                        if (adapter?.itemCount == 0) {
                            view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.hide()
                            view?.findViewById<LinearLayout>(ViewIds.llNoData)?.show()
                        } else {
                            view?.findViewById<LinearLayout>(ViewIds.llNoData)?.hide()
                            view?.findViewById<RecyclerView>(ViewIds.recyclerView)?.show()
                        }
                    }

                    EventBus.getDefault().post(ForceRefreshEvent())
                    val message = getString(R.string.cancel_order_successful)
                    showMessageDialog(message, childFragmentManager, DialogType.SUCCESS)

                    // The local copy is marked cancelled and handed back to the account provider.
                    order.status = Order.OrderStatus.CANCELLED
                    exchange.accountProvider?.submitOrder(order)
                }
            }
        }
    }

    @Subscribe
    fun onForceRefreshOrderList(event: ForceRefreshEvent) {
        // While a load is running the event is dropped; otherwise the reload is scheduled two
        // seconds later.
        if (status != OrderStatus.OPENED && !isRefreshing()) {
            handler.postDelayed(refreshRunnable, 2000)
        }
    }

}
