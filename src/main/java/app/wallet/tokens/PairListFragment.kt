/*
 * Lists the markets of one exchange, narrowed to a base coin chosen from a drop-down held in the
 * parent SwapWrapperFragment and to a search query, then ordered by the last tapped column header.
 * refresh, reached through swipe-to-refresh or the PagingHelper callbacks, runs loadMarkets. That
 * groups the fetched markets by tokenFrom symbol and rebuilds the drop-down, after which
 * filterByQuery narrows the chosen coin's markets and applySort hands them to the adapter.
 * PagingHelper reads the loading and loadState fields, which finishRefreshOnUi resets on the UI
 * thread. Tapping a market opens it only after checkExchangeAccount passes.
 */
package app.wallet.tokens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.config.AppFlags
import app.config.Exchange
import app.config.DeviceSecurity.SortOrder
import app.order.lending.MarketListAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.vinex.Market
import com.fenbefen.wallet.screen.exchange.lending.LendingActivity
import com.fenbefen.wallet.screen.exchange.trade.TradeActivity
import app.exchange.SearchQueryListener
import app.exchange.SwapWrapperFragment
import com.fenbefen.wallet.screen.portfolio.AddPortfolioActivity
import decoration.DividerDecoration
import kotlinx.android.synthetic.main.fragment_exchange_pair.*
import paging.PagingHelper
import service.exchange.binancedex.BinanceDexExchange
import wallet.model.Portfolio
import java.util.Locale

