/*
 * Drives the Wallet tab under Robolectric from an ETH wallet imported from the fixed mnemonic.
 * Before Home is reached, the servers hold one incoming 1.5 ETH transfer and an ETH price of 2000
 * with a 5.0 change. The helpers wait for loads: loadedTokens until ETH is priced and the total
 * shows, and detailHistory until a token detail lists enough transactions. The usdt helper
 * registers a token contract, pays the wallet and adds the token to the backend's default list.
 * Tests then check balances, USD values, totals, histories, the search filter, the transaction
 * detail, the node menu, and enabling a chain from the stored seed.
 */
package app.wallet.tokens

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.settings.AppPreferences
import midas.chain.eth.BaseEthChannel
import app.approve.AlertDialogFragment
import app.config.CoinType
import app.settings.ClipboardHelper
import app.settings.DeviceInfo
import org.robolectric.Shadows.shadowOf
import com.fenbefen.wallet.model.WalletInfo
import com.google.gson.JsonObject
import standin.EthereumNode
import app.order.lending.TransactionFieldAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.receive.ReceiveActivity
import com.fenbefen.wallet.screen.transactiondetail.TransactionDetailActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.screen.welcome.AppStart.row
import com.fenbefen.wallet.screen.welcome.AppStart.texts
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CoinGecko
import standin.CosmosHub
import com.fenbefen.wallet.screen.send.SendFlow

/** The Wallet tab from the app's start, against the stand-in node, explorer and price servers. */
@RunWith(RobolectricTestRunner::class)
class WalletTabTest {
    /**
     * Twelve words, eleven "abandon" then "about"; the tests expect wallets imported from it to
     * have the address below.
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * Lowercase; the assertions lowercase the app's addresses before comparing.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val sender = "0x1111111111111111111111111111111111111111"
    /**
     * Kept from setUp so the history tests can match its hash.
     */
    private lateinit var received: standin.EthereumNode.Transfer

    @Before
    fun setUp() {
        // prepare comes first, since every later line uses AppStart.server.
        AppStart.prepare()
        val server = AppStart.server
        // 10^18 × 3 shifted right by one bit is 1.5 × 10^18 wei, so the wallet holds 1.5 ETH.
        received = server.ethereum.transfer(sender, address, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(3)).shiftRight(1), 1_700_000_000)
        // 2000 × 1.5 ETH gives the $3,000 value, and the 5.0 change shows as "5.00%".
        server.coinGecko.prices["ethereum"] = CoinGecko.Price(2000.0, 5.0)
        // The wallet is persisted after the server data is set and before any test reaches Home.
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** The token list once its load is done: the ETH balance priced and the total posted. */
    private fun loadedTokens(home: HomeActivity): EmptyRecyclerView {
        val list = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // Waits for a positive USD value on ETH and for a total starting with "$", so callers read
        // a priced list.
        AppStart.runUntil("the ETH balance") {
            list.getAllItem<Token>().any { it.code == "ETH" && it.balanceByUSD.signum() > 0 } &&
                home.findViewById<TextView>(R.id.tvTotalBalance).text.startsWith("$")
        }
        return list
    }

