/*
 * Loads a market's orders page by page from the exchange's account provider and publishes the
 * accumulated list through orders. page and lastPageLoaded persist between loadOrders calls: each
 * success replaces (page 1) or extends the list and advances page, and refresh resets both first.
 * Non-Vinex results are filtered to the requested status and sorted newest first.
 */
package app.orderlist

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.config.Exchange
import app.midas.api.subscribeIoMainResult
import com.fenbefen.wallet.base.BaseViewModel
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.model.vinex.Order
import com.fenbefen.wallet.model.vinex.OrderStatus

class OrderListViewModel(private val status: OrderStatus, private val market: Market, private val exchange: Exchange) : BaseViewModel() {

    // Set once no further page is expected
    private var lastPageLoaded = false
    private var page = 1
    /**
     * A page shorter than this ends paging.
     */
    private var pageSize = 100

    val orders = MutableLiveData<List<Order>>()

    /**
     * Needed because the view model takes constructor arguments; the unchecked cast holds while
     * only OrderListViewModel is requested.
     */
    class Factory(private val status: OrderStatus, private val market: Market, private val exchange: Exchange) :
        ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return OrderListViewModel(status, market, exchange) as T
        }
    }

    fun loadOrders() {
        if (lastPageLoaded) return
        showLoading()
        // The boolean requests open orders only.
        exchange.accountProvider?.getOrders(market.marketSymbol, status == OrderStatus.OPENED, page)?.let {
            it.subscribeIoMainResult { result ->
                hideLoading()
                // Starts from the current value when it is a mutable list, else an empty one, so a
                // failure re-emits what was shown or an empty list.
                var list = orders.value as? MutableList<Order> ?: mutableListOf()
                if (result.isSuccess) {
                    val fetchedOrders = result.getOrNull() as List<Order>
                    // Vinex results are used as they come; for others, history keeps FINISHED and
                    // CANCELLED and any other status keeps OPENED.
                    val orderList = if (exchange == Exchange.Vinex) {
                        fetchedOrders
                    } else {
                        fetchedOrders
                            .filter {
                                when (status) {
                                    OrderStatus.HISTORY -> it.status == Order.OrderStatus.FINISHED || it.status == Order.OrderStatus.CANCELLED
                                    else -> it.status == Order.OrderStatus.OPENED
                                }
                            }
                            .sortedWith(OrderDateComparator())
                    }
                    // Measured on the unfiltered page: with pageSize 100, a full page of 100 keeps
                    // paging on and 40 ends it; Okex always counts as one page.
                    lastPageLoaded = (exchange == Exchange.Okex || fetchedOrders.size < pageSize)
                    // Page 1 replaces the list so a refresh drops old rows; later pages append,
                    // e.g. 100 then 30 gives 130 rows and page 3.
                    if (page == 1) {
                        list = orderList.toMutableList()
                    } else {
                        list.addAll(orderList)
                    }
                    page ++
                    exchange.accountProvider?.submitOrders(orderList)
                }
                orders.value = list
            }
        }
    }

    fun refresh() {
        page = 1
        lastPageLoaded = false
        loadOrders()
    }

    override fun observeLoading(lifecycleOwner: LifecycleOwner) {
        super.observeLoading(lifecycleOwner)
        // Callers must observe orders only after this call, or their observer is removed.
        orders.removeObservers(lifecycleOwner)
    }

    fun getPage(): Int {
        return page
    }

    fun getPageSize(): Int {
        return pageSize
    }

    fun isLastPageLoaded(): Boolean {
        return lastPageLoaded
    }

    // Newest orders first
    class OrderDateComparator : Comparator<Order> {
        override fun compare(o1: Order, o2: Order): Int {
            return compareValues(o2.createdAt, o1.createdAt)
        }
    }
}
