/*
 * Shows arbitrage signals from MidasProRepository in a RecyclerView, with pull-to-refresh to
 * reload them. initViews starts the first load, sets the buy and sell header labels and attaches
 * the refresh listener. Each refresh stops the spinner at once and calls loadList again.
 */
package com.fenbefen.wallet.screen.home.setting.proversion

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.extensions.showError
import app.midas.api.subscribeIoMainResult
import app.pro.MidasProRepository
import app.setup.ViewIds
import app.ui.adapter.ArbitrageAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity

class ArbitrageActivity : BackButtonActivity(), View.OnClickListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ArbitrageActivity::class.java))
        }

        /**
         * Stops the spinner before the request is sent, so the indicator never waits on the
         * network. The fresh list appears only when loadList's callback runs.
         */
        private fun reloadOnRefresh(activity: ArbitrageActivity) {
            activity.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).isRefreshing = false
            activity.loadList()
        }
    }

    /**
     * Any error is shown as a dialog. On success a new ArbitrageAdapter replaces the old one. On
     * failure the previously shown list stays in place.
     */
    private fun loadList() {
        subscribeIoMainResult(MidasProRepository.fetchArbitrageSignals()) { result ->
            result.exceptionOrNull()?.let { showError(it, supportFragmentManager) }
            if (result.isSuccess) {
                val signals = result.getOrThrow()
                findViewById<RecyclerView>(ViewIds.rvArbitrage).adapter = ArbitrageAdapter().apply {
                    setItems(signals)
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
        }
    }

    override fun getLayoutId() = R.layout.activity_arbitrage

    override fun initViews() {
        loadList()
        // Lowercases the string, then uppercases its first letter, so "BUY" becomes "Buy".
        findViewById<TextView>(ViewIds.tvBuy).text = getString(R.string.buy).toLowerCase().capitalize()
        findViewById<TextView>(ViewIds.tvSell).text = getString(R.string.sell).toLowerCase().capitalize()
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefresh).setOnRefreshListener { reloadOnRefresh(this) }
    }
}