    /** The history of [code]'s token detail, opened from Home, once it lists [count] transactions. */
    private fun detailHistory(home: HomeActivity, code: String, count: Int): List<Transaction> {
        TokenDetailActivity.start(home, Token.findByCode(code)!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        val history = detail.supportFragmentManager.findFragmentById(R.id.frTransaction) as TransactionListFragment
        val txs = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // Uses ">=" so extra transactions do not stall the wait; callers compare what comes back.
        AppStart.runUntil("$code's history") { txs.getAllItem<Transaction>().size >= count }
        return txs.getAllItem()
    }

    /** Tether USD at [contract] on [node], in the backend's default tokens under [chain], with [units] paid to the wallet. */
    private fun usdt(chain: String, node: EthereumNode, contract: String, decimals: Int, units: BigInteger) {
        // The contract is keyed by its address string and given the decimals passed in.
        node.contracts[contract] = EthereumNode.Erc20("Tether USD", "USDT", decimals)
        // Pays units, not whole tokens: 250_000_000 at six decimals is 250.
        node.transfer(sender, address, units, 1_700_000_100, contract)
        AppStart.server.backend.defaultTokens.add(JsonObject().apply {
            // The code is the chain, "@" and the contract, the form the tests look tokens up by.
            addProperty("code", "$chain@$contract"); addProperty("chainCode", chain); addProperty("symbol", "USDT")
            addProperty("name", "Tether USD"); addProperty("decimals", decimals)
        })
    }

    private fun walletTab(home: HomeActivity) =
        home.supportFragmentManager.fragments.filterIsInstance<WalletFragment>().single().childFragmentManager.fragments

    @Test
    fun theWalletTabListsTheTokensWithBalancesPricesAndTheTotal() {
        val home = AppStart.reachHome()
        val list = loadedTokens(home)
        AppStart.print(home)
        // Row texts: price $2,000, change 5.00%, balance 1.5 and value $3,000 (1.5 × 2000).
        assertTrue(texts(row(list, "ETH")).containsAll(listOf("$2,000", "5.00%", "1.5", "$3,000")))
        assertEquals("$3,000", home.findViewById<TextView>(R.id.tvTotalBalance).text.toString())
        assertEquals("5.00%", home.findViewById<View>(R.id.percentHomeView).findViewById<TextView>(R.id.percentText).text.toString())
    }

    @Test
    fun bnbSmartChainPricedOnCoinGeckoShowsItsUsdValueBesideBinanceChainsOwn() {
        // 3 BSC in and 1 out leave 2; at 300 that is the $600 checked below.
        val bscIn = AppStart.server.bsc.transfer(sender, address, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(3)), 1_700_000_000)
        val bscOut = AppStart.server.bsc.transfer(address, sender, BigInteger.TEN.pow(18), 1_700_000_050)
        AppStart.server.coinGecko.prices["binancecoin"] = CoinGecko.Price(300.0, 2.0)
        CoinType.BSC.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        // 40_000_000 units show as 0.4 BNB below, and 0.4 × 300 gives its $120 value.
        AppStart.server.binanceChain.pay(CosmosHub.address("bnb", ByteArray(20) { 7 }), SendFlow.wallet(CoinType.BNB), 40_000_000, 1_700_000_000)
        val home = AppStart.reachHome()
        val list = loadedTokens(home)
        // The BSC and BNB codes are separate tokens, both valued from the one price set above.
        AppStart.runUntil("BNB's USD value") { list.getAllItem<Token>().any { it.code == "BSC" && it.balanceByUSD.toInt() == 600 } }
        AppStart.runUntil("Binance Chain's own") { list.getAllItem<Token>().any { it.code == "BNB" && it.balanceByUSD.toInt() == 120 } }
        // Its row, below the Fear & Greed cell and ETH's.
        list.scrollToPosition(list.getAllItem<Token>().indexOfFirst { it.code == "BSC" } + 1)
        // The BSC row shows the symbol BNB, the price $300 and the balance 2.
        assertTrue(texts(row(list, "$600")).containsAll(listOf("BNB", "$300", "2")))
        // Total: 3,000 for ETH, 600 for BSC and 120 for BNB make $3,720.
        AppStart.runUntil("the total") { home.findViewById<TextView>(R.id.tvTotalBalance).text.toString() == "$3,720" }
        // Each chain's detail lists its own transfers, in its own decimals.
        assertEquals(setOf(bscIn.hash, bscOut.hash), detailHistory(home, "BSC", 2).map { it.txHash }.toSet())
        assertEquals(listOf("0.4"), detailHistory(home, "BNB", 1).map { it.amount.toPlainString() })
    }

    @Test
    fun theBackendsDefaultTokensShowTheirOnChainBalancesAndTheSearchFilters() {
        val server = AppStart.server
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        usdt("ETH", server.ethereum, usdt, 6, BigInteger.valueOf(250_000_000))
        // Three notifications for this device; the badge shows "3".
        repeat(3) { server.backend.notify(DeviceInfo.getDeviceId(), "Price alert", "ETH moved", "market") }

        val home = AppStart.reachHome()
        val list = home.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        // 250_000_000 units at six decimals format as "250".
        AppStart.runUntil("the USDT balance") { list.getAllItem<Token>().any { it.symbol == "USDT" && it.formatBalance(false) == "250" } }
        assertEquals("3", home.findViewById<TextView>(R.id.tvBadgeCount).text.toString())
        // The backend got the wallet's address.
        assertEquals(address, server.backend.addresses["ETH"]?.lowercase())

        // Typed once the load is done: the filter works on the loaded tokens.
        loadedTokens(home)
        home.findViewById<EditText>(R.id.edtSearch).setText("usdt")
        // The lowercase query keeps the USDT token and drops ETH.
        AppStart.runUntil("the filter") { list.getAllItem<Token>().map { it.code } == listOf("ETH@$usdt") }
    }

