/*
 * Shows a paged list of orders for one market and exchange, either open orders or history, chosen
 * by fragment arguments. newInstance packs the status, the exchange ordinal and the market into
 * the Bundle, and lazy properties read them back once. onContextReady sets the header labels, the
 * adapter and a view model built from those three values, observes its orders and starts the first
 * load. Paging and pull-to-refresh both call into the view model. Cancelling goes through the
 * exchange's account provider and posts a ForceRefreshEvent, which history lists answer with a
 * delayed refresh while they are registered between onStart and onStop.
 */
package app.orderlist

import android.content.Context
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.approve.DialogType
import app.approve.LoadingDialog
import app.config.AppFlags
import app.config.Exchange
import decoration.DividerDecoration
import app.extensions.hide
import app.extensions.show
import app.extensions.showError
import app.extensions.showMessageDialog
import app.midas.api.subscribeIoMainResult
import paging.PagingHelper
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderStatus
import kotlinx.android.synthetic.main.fragment_order_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import wallet.model.ForceRefreshEvent
import app.order.lending.OrderListAdapter

class OrderListFragment : BaseFragment(), PagingHelper.LoadMoreListener {

  private var viewModel: OrderListViewModel? = null
  private var adapter: OrderListAdapter? = null
  /**
   * Holds the delayed refresh posted by onForceRefreshOrderList; onStop removes any pending run,
   * so no refresh fires while the fragment is stopped.
   */
  private val handler = Handler()
  private val refreshRunnable = Runnable { viewModel?.refresh() }

  private val status: OrderStatus by lazy {
    // With a Bundle present but no status key, getInt yields 0 and that is passed to fromId; only
    // a null Bundle reaches the OPENED default.
    arguments?.getInt(KEY_STATUS)?.let { OrderStatus.fromId(it) } ?: OrderStatus.OPENED
  }

  private val market: Market? by lazy {
    // When arguments exist, the market must be stored in them or the !! throws; the value is null
    // only when the fragment has no arguments.
    arguments?.let { it.getParcelable<Market>(Market::class.java.name)!! }
  }

  private val exchange: Exchange by lazy {
    // The exchange is stored as an ordinal, so 0 maps to Exchange.values()[0]; a missing key reads
    // as -1, becomes null and throws at !!, and only null arguments give Binance.
    arguments?.let { args ->
      args.getInt(Exchange::class.java.name, -1)
          .takeIf { it != -1 }?.let { Exchange.values()[it] }!!
    } ?: Exchange.Binance
  }

  companion object {

    private const val KEY_STATUS = "status"

    /**
     * The keys written here must match the ones the lazy properties read back.
     */
    fun newInstance(status: Int, market: Market, exchange: Exchange): OrderListFragment {
      return OrderListFragment().apply {
        arguments = Bundle().apply {
          putInt(KEY_STATUS, status)
          putInt(Exchange::class.java.name, exchange.ordinal)
          putParcelable(Market::class.java.name, market)
        }
      }
    }
  }

  override fun getLayoutId(): Int
    = if (AppFlags.isProUser()) {
      R.layout.fragment_order_list_pro
    } else {
      R.layout.fragment_order_list
    }

