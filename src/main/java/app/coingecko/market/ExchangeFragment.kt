/*
 * Lists exchange tickers for the coin held in the activity-shared CoinInfoViewModel, using a pro
 * or standard layout chosen by AppFlags. Tickers load once the context is ready and again on each
 * swipe-to-refresh, and TickerRefreshCallback replaces the list on success.
 */
package app.coingecko.market

import android.content.Context
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config.AppFlags
import app.extensions.rxSingle
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseRxDialogFragment
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import midas.service.coingecko.Coin
import midas.service.coingecko.CoingeckoSDK
import midas.service.coingecko.Ticker

class ExchangeFragment : BaseRxDialogFragment(), SwipeRefreshLayout.OnRefreshListener {

    val viewModel: CoinInfoViewModel by activityViewModels()

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) {
            R.layout.fragment_coin_exchange_pro
        } else {
            R.layout.fragment_coin_exchange
        }
    }

    override fun onContextReady(context: Context) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)

        loadTickers()
    }

    /**
     * This is read at every load, so a refresh picks up a coin that changed in the view model
     * since the last load.
     */
    fun getSelectedCoin(): Coin? {
        return viewModel.coin
    }

    override fun onRefresh() {
        loadTickers()
    }

    private fun loadTickers() {
        lifecycleScope.rxSingle {
            // With no selected coin, an empty string is passed as the id.
            CoingeckoSDK.instance.getTickers(getSelectedCoin()?.id ?: "")
        }.subscribeResult(TickerRefreshCallback())
    }

    private object TickerItemCreator : (Ticker) -> ExchangeCell {
        override fun invoke(ticker: Ticker): ExchangeCell {
            return ExchangeCell(ticker)
        }
    }

    private inner class TickerRefreshCallback : (Result<List<Ticker>>) -> Unit {
        override fun invoke(result: Result<List<Ticker>>) {
            // A failed load keeps the previous cells on screen.
            if (result.isSuccess) {
                val tickers = result.getOrThrow()

                requireView().findViewById<EmptyRecyclerView>(R.id.tickerList).clearCells()
                requireView().findViewById<EmptyRecyclerView>(R.id.tickerList).addCellsFrom(tickers, TickerItemCreator)
            }
            // This runs on success and on failure alike, so the refresh spinner stops after every
            // load.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setRefreshing(false)
        }
    }
}