    @Test
    fun theHistoryListsTheWalletsTransactionsAndOpensOne() {
        val home = AppStart.reachHome()
        // Opens the history inside the Wallet tab; walletTab then finds it among the child
        // fragments.
        home.findViewById<View>(R.id.tvTransaction).performClick()
        val history = walletTab(home).filterIsInstance<TransactionListFragment>().single()
        val list = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the transaction") { list.getAllItem<Transaction>().isNotEmpty() }
        // single: only the setUp transfer is in the history.
        assertEquals(received.hash, list.getAllItem<Transaction>().single().txHash)
        row(list, "ETH").performClick()

        val detail = AppStart.follow(home, TransactionDetailActivity::class.java)
        AppStart.print(detail)
        // The incoming 1.5 ETH shows with a "+" sign.
        assertEquals("+1.5", detail.findViewById<TextView>(R.id.tvValue).text.toString())
        val fields = detail.findViewById<RecyclerView>(R.id.rvInfo).adapter as TransactionFieldAdapter
        // The fields hold the hash, the sender and the wallet address, among others.
        assertTrue(fields.getData().map { it.value }.containsAll(listOf(received.hash, sender, address)))
        // A tap on a field copies it; the link opens the explorer's page of the transaction.
        fields.itemClickListener.onItemClick(fields.getData()[0], 0)
        assertEquals(received.hash, ClipboardHelper.readClipboard())
        detail.findViewById<View>(R.id.btnViewDetail).performClick()
        assertEquals("https://etherscan.io/tx/${received.hash}", shadowOf(detail).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun tokenDetailOpensWithItsHistoryAndActions() {
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        // 250_500_000 units at six decimals make 250.5.
        usdt("ETH", AppStart.server.ethereum, usdt, 6, BigInteger.valueOf(250_500_000))
        // A BSC token at 18 decimals: 75 × 10^18 units make 75. The BSC wallet is imported next so
        // this balance loads too.
        usdt("BSC", AppStart.server.bsc, "0x55d398326f99059ff775485246999027b3197955", 18, BigInteger.TEN.pow(18).multiply(BigInteger.valueOf(75)))
        CoinType.BSC.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        val home = AppStart.reachHome()
        val list = loadedTokens(home)
        row(list, "ETH").performClick()

        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        val history = detail.supportFragmentManager.findFragmentById(R.id.frTransaction) as TransactionListFragment
        val txs = history.requireView().findViewById<EmptyRecyclerView>(R.id.recyclerView)
        AppStart.runUntil("the token's transaction") { txs.getAllItem<Transaction>().isNotEmpty() }
        AppStart.print(detail)
        // ETH's detail lists only the ETH transfer, not the token's.
        assertEquals(received.hash, txs.getAllItem<Transaction>().single().txHash)
        detail.findViewById<View>(R.id.btnReceive).performClick()
        // Opens the receive screen; the list checked next is Home's, still held from before.
        AppStart.follow(detail, ReceiveActivity::class.java)
        // Ethereum's USDT lists its own transfer beside BSC's USDT of the same symbol.
        AppStart.runUntil("both USDT balances") { list.getAllItem<Token>().count { it.symbol == "USDT" && it.formatBalance(false) != "0" } == 2 }
        // The ETH token's history holds its single 250.5 transfer.
        assertEquals(listOf("250.5"), detailHistory(home, "ETH@$usdt", 1).map { it.amount.toPlainString() })
    }

    @Test
    fun tokenDetailsMenuSwitchesTheRpcNodeAndAddsAWatchWallet() {
        val home = AppStart.reachHome()
        TokenDetailActivity.start(home, Token.findByCode(CoinType.ETH.name)!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        // Opens the menu each time and clicks the entry whose text matches, so the test does not
        // depend on the order of entries.
        fun pick(label: String) {
            detail.findViewById<View>(R.id.rlMenu).performClick()
            val menu = shadowOf(detail.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
            val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == label }
            menu.performItemClick(null, position, position.toLong())
        }
        pick(detail.getString(R.string.config_rpc_network))
        // The chooser is the newest dialog; its first entry is picked and confirmed.
        val chooser = AppStart.latestDialog() as AlertDialog
        chooser.listView.performItemClick(null, 0, 0L)
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The choice is stored in the CUSTOM_RPC_URL JSON, keyed by chain code.
        AppStart.runUntil("the node choice") { AppPreferences.getJson("CUSTOM_RPC_URL").has("ETH") }
        assertEquals("https://cloudflare-eth.com", AppPreferences.getJson("CUSTOM_RPC_URL").getString("ETH"))
        // The ETH channel's RPC URL follows the stored choice within the same run.
        assertEquals("https://cloudflare-eth.com", (CoinType.ETH.getNetworkParams().channel as BaseEthChannel).networkParam.rpcUrl)

        pick(detail.getString(R.string.add_watch_wallet))
        val recover = AppStart.follow(detail, com.fenbefen.wallet.screen.seedword.RecoverWalletActivity::class.java)
        // The recover screen is started in watch mode through the IS_WATCH_ADDRESS extra.
        assertTrue(recover.intent.getBooleanExtra("IS_WATCH_ADDRESS", false))
    }

    @Test
    fun aChainWithoutAWalletIsEnabledFromTheStoredSeed() {
        val home = AppStart.reachHome()
        TokenDetailActivity.start(home, Token.findByCode(CoinType.BSC.name)!!)
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        // BSC has no wallet in this test, so the register panel shows.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.rlRegister).visibility)
        detail.findViewById<View>(R.id.btnCreateWallet).performClick()
        AppStart.runUntil("the prompt") { detail.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())?.view != null }
        // Taps the first button in the alert's button row; the PIN is typed next.
        detail.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())!!
            .requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(0).performClick()
        AppStart.typePin()
        // Waits until a BSC wallet is stored.
        AppStart.runUntil("the BSC wallet") { WalletInfo.findWallet(CoinType.BSC.name) != null }
        // The same seed gives BSC the ETH address.
        assertEquals(address, WalletInfo.findWallet(CoinType.BSC.name)!!.address.lowercase())
    }
}
