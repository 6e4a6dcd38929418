/*
 * Shows a paged list of exchange transactions for the currency held in an activity-scoped view
 * model, fetched 20 at a time for that currency's wallet address. Swipe refresh, currency changes
 * and PagingHelper's load-more callback all end in loadTransactions, which uses loadedCount as the
 * offset. The loading and endReached flags stop overlapping or pointless requests. Event bus
 * events can add a new transaction at the top or force the cells to rebind; registration starts in
 * onContextReady and ends in onDestroyView.
 */
package app.jalveno

import android.content.Context
import androidx.fragment.app.activityViewModels
import app.config.AppFlags
import app.extensions.resolveThemeAttr
import app.extensions.rxSingle as rxSingleAsync
import app.home.cells.JalvenoTransactionCell
import paging.PagingHelper
import paging.PagingHelper.LoadMoreListener
import app.settings.registerEventBus
import app.settings.unregisterEventBus
import decoration.DividerDecoration
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.screen.exchange.jalveno.JalvenoTransactionDetailActivity
import kotlinx.android.synthetic.main.fragment_transactions.*
import kotlinx.android.synthetic.main.fragment_transactions.recyclerView as transactionsList
import midas.service.jalveno.JalvenoSDK
import midas.service.jalveno.JalvenoTransaction
import org.greenrobot.eventbus.Subscribe
import wallet.model.ForceRefreshEvent

class JalvenoHistoryFragment : BaseRxDialogFragment(), LoadMoreListener {

  val viewModel by activityViewModels<JalvenoHistoryViewModel>()

  /**
   * Number of transactions shown so far, sent as the offset of the next page. Reload resets it to
   * 0, which also makes the next result replace the list instead of appending.
   */
  private var loadedCount = 0
  private var loading = false
  /**
   * Set when a page comes back short; for example, 13 items out of 20 stops any further page
   * requests until reload.
   */
  private var endReached = false
  private var adapter: PagingHelper? = null

  override fun getLayoutId() = R.layout.fragment_transactions

  override fun onContextReady(context: Context) {
    if (!AppFlags.isProUser()) {
      transactionsList.setDividerColor(
          resolveThemeAttr(context, R.attr.secondary_light))
    }
    transactionsList.setHasFixedSize(true)
    transactionsList.setOnCellClickListener<JalvenoTransaction> {
      JalvenoTransactionDetailActivity.start(context, it)
    }
    adapter = PagingHelper
        .create(transactionsList, this)
        .setThreshold(2)
        .setLoadMoreEnabled(true)
        .addDecoration(DividerDecoration())
        .build()

    swipeRefresh.setOnRefreshListener {
      // A pull while a request is in flight is dropped and its spinner hidden, so two requests
      // never run for the same offset.
      if (loading) {
        swipeRefresh.isRefreshing = false
        return@setOnRefreshListener
      }
      reload()
    }

    // Runs for each currency value delivered to this observer, including the first, which starts
    // the initial load.
    viewModel.currency.observe(viewLifecycleOwner) {
      reload()
    }

    registerEventBus()
  }

  override fun isEndReached() = endReached

  /**
   * A visible swipe spinner counts as refreshing, so onLoadMore waits during a pull.
   */
  override fun isRefreshing() = loading || swipeRefresh.isRefreshing

  override fun onLoadMore() {
    if (!isRefreshing() && !isEndReached()) {
      loadTransactions()
    }
  }

  private fun reload() {
    loadedCount = 0
    endReached = false
    adapter?.setLoadMoreEnabled(true)
    loadTransactions()
  }

  private fun loadTransactions() {
    // With no selected currency or no wallet address, nothing is requested and loading stays
    // false.
    val currency = viewModel.currency.value ?: return
    val wallet = NetworkWallet.findWalletFor(currency.code)
    val address = wallet?.address
    if (address.isNullOrEmpty()) return
    loading = true
    subscribeResult(rxSingleAsync {
      JalvenoSDK.getTransactions(currency.code, address, 20, loadedCount)
    }) {
      // The callback runs on success and failure alike, so the flag and spinner are always
      // cleared.
      loading = false
      swipeRefresh.isRefreshing = false
      if (it.exceptionOrNull() != null) {
        // Any failure turns load-more off; reload turns it back on.
        adapter?.setLoadMoreEnabled(false)
      }
      if (it.isSuccess) {
        val transactions = it.getOrNull()!!
        endReached = transactions.size < 20
        // Only the first page, offset 0, clears old cells; later pages append.
        if (loadedCount == 0) {
          transactionsList.clearCells()
        }
        transactionsList.addCellsFrom(transactions) { transaction ->
          JalvenoTransactionCell(transaction)
        }
        loadedCount += transactions.size
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    unregisterEventBus()
  }

  data class UpdateJalvenoTransactions(
    val transaction: JalvenoTransaction,
    val isNew: Boolean)

  @Subscribe
  fun onNewTransaction(event: UpdateJalvenoTransactions) {
    if (event.isNew) {
      // Inserting at the top shifts later pages by one, so the counter below keeps the next offset
      // aligned with the server list.
      transactionsList.addCell(0, JalvenoTransactionCell(event.transaction))
      // Update fetched transactions counter for pagination
      loadedCount++
    } else {
      System.out.println(event)
    }
  }

  @Subscribe
  fun reloadAfterChangeImageBase(event: ForceRefreshEvent) {
    // Rebinds every existing cell without fetching again.
    transactionsList.adapter?.notifyDataSetChanged()
  }
}
