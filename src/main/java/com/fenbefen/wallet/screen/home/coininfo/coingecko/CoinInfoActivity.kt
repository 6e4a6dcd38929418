/*
 * Shows details for one coin, looked up by the string passed in the start intent. initViews wires
 * the back button and calls loadData. loadData shows a loader, asks CoingeckoSDK for the coin
 * inside safeLaunch, and handles the Result in the completion callback. A found coin goes into the
 * shared CoinInfoViewModel before setupViews builds the title and three tabs, so the view model
 * must be filled first. A failed lookup shows a dialog and hands over finish() as its dismiss
 * action, while a null coin finishes at once.
 */
package com.fenbefen.wallet.screen.home.coininfo.coingecko

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.coingecko.market.CoinInfoFragment
import app.coingecko.market.CoinInfoViewModel
import app.coingecko.market.ExchangeFragment
import app.extensions.showError
import app.midas.api.subscribeIoMainResult
import app.order.lending.TabPagerAdapter
import app.setup.ViewIds
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.view.customviews.MidasTabLayout
import midas.service.coingecko.Coin
import midas.service.coingecko.CoingeckoSDK

class CoinInfoActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_coin_info
    }

    override fun initViews() {
        findViewById<ImageView>(ViewIds.btnBack).setOnClickListener { finish() }
        loadData()
    }

    fun loadData() {
        showLoading()
        // The extra holds either a coin id or, when start() had no id, the coin name; the !!
        // throws if the activity is launched without this extra.
        val coinName = intent.getStringExtra(ARG_ID)!!
        safeLaunch { CoingeckoSDK.instance.getCoinInfoByName(coinName) }
                .subscribeIoMainResult(
                        completion = { result ->
                            dismissLoading()
                            result.exceptionOrNull()?.let { error ->
                                if (error is NullPointerException) {
                                    // A NullPointerException from the lookup is treated as coin
                                    // not found, so a warning names the requested string and the
                                    // activity closes when the dialog is dismissed.
                                    AlertDialogFragment.Builder(supportFragmentManager)
                                            .setType(DialogType.WARNING)
                                            .setMessage("Could not found information of $coinName")
                                            .setOnDismissListener {
                                                finish()
                                            }
                                            .build()
                                    // Returning here skips the success check below; in the other
                                    // error branch that check is false anyway, since the result
                                    // failed.
                                    return@subscribeIoMainResult
                                } else {
                                    showError(error, supportFragmentManager) {
                                        finish()
                                    }
                                }
                            }
                            if (result.isSuccess) {
                                // A success holding null closes the activity without any message.
                                result.getOrNull()?.let {
                                    // The coin must be stored before setupViews, because the title
                                    // is built from viewModel.coin.
                                    viewModel.updateCoin(it)
                                    setupViews()
                                } ?: finish()
                            }
                        }
                )
    }

    private fun setupViews() {
        val fragmentsVP = TabPagerAdapter(supportFragmentManager)
        // For a coin named Bitcoin with symbol btc the title reads "Bitcoin (btc)"; with no coin
        // the text is null.
        findViewById<TextView>(ViewIds.tvTitle).text = viewModel.coin?.let {
            "${it.name} (${it.symbol})"
        }
        fragmentsVP.addFragment("Price Chart", CoinChartFragment())
        fragmentsVP.addFragment("Exchanges", ExchangeFragment())
        fragmentsVP.addFragment("Info", CoinInfoFragment())
        findViewById<ViewPager>(ViewIds.viewPager).adapter = fragmentsVP
        // The tab layout takes its tabs from the pager's adapter, so this must run after the
        // adapter is assigned.
        findViewById<MidasTabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById(ViewIds.viewPager))
    }

    /**
     * Returns the hideToolbar flag, which starts as false.
     */
    override fun isAdsEnabled(): Boolean
        = hideToolbar

    /**
     * Created lazily on first access and kept for the activity's lifetime, surviving configuration
     * changes.
     */
    val viewModel by viewModels<CoinInfoViewModel>()
    private var hideToolbar: Boolean = false

    companion object Launcher {
        private const val ARG_ID = "coin_id"

        fun start(activity: BaseActivity, coin: Coin) {
            activity.startActivity(Intent(activity, CoinInfoActivity::class.java).apply {
                // Falls back to the coin name when the coin has no id
                putExtra(ARG_ID, coin.id.ifEmpty { null } ?: coin.name)
            })
        }
    }
}