  override fun onContextReady(context: Context) {
    tvPriceUnit.text = getString(R.string.price_crypto, market?.tokenFrom?.symbol)
    tvTotalUnit.text = getString(R.string.total_crypto, market?.tokenTo?.symbol)
    if (status == OrderStatus.OPENED) {
      tvAction.text = getString(R.string.action)
    } else {
      tvAction.text = getString(R.string.status)
    }

    if (!AppFlags.isProUser()) {
      recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
    }
    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    adapter = OrderListAdapter(
        itemClickListener = { order ->
          OrderDetailDialog.show(
              childFragmentManager, order.copy(market = "${market?.tokenFrom?.symbol}_${market?.tokenTo?.symbol}")
          )
        },
        onClickCancel = { order ->
          cancelOrder(order)
        }
    )

    recyclerView.adapter = adapter

    // Without a market the method stops here, so the view model, paging, swipe refresh and first
    // load are never set up.
    val status = this.status
    val market = this.market ?: return
    val exchange = this.exchange

    val viewModel = ViewModelProvider(this, OrderListViewModel.Factory(status, market, exchange))
        .get(OrderListViewModel::class.java)
    this.viewModel = viewModel
    viewModel.observeLoading(viewLifecycleOwner)
    viewModel.orders.observe(viewLifecycleOwner) { orders ->
      updateOrders(orders)
    }
    // The helper calls back into isLoadingMore, isRefreshing and onLoadMore of this fragment.
    PagingHelper.attach(recyclerView, this)
        .setThreshold(2)
        .setEnabled(true)
        .addDecoration(DividerDecoration())
        .build()

    swipeLayout.setOnRefreshListener {
      onSwipeRefresh(viewModel)
    }

    viewModel.loadOrders()
  }

  override fun onStart() {
    super.onStart()
    // Only history lists listen for ForceRefreshEvent; open lists update themselves after a
    // cancel.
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

  override fun isLoadingMore(): Boolean {
    return viewModel?.isLastPageLoaded() == true
  }

  override fun isRefreshing(): Boolean {
    return viewModel?.getLoading()?.value == true
  }

  override fun onLoadMore() {
    // Skips loading more while a load is running or before the first page has produced any rows.
    if (isRefreshing() || (adapter?.itemCount ?: 0) <= 0) {
      return
    }
    if (!swipeLayout.isRefreshing && !isLoadingMore()) {
      viewModel?.loadOrders()
    }
  }

  @Suppress("UNUSED_PARAMETER")
  @Subscribe
  fun onForceRefreshOrderList(event: ForceRefreshEvent) {
    if (status == OrderStatus.OPENED || isRefreshing()) {
      return
    }
    // Each event posts another run after 2000 ms, and onStop clears every pending one.
    handler.postDelayed(refreshRunnable, 2000)
  }

  private fun updateOrders(orders: List<Order>?) {
    // A null list leaves the views and the swipe spinner as they are.
    if (orders == null) return
    if (orders.isEmpty()) {
      recyclerView.hide()
      llNoData.show()
    } else {
      llNoData.hide()
      recyclerView.show()
      adapter?.updateOrders(orders)
    }
    // Clears the swipe spinner whenever a list arrives, whether it is empty or not.
    swipeLayout.isRefreshing = false
  }

  private fun onSwipeRefresh(viewModel: OrderListViewModel) {
    // A second refresh is not started while one is running; the spinner is reset at once.
    if (isRefreshing()) {
      swipeLayout.isRefreshing = false
      return
    }
    viewModel.refresh()
  }

  private fun cancelOrder(order: Order) {
    val context = this.context ?: return
    LoadingDialog.obtain(context).show()
    // The loading dialog is dismissed before the outcome is checked, so it closes on both success
    // and failure, unless the fragment has lost its context.
    exchange.accountProvider?.cancelOrder(order)?.subscribeIoMainResult { result ->
      val context1 = this.context ?: return@subscribeIoMainResult
      LoadingDialog.dismiss(context1)
      result.exceptionOrNull()?.let { error ->
        fragmentManager?.let { error.showError(it) }
      }
      result.onSuccess { orderId ->
        if (status == OrderStatus.OPENED) {
          adapter?.removeOrder(order)
          if (adapter?.itemCount == 0) {
            recyclerView?.hide()
            llNoData?.show()
          } else {
            llNoData?.hide()
            recyclerView?.show()
          }
        }

        // Tells history lists to refresh, which they do 2 seconds later.
        EventBus.getDefault().post(ForceRefreshEvent())
        getString(R.string.cancel_order_successful).showMessageDialog(
            childFragmentManager, DialogType.SUCCESS
        )
        order.status = Order.OrderStatus.CANCELLED
        exchange.accountProvider?.submitOrder(order)
      }
    }
  }
}
