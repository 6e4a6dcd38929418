/*
 * Tests BridgeSwapActivity against AppStart.server's binanceBridge and Ethereum node. The first
 * test seeds one bridge order and checks the token card, the daily quota and that order's History
 * row. The second enters an amount and checks the order the server records. It then pays that
 * order's deposit through SendTokenActivity and finds the deposit address in History after a
 * forced refresh. Both tests import the ETH and BSC wallets from one mnemonic, since orders go
 * from the ETH wallet and pay out to the BSC address.
 */
package com.fenbefen.wallet.screen.home.swap.binancebridgeswap

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.google.gson.JsonObject
import java.math.BigInteger
import standin.EthereumNode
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
        // The seeded order uses the BSC address as both sender and receiver, so History lists it
        // for this wallet.
        val wallet = NetworkWallet.walletFor("BSC").address
        AppStart.server.binanceBridge.orders.add(BinanceBridge.Order("1", "USDT", BigDecimal("250"), BigDecimal("249.5"),
            "ETH", "BSC", wallet, wallet, System.currentTimeMillis()))

        BridgeSwapActivity.start(home)
        val bridge = AppStart.follow(home, BridgeSwapActivity::class.java)
        fun text(id: Int) = bridge.findViewById<TextView>(id).text.toString()
        // An empty tvLimit means the bridge data has not loaded yet; the token fields are read
        // only after it fills.
        AppStart.runUntil("the quota") { bridge.findViewById<TextView>(R.id.tvLimit)?.text?.isNotEmpty() == true }
        assertEquals(listOf("Tether USD", "USDT", "ETH", "BSC"),
            listOf(text(R.id.assetName), text(R.id.assetSymbol), text(R.id.fromTokenSymbol), text(R.id.toTokenSymbol)))
        assertEquals("Daily limit 500,000", text(R.id.tvLimit))

        val history = bridge.supportFragmentManager.fragments.filterIsInstance<BinanceBridgeHistoryFragment>().single()
        // The row shows the received amount, 249.5, with the target network, not the 250 that was
        // sent.
        AppStart.row(history.requireView().findViewById<RecyclerView>(R.id.recyclerView), "249.5 USDT(BSC)")
    }

    /** A USDT swap from ETH to BSC: the order is created, its deposit paid from the ETH wallet, and it shows in History. */
    @Test
    fun aSwapIsCreatedItsDepositPaidAndItShowsInHistory() {
        // Here the wallets are imported before Home is reached, so Home loads them together with
        // the balances set below.
        listOf(CoinType.ETH, CoinType.BSC).forEach { it.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist() }
        val server = AppStart.server
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        val wallet = NetworkWallet.walletFor("ETH").address.lowercase()
        // 10^18 wei of ether covers the deposit transfer's gas.
        server.ethereum.balances[wallet] = BigInteger.TEN.pow(18)
        // USDT has six decimals, so 300_000_000 base units is 300 USDT, the amount typed below.
        server.ethereum.contracts[usdt] = EthereumNode.Erc20("Tether USD", "USDT", 6).apply { balances[wallet] = BigInteger.valueOf(300_000_000) }
        // Adds USDT to the backend's default tokens under the code ETH@contract, the same code
        // balanceShows waits on.
        server.backend.defaultTokens.add(JsonObject().apply {
            addProperty("code", "ETH@$usdt"); addProperty("chainCode", "ETH"); addProperty("symbol", "USDT")
            addProperty("name", "Tether USD"); addProperty("decimals", 6)
        })
        val home = AppStart.reachHome()
        SendFlow.balanceShows(home, "ETH@$usdt", "300")
        BridgeSwapActivity.start(home)
        val bridge = AppStart.follow(home, BridgeSwapActivity::class.java)
        AppStart.runUntil("the USDT balance") { bridge.findViewById<TextView>(R.id.tvAvailable).text.toString() == "300 USDT" }
        bridge.findViewById<EditText>(R.id.edtAmount).setText("300")
        bridge.findViewById<View>(R.id.btnNext).performClick()
        AppStart.runUntil("the order") { server.binanceBridge.orders.isNotEmpty() }
        val order = server.binanceBridge.orders.single()
        // The order must go from ETH to BSC and pay out to the BSC wallet.
        assertEquals(listOf("USDT", "ETH", "BSC", NetworkWallet.walletFor("BSC").address), listOf(order.symbol, order.fromNetwork, order.toNetwork, order.toAddress))

        // Builds an address-shaped deposit from the order id, left-padded to 40 hex digits. An id
        // of "7" gives "0x" followed by 39 zeros and a 7. The send goes to this address, and the
        // History row is later found by it.
        val deposit = "0x" + order.id.padStart(40, '0')
        SendFlow.send(AppStart.follow(bridge, SendTokenActivity::class.java), deposit, "300")
        // The 300 USDT arrive at the deposit as 300_000_000 base units.
        AppStart.runUntil("the deposit") { server.ethereum.contracts.getValue(usdt).balances[deposit] == BigInteger.valueOf(300_000_000) }
        AppStart.returnTo(bridge)
        val history = bridge.supportFragmentManager.fragments.filterIsInstance<BinanceBridgeHistoryFragment>().single().requireView()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(history.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        AppStart.row(history.findViewById<RecyclerView>(R.id.recyclerView), deposit)
    }
}