class PairListFragment : BaseRxDialogFragment(), PagingHelper.Callbacks, View.OnClickListener,
    SearchQueryListener {

    companion object {
        /**
         * Stores the exchange's ordinal under the Exchange class name, which is the key and
         * encoding the lazy exchange property reads back.
         */
        fun create(exchange: Exchange): PairListFragment {
            val fragment = PairListFragment()
            fragment.arguments = Bundle().apply {
                putInt(Exchange::class.java.name, exchange.ordinal)
            }
            return fragment
        }
    }

    // Exchange passed in the arguments; Binance when the fragment has no arguments
    val exchange by lazy {
        arguments?.let {
            // A missing key yields -1, which takeIf turns into null and !! then throws; Binance is
            // used only when arguments itself is null.
            it.getInt(Exchange::class.java.name, -1).takeIf { it != -1 }?.let(Exchange.values()::get)!!
        } ?: Exchange.Binance
    }
    private var adapter: MarketListAdapter? = null
    var searchQuery = ""
        private set
    private lateinit var coinSelectorLayout: View
    private lateinit var coinLabel: TextView
    private var coinDropDown: DropDown<String>? = null
    /**
     * restartLoad sets this to 1 and finishRefreshOnUi sets it to 0; isLoadingMore reports true
     * whenever it is 0.
     */
    private var loadState = 1
    private val coinNames = ArrayList<String>()
    /**
     * Insertion order follows the fetched data, so coinNames and drop-down row 0 take the first
     * symbol seen.
     */
    private val marketsBySymbol = LinkedHashMap<String, List<Market>>()
    private var markets = emptyList<Market>()
    /**
     * True from refresh until finishRefreshOnUi runs; isRefreshing and isLoadingMore both report
     * it.
     */
    private var loading = false
    private var sortMode = SortOrder.DEFAULT

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.fragment_exchange_pair_pro
        else
            R.layout.fragment_exchange_pair
    }

    public override fun onContextReady(context: Context) {
        recyclerView.setHasFixedSize(true)
        if (!AppFlags.isProUser())
            recyclerView.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        // The click handler returns without navigating when checkExchangeAccount fails, and
        // otherwise opens the lending screen for VinexLending and the trade screen for every other
        // exchange.
        adapter = MarketListAdapter(compact = exchange == Exchange.VinexLending) {
            if (!checkExchangeAccount()) return@MarketListAdapter
            if (exchange == Exchange.VinexLending) {
                LendingActivity.start(context, it)
            } else {
                TradeActivity.start(context, it, exchange)
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // The cast throws unless the parent is a SwapWrapperFragment, and the !! lookups below
        // throw if its view or those ids are absent.
        val parentFragment = parentFragment as SwapWrapperFragment
        coinSelectorLayout = parentFragment.view?.findViewById<View>(R.id.llCoin)!!
        coinLabel = parentFragment.view?.findViewById<TextView>(R.id.tvCoin)!!
        coinSelectorLayout.setOnClickListener(this)
        PagingHelper.with(recyclerView, this)
            .setLoadingTriggerThreshold(2)
            .addLoadingListItem(true)
            .setLoadingListItemCreator(DividerDecoration())
            .build()
        swipeRefresh.setOnRefreshListener {
            // A pull-to-refresh drops any column sort, so the reloaded list keeps the order the
            // provider returned.
            sortMode = SortOrder.DEFAULT
            restartLoad()
        }
        tvSellPrice.setText(
            if (exchange == Exchange.VinexLending)
                R.string.interest
            else
                R.string.txt_price
        )
        tvMarket.setOnClickListener(this)
        tvSellPrice.setOnClickListener(this)
        tvBuyPrice.setOnClickListener(this)
    }

    /**
     * BinanceDex needs a non-empty wallet address, and otherwise offers wallet creation. Other
     * exchanges need an enabled portfolio whose type equals the exchange name, and otherwise show
     * a warning with buttons to add a portfolio or open the exchange's registration URL.
     */
    private fun checkExchangeAccount(): Boolean {
        if (exchange == Exchange.BinanceDex) {
            val noWallet = BinanceDexExchange.walletHelper.address.isEmpty()
            if (noWallet)
                BinanceDexExchange.walletHelper.showCreateWallet(childFragmentManager)
            return !noWallet
        } else if (Portfolio.findLatestEnabledByType(exchange.name) == null) {
            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.alert_portfolio_api_title))
                .setMessage(getString(R.string.alert_portfolio_api_message))
                .addButton(getString(R.string.btn_add_portfolio)) { openAddPortfolio() }
                .addButton(getString(R.string.txt_create_exchange_account)) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(exchange.registerUrl)
                        )
                    )
                }
                .build()
            return false
        }
        return true
    }

    override fun onDestroyView() {
        // Disposes the exchange's account provider together with the view, before the base class
        // tears down.
        exchange.accountProvider?.dispose()
        super.onDestroyView()
    }

    override fun refresh() {
        loading = true
        loadMarkets()
    }

    override fun isRefreshing(): Boolean {
        return loading
    }

    override fun isLoadingMore(): Boolean {
        return loadState == 0 || loading
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.llCoin -> showCoinDropDown()
            R.id.tvMarket -> {
                // Tapping the same header again flips the direction, while coming from any other
                // mode starts ascending; for example, PRICE_DESC followed by a tap here gives
                // TITLE_ASC.
                sortMode = when (sortMode) {
                    SortOrder.TITLE_ASC -> SortOrder.TITLE_DESC
                    else -> SortOrder.TITLE_ASC
                }
                applySort()
            }
            R.id.tvSellPrice -> {
                sortMode = when (sortMode) {
                    SortOrder.PRICE_ASC -> SortOrder.PRICE_DESC
                    else -> SortOrder.PRICE_ASC
                }
                applySort()
            }
            R.id.tvBuyPrice -> {
                // Unlike the other headers, the 24-hour change column starts descending.
                sortMode = when (sortMode) {
                    SortOrder.VALUE_24H_CHANGE_DESC -> SortOrder.VALUE_24H_CHANGE_ASC
                    else -> SortOrder.VALUE_24H_CHANGE_DESC
                }
                applySort()
            }
        }
    }

    private fun setupCoinDropDown() {
        // Selecting a row updates the label and reapplies the stored query to the new coin's
        // markets; typed filtering inside the drop-down matches substrings, ignoring case.
        coinDropDown = DropDown.Builder(requireContext(), coinNames)
            .anchorTo(coinSelectorLayout)
            .onItemSelected { _, _, position, _ ->
                coinLabel.text = coinNames[position]
                filterByQuery(searchQuery)
            }
            .matchBy { filter, item -> item.contains(filter, ignoreCase = true) }
            .build()
        coinDropDown?.setSelectedRow(0)
        // Reading coinNames[0] assumes at least one grouped symbol exists.
        coinLabel.text = coinNames[0]
    }

    private fun loadMarkets() {
        // A failed result only ends the refresh. An empty list re-sends the current markets and
        // keeps the old groups and drop-down.
        exchange.accountProvider?.getMarkets()?.subscribeResult { result ->
            if (!result.isSuccess) {
                finishRefreshOnUi()
            } else {
                val data = result.getOrNull() ?: emptyList()
                if (data.isEmpty()) {
                    adapter?.updateMarkets(markets)
                    finishRefreshOnUi()
                } else {
                    marketsBySymbol.clear()
                    // Markets lacking tokenFrom are dropped, and the rest are grouped by that
                    // symbol, so BTC/USDT and BTC/ETH both land under BTC.
                    marketsBySymbol.putAll(data
                        .mapNotNull {
                            if (it.tokenFrom != null) it else null
                        }
                        .groupBy {
                            it.tokenFrom!!.symbol
                        })
                    coinNames.clear()
                    coinNames.addAll(marketsBySymbol.keys)
                    setupCoinDropDown()
                    // Passing an empty query clears searchQuery, so each successful reload
                    // discards the previous search.
                    filterByQuery("")
                    finishRefreshOnUi()
                }
            }
        }
    }

    override fun filterByQuery(query: String) {
        searchQuery = query
        // searchQuery is stored even when this returns early because the drop-down has not been
        // built yet.
        val coinName = coinDropDown?.getItemSelectRow() ?: return
        val coinMarkets = marketsBySymbol.get(coinName) ?: emptyList()
        // Keeps the markets whose symbol starts with the query, ignoring case
        markets = if (query.isBlank()) coinMarkets else coinMarkets.filter {
            // Falls back to marketSymbol when tokenTo is null; for example, the query "us" keeps a
            // market whose tokenTo symbol is USDT.
            val symbol = it.tokenTo?.symbol ?: it.marketSymbol
            symbol.lowercase(Locale.getDefault())
                .startsWith(query.lowercase(Locale.getDefault()))
        }
        applySort()
    }

    private fun showCoinDropDown() {
        coinDropDown?.show()
    }

    private fun applySort() {
        markets = when (sortMode) {
            // DEFAULT leaves the order as produced by filterByQuery.
            SortOrder.DEFAULT -> markets
            // sortedBy places markets with a null tokenTo first, and sortedByDescending places
            // them last.
            SortOrder.TITLE_ASC -> markets.sortedBy { it.tokenTo?.symbol }
            SortOrder.TITLE_DESC -> markets.sortedByDescending { it.tokenTo?.symbol }
            SortOrder.PRICE_ASC -> markets.sortedBy { it.lastPrice }
            SortOrder.PRICE_DESC -> markets.sortedByDescending { it.lastPrice }
            // Ties in dailyChange are broken by lastPrice; the descending case reverses the whole
            // result, so ties there run from highest to lowest price.
            SortOrder.VALUE_24H_CHANGE_ASC -> markets.sortedWith(
                compareBy({ it.dailyChange }, { it.lastPrice })
            )
            SortOrder.VALUE_24H_CHANGE_DESC -> markets.sortedWith(
                compareBy({ it.dailyChange }, { it.lastPrice })
            ).reversed()
        }
        adapter?.updateMarkets(markets)
    }

    fun finishRefreshOnUi() {
        // If the fragment is detached, activity is null and nothing is reset, so loading stays
        // true.
        activity?.runOnUiThread {
            swipeRefresh.isRefreshing = false
            loading = false
            loadState = 0
        }
    }

    private fun restartLoad() {
        // loadState must be 1 before refresh starts, so the finished state 0 is only reached after
        // the new load ends.
        loadState = 1
        refresh()
    }

    private fun openAddPortfolio() {
        // Does nothing when the fragment has no activity.
        AddPortfolioActivity.start(activity ?: return, exchange)
    }
}
