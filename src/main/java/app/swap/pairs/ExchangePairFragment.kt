/*
 * Lists swap markets fetched from LandafenRepository, grouped by the symbol of each market's
 * source token. The chosen group is then narrowed by a search prefix and ordered by tapped column
 * headers. loadMarkets runs getMarkets, which rebuilds marketsBySymbol, coinNames and the coin
 * drop-down, selects the first coin, then calls filterByQuery(""). filterByQuery copies the group
 * into markets, and applySort sends it to the adapter. finishLoading clears the loading flags on
 * the UI thread. onContextReady must run first, since it creates the adapter and finds the
 * parent's coin views. Tapping a market opens the swap screen only if filterMarket allows it.
 */
package app.swap.pairs

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlags
import app.config.DeviceSecurity.SortOrder
import app.config.Exchange
import decoration.DividerDecoration
import app.order.lending.MarketListAdapter
import paging.PagingHelper
import app.midas.api.subscribeIoMainResult
import app.landafen.LandafenRepository
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseFragment
import com.fenbefen.wallet.base.DropDown
import com.fenbefen.wallet.model.vinex.Market
import app.exchange.SearchQueryListener
import app.exchange.SwapWrapperFragment
import com.fenbefen.wallet.screen.home.swap.swapunidex.SwapLandafenActivity
import kotlinx.android.synthetic.main.fragment_exchange_pair.*

