package com.fenbefen.wallet.screen.home.swap.binancebridgeswap

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CoinType
import app.swap.history.BinanceBridgeHistoryFragment
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigDecimal
import java.math.BigInteger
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

    @Test
    fun aSwapIsCreatedItsDepositOpenedAndItShowsInHistory() {
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        AppStart.server.ethereum.contracts[usdt] = standin.EthereumNode.Erc20("Tether USD", "USDT", 6)
        AppStart.server.backend.defaultTokens.add(com.google.gson.JsonObject().apply {
            addProperty("code", "ETH@$usdt"); addProperty("chainCode", "ETH"); addProperty("symbol", "USDT")
            addProperty("name", "Tether USD"); addProperty("decimals", 6)
        })
        val home = AppStart.reachHome()
        listOf(CoinType.ETH, CoinType.BSC).forEach { it.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist() }
        val wallet = NetworkWallet.walletFor("ETH").address
        AppStart.server.ethereum.transfer("0x1111111111111111111111111111111111111111", wallet, BigInteger.valueOf(300_000_000), 1_700_000_000, usdt)

        BridgeSwapActivity.start(home)
        val bridge = AppStart.follow(home, BridgeSwapActivity::class.java)
        AppStart.runUntil("the quota") { bridge.findViewById<TextView>(R.id.tvLimit)?.text?.isNotEmpty() == true }
        // Without the BNB top-up, the minimum is the token's own.
        bridge.findViewById<android.widget.CheckBox>(R.id.bnbCheckBox).isChecked = false
        bridge.findViewById<android.widget.EditText>(R.id.edtAddress).setText(NetworkWallet.walletFor("BSC").address)
        AppStart.runUntil("the balance") { bridge.findViewById<TextView>(R.id.tvAvailable).text.toString() == "300 USDT" }
        bridge.findViewById<android.widget.EditText>(R.id.edtAmount).setText("100")
        bridge.findViewById<android.view.View>(R.id.btnNext).performClick()
        AppStart.follow(bridge, com.fenbefen.wallet.screen.send.SendTokenActivity::class.java)
        val order = AppStart.server.binanceBridge.orders.single()
        assertEquals(listOf("USDT", "ETH", "BSC"), listOf(order.symbol, order.fromNetwork, order.toNetwork))
        assertEquals(0, BigDecimal("100").compareTo(order.amount))

        BridgeSwapActivity.start(home)
        val again = AppStart.follow(home, BridgeSwapActivity::class.java)
        val history = again.supportFragmentManager.fragments.filterIsInstance<BinanceBridgeHistoryFragment>().single()
        val list = history.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the order in history") { list.childCount == 1 && AppStart.texts(list.getChildAt(0)).any { it.endsWith("USDT(BSC)") } }
    }
}
