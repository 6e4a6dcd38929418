package com.fenbefen.wallet.screen.home.swap.binancebridgeswap

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CoinType
import app.swap.history.BinanceBridgeHistoryFragment
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.BinanceBridge

/** The Binance Bridge screen from the app's start, against the bridge API's stand-in. */
@RunWith(RobolectricTestRunner::class)
class BridgeSwapJobsTest {
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** Opened as the exchange tab opens it: the first token from ETH to BSC with the day's quota, and the wallet's orders in History. */
    @Test
    fun bridgeShowsTheTokenNetworksQuotaAndHistory() {
        val home = AppStart.reachHome()
        listOf(CoinType.ETH, CoinType.BSC).forEach { it.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist() }
        val wallet = NetworkWallet.walletFor("BSC").address
        AppStart.server.binanceBridge.orders.add(BinanceBridge.Order("1", "USDT", BigDecimal("250"), BigDecimal("249.5"),
            "ETH", "BSC", wallet, wallet, System.currentTimeMillis()))

        BridgeSwapActivity.start(home)
        val bridge = AppStart.follow(home, BridgeSwapActivity::class.java)
        fun text(id: Int) = bridge.findViewById<TextView>(id).text.toString()
        AppStart.runUntil("the quota") { bridge.findViewById<TextView>(R.id.tvLimit)?.text?.isNotEmpty() == true }
        assertEquals(listOf("Tether USD", "USDT", "ETH", "BSC"),
            listOf(text(R.id.assetName), text(R.id.assetSymbol), text(R.id.fromTokenSymbol), text(R.id.toTokenSymbol)))
        assertEquals("Daily limit 500,000", text(R.id.tvLimit))

        val history = bridge.supportFragmentManager.fragments.filterIsInstance<BinanceBridgeHistoryFragment>().single()
        AppStart.row(history.requireView().findViewById<RecyclerView>(R.id.recyclerView), "249.5 USDT(BSC)")
    }
}