class ExchangePairFragment : BaseFragment(), PagingHelper.LoadMoreListener, View.OnClickListener,
    SearchQueryListener {
    companion object {
        fun createInstance(): ExchangePairFragment {
            return ExchangePairFragment()
        }

    }

    private val exchange: Exchange = Exchange.Vinex

    private var adapter: MarketListAdapter? = null
    private var coinDropDown: DropDown<String>? = null
    private lateinit var llCoin: View
    private lateinit var tvCoin: TextView
    private var loading = false
    // 1 means a load is due; every finished load (success, empty or failure) sets it to 0, and
    // reload sets it back to 1.
    private var pageState = 1

    private val coinNames = ArrayList<String>()
    // groupBy keeps first-appearance order, so keys A,B from source symbols A,B,A give coinNames
    // [A,B], and row 0 of the drop-down is A.
    private val marketsBySymbol = LinkedHashMap<String, List<Market>>()
    // Holds the currently filtered list, and each applySort reassigns it, so DEFAULT keeps the
    // last sorted order; a new query or coin rebuilds it from the group's order.
    private var markets: List<Market> = emptyList()
    private var sortOrder = SortOrder.DEFAULT

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser())
            R.layout.fragment_exchange_pair_pro
        else R.layout.fragment_exchange_pair
    }

    override fun onContextReady(context: Context) {
        rv_markets.setHasFixedSize(true)
        if (!AppFlags.isProUser())
            rv_markets.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        adapter = MarketListAdapter { market ->
            if (filterMarket(market)) SwapLandafenActivity.start(context, market)
        }
        rv_markets.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv_markets.adapter = adapter
        // the coin selector lives in the parent fragment's layout
        llCoin = (parentFragment as SwapWrapperFragment).view?.findViewById<View>(R.id.llCoin)!!
        tvCoin = (parentFragment as SwapWrapperFragment).view?.findViewById<TextView>(R.id.tvCoin)!!

        PagingHelper.builder(rv_markets, this)
            .setThreshold(2)
            .setEnabled(true)
            .addDecoration(DividerDecoration())
            .build()
        // Pull-to-refresh drops any column sort before fetching again.
        swipeRefresh.setOnRefreshListener {
            resetAndReload()
        }
        llCoin.setOnClickListener(this)
        tvMarket.setOnClickListener(this)
        tvBuyPrice.setOnClickListener(this)
        tvSellPrice.setOnClickListener(this)
    }

    // Returns true only when a wallet exists for the source token's chain and has a non-empty
    // address; with an empty address it shows the create-wallet prompt and returns false.
    // tokenFrom!! holds because getMarkets drops markets without a tokenFrom.
    private fun filterMarket(market: Market): Boolean {
        if (adapter?.itemCount == 0) return false
        val wallet = NetworkWallet.findWalletFor(market.tokenFrom!!.chain)
        return if (wallet == null) false
        else {
            if (wallet.address.isNotEmpty())
                true
            else {
                wallet.showCreateWallet(childFragmentManager)
                false
            }
        }
    }

    // no further pages once the first load has finished, or while a load is running
    override fun getPageReady(): Boolean {
        return pageState == 0 || loading
    }

    // loading is set before the request, so isLoading and getPageReady report busy until
    // finishRefresh.
    override fun loadMarkets() {
        loading = true
        getMarkets()
    }



    private fun resetAndReload() {
        sortOrder = SortOrder.DEFAULT
        reload()
    }

    private fun finishRefresh() {
        swipeRefresh.isRefreshing = false
        loading = false
        pageState = 0
    }

    // If the fragment is detached and activity is null, the block never runs and loading and
    // pageState stay set.
    fun finishLoading() {
        activity?.runOnUiThread {
            finishRefresh()
        }
    }

    // Each header toggles between the two directions of its own key; coming from any other order,
    // the first tap picks TITLE_ASC, VALUE_24H_CHANGE_DESC or PRICE_ASC.
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.llCoin -> {
                openCoinDropDown()
            }
            R.id.tvMarket -> {
                sortOrder = if (sortOrder == SortOrder.TITLE_ASC)
                    SortOrder.TITLE_DESC
                else SortOrder.TITLE_ASC
                applySort()
            }
            R.id.tvBuyPrice -> {
                sortOrder = if (sortOrder == SortOrder.VALUE_24H_CHANGE_DESC)
                    SortOrder.VALUE_24H_CHANGE_ASC
                else SortOrder.VALUE_24H_CHANGE_DESC
                applySort()
            }
            R.id.tvSellPrice -> {
                sortOrder = if (sortOrder == SortOrder.PRICE_ASC)
                    SortOrder.PRICE_DESC
                else SortOrder.PRICE_ASC
                applySort()
            }
        }
    }

    override fun filterByQuery(query: String) {
        // Does nothing until getMarkets has built the drop-down.
        val symbol = coinDropDown?.getItemSelectRow() ?: return
        // Example: with query "et", "ETH" and "eth2" match but "WETH" does not; the tokenTo symbol
        // is used when present, otherwise marketSymbol.
        var filteredMarkets = marketsBySymbol[symbol] ?: emptyList()
        if (!query.isBlank()) {
            // prefix match, case-insensitive
            filteredMarkets = filteredMarkets.filter {
                val marketSymbol =
                    it.tokenTo?.symbol ?: it.marketSymbol
                marketSymbol.startsWith(query, true)
            }
        }
        markets = filteredMarkets
        applySort()
    }

    private fun reload() {
        pageState = 1
        loadMarkets()
    }

    private fun openCoinDropDown() {
        coinDropDown?.show()
    }

    // Rebuilt on every non-empty load. The matcher is a case-insensitive substring test, unlike
    // the prefix test in filterByQuery.
    private fun showCoinDropDown() {
        coinDropDown =
            DropDown.Builder(requireContext(), coinNames)
                .anchor(llCoin)
                .matcher { name, item ->
                    item.contains(
                        name, true
                    )
                }
                .onItemSelected { parent, view, position, id ->
                    onCoinSelected(
                        parent, view,
                        position, id
                    )
                }
                .build()
        coinDropDown?.setSelectedRow(0)
        tvCoin.text = coinNames[0]
    }

    // position indexes the same coinNames list given to the builder. filterByQuery("") reads the
    // symbol back from the drop-down's selected row, and it clears any query.
    private fun onCoinSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        tvCoin.text = coinNames[position]
        filterByQuery("")
    }

    private fun applySort() {
        markets = when (sortOrder) {
            SortOrder.TITLE_ASC -> markets.sortedWith(SymbolAscComparator())
            SortOrder.TITLE_DESC -> markets.sortedWith(SymbolDescComparator())
            SortOrder.PRICE_ASC -> markets.sortedWith(PriceAscComparator())
            SortOrder.PRICE_DESC -> markets.sortedWith(PriceDescComparator())
            // Ties on dailyChange are broken by lastPrice; compareBy puts nulls first.
            SortOrder.VALUE_24H_CHANGE_ASC -> markets.sortedWith(compareBy(Market::dailyChange, Market::lastPrice))
            // Reversing the whole ascending list also makes the price tie-break descending and
            // moves null changes to the end.
            SortOrder.VALUE_24H_CHANGE_DESC -> markets.sortedWith(compareBy(Market::dailyChange, Market::lastPrice)).reversed()
            SortOrder.DEFAULT -> markets
        }
        adapter?.updateMarkets(markets)
    }

    private fun getMarkets() {
        LandafenRepository.getMarkets()
            .subscribeIoMainResult {
                it.onSuccess {
                    // An empty result keeps the existing groups and re-sends the current list.
                    if (it.isEmpty()) {
                        adapter?.updateMarkets(this.markets)
                        finishLoading()
                    } else {
                        marketsBySymbol.clear()
                        val markets = it.filter { market -> market.tokenFrom != null }
                        val marketsBySymbol = markets.groupBy { market ->
                            val tokenFrom = market.tokenFrom!!
                            tokenFrom.symbol
                        }
                        this.marketsBySymbol.putAll(marketsBySymbol)
                        this.coinNames.clear()
                        this.coinNames.addAll(this.marketsBySymbol.keys)
                        showCoinDropDown()
                        filterByQuery("")
                        finishLoading()
                    }
                }
                // A failure only resets the flags, so previously loaded markets stay shown.
                it.onFailure {
                    finishLoading()
                }
            }
    }

    override fun isLoading(): Boolean {
        return loading
    }
}
