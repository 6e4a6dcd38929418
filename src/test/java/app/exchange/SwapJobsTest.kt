/*
 * Exercises the swap screen against the test server's BSC node and its DEX pool, reached from Home
 * through the exchange tab's picker. setUp funds the address with 10 BNB, registers an 18-decimal
 * USDT contract, and seeds a pool of 100 WBNB against 30,000 USDT. openSwap imports the BSC wallet
 * from the fixed seed and opens the swap screen, quote types 1 BNB and waits for the 296.29 quote,
 * and confirmSwap taps swap, confirms with the PIN and waits until the node counts the given
 * number of transactions.
 */
package app.exchange

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.approve.SignConfirmDialog
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EthereumNode

/** The AMM swap on PancakeSwap from the exchange tab, against the BSC node and its DEX stand-in. */
@RunWith(RobolectricTestRunner::class)
class SwapJobsTest {
    /**
     * The funds and allowances below are keyed on this address, so the swaps can only work if the
     * seed imported in openSwap gives it on BSC.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val usdt = "0x55d398326f99059ff775485246999027b3197955"
    private val wbnb = "0xbb4cdb9cbd36b01bd1cbaebf2de08d9173bc095c"
    /**
     * 10^18 base units, one whole coin at 18 decimals.
     */
    private val ether = BigInteger.TEN.pow(18)
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        AppStart.prepare()
        AppStart.server.bsc.apply {
            balances[address] = ether * BigInteger.TEN
            contracts[usdt] = EthereumNode.Erc20("Tether USD", "USDT", 18)
        }
        // A pool price of about 300 USDT per WBNB; every quote in these tests follows from these
        // reserves.
        AppStart.server.pancakeSwap.addPool(wbnb, ether * BigInteger.valueOf(100), usdt, ether * BigInteger.valueOf(30_000))
    }

    @After
    fun tearDown() = AppStart.server.stop()

    /** Home with a BSC wallet, the exchange tab, and PancakeSwap picked from the Swap tab of the picker. */
    private fun openSwap(): SwapFragment {
        home = AppStart.reachHome()
        CoinType.BSC.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_EXCHANGE
        // Re-read on each call rather than held.
        val wrapper = { home.supportFragmentManager.fragments.filterIsInstance<SwapWrapperFragment>().first() }
        AppStart.runUntil("the exchange tab") { home.supportFragmentManager.fragments.any { it is SwapWrapperFragment && it.view != null } }
        wrapper().requireView().findViewById<View>(R.id.llTransfer).performClick()
        AppStart.runUntil("the picker") { home.supportFragmentManager.fragments.any { it is SwapExchangeDialog && it.view != null } }
        val picker = home.supportFragmentManager.fragments.filterIsInstance<SwapExchangeDialog>().single()
        // Page 1 of the picker is the Swap category, whose list is the second
        // ExchangeListFragment.
        picker.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val swaps = picker.childFragmentManager.fragments.filterIsInstance<ExchangeListFragment>()[1].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls to PancakeSwap's index among the Swap-category entries, so its row is laid out
        // before row looks for it.
        swaps.scrollToPosition(app.config.Exchange.values().filter { it.category == app.config.Exchange.ExchangeCategory.Swap }.indexOf(app.config.Exchange.PancakeSwap))
        AppStart.row(swaps, "Pancake Swap").findViewById<View>(R.id.layoutExchange).performClick()
        var swap: SwapFragment? = null
        AppStart.runUntil("the swap screen") {
            swap = wrapper().childFragmentManager.findFragmentById(R.id.container) as? SwapFragment
            // Done once the output side shows USDT, the pool's other token.
            swap?.view?.findViewById<TextView>(R.id.tvTokenTo)?.text == "USDT"
        }
        return swap!!
    }

    @Test
    fun bnbIsSwappedForAToken() {
        val swap = openSwap()
        // 1 BNB into the 100 BNB / 30000 USDT pool, less 0.25%: 296.294… USDT.
        val view = quote(swap)
        assertEquals("WBNB", view.findViewById<TextView>(R.id.tvTokenFrom).text.toString())
        confirmSwap(swap, 1)
        val expected = AppStart.server.bsc.contracts.getValue(usdt).balances[address]!!
        // The swap transaction carries exactly 1 BNB as its value.
        assertEquals(ether, AppStart.server.bsc.sent.single().value)
        // Bounds rather than an exact figure: 296.294… USDT lies between 296 and 297.
        assertTrue(expected > ether * BigInteger.valueOf(296) && expected < ether * BigInteger.valueOf(297))
    }

    /** The swap button tapped, the swap confirmed with the PIN, until the node has [sent] transactions. */
    private fun confirmSwap(swap: SwapFragment, sent: Int) {
        swap.requireView().findViewById<View>(R.id.btnSwap).performClick()
        val confirm = { swap.parentFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { confirm()?.view != null }
        confirm()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        // sent counts every transaction the node took, approvals included, so a swap that follows
        // an approval waits for 2.
        AppStart.runUntil("the swap") { AppStart.server.bsc.sent.size == sent }
    }

    @Test
    fun aTokenIsApprovedThenSwappedForBnb() {
        // 1,000 USDT sits on the address before the screen opens, so the switched input side shows
        // a positive balance.
        val usdtToken = AppStart.server.bsc.contracts.getValue(usdt).apply { balances[address] = ether * BigInteger.valueOf(1000) }
        val swap = openSwap()
        val view = swap.requireView()
        val button = view.findViewById<TextView>(R.id.btnSwap)
        // Switches the sides, so that USDT is paid and BNB received.
        view.findViewById<View>(R.id.imgSwitch).performClick()
        AppStart.runUntil("USDT as the input") { swap.tokenFrom.symbol == "USDT" && swap.tokenFrom.balance.signum() > 0 }
        // The sides' own text changes arrive after their debounce and may clear what was typed: typed again, as a user does.
        val amount = view.findViewById<EditText>(R.id.edtFrom)
        AppStart.runUntil("the approve button") {
            if (amount.text.toString() != "300") amount.setText("300")
            button.text == "Approve USDT"
        }
        button.performClick()
        val approve = { swap.childFragmentManager.fragments.filterIsInstance<app.approve.ApproveDialog>().firstOrNull() }
        AppStart.runUntil("the approve dialog") { approve()?.view != null }
        approve()!!.requireView().findViewById<View>(R.id.btnApprove).performClick()
        AppStart.typePin()
        val allowance = { usdtToken.allowances[address to AppStart.server.pancakeSwap.router] }
        // The approval grants the router exactly 300 × 10^18, the typed amount.
        AppStart.runUntil("the approval") { allowance() == ether * BigInteger.valueOf(300) }
        // Waits past both the approve label and the pending label before swapping.
        AppStart.runUntil("the swap button") { button.text != "Approve USDT" && button.text != "Wait for Approval" }
        confirmSwap(swap, 2)
        assertEquals(ether * BigInteger.valueOf(700), usdtToken.balances[address])
        // 1,000 − 300 = 700 USDT left, and the swap used up the whole allowance.
        assertEquals(BigInteger.ZERO, allowance())
    }

    /** 1 BNB typed, once its quote is in. */
    private fun quote(swap: SwapFragment): View {
        val view = swap.requireView()
        view.findViewById<EditText>(R.id.edtFrom).setText("1")
        AppStart.runUntil("the quote") { view.findViewById<EditText>(R.id.edtTo).text.startsWith("296.29") }
        return view
    }

    @Test
    fun anAmountTypedOnTheReceiveSideIsQuotedOnThePaySide() {
        val view = openSwap().requireView()
        val amount = view.findViewById<EditText>(R.id.edtTo)
        // 300 USDT out of the 100 BNB / 30000 USDT pool, 0.25% kept of the input: 100·300 / (29700·0.9975) = 1.0126325915… BNB.
        // Typed again when the screen's own updates clear it, as a user does.
        AppStart.runUntil("the quote") {
            if (amount.text.toString() != "300") amount.setText("300")
            view.findViewById<EditText>(R.id.edtFrom).text.toString() == "1.01263259"
        }
    }

    @Test
    fun theSlippageChangesTheMinimumReceived() {
        val swap = openSwap()
        val view = quote(swap)
        // At the default slippage: 296.294… × 0.995 = 294.81….
        assertTrue(view.findViewById<TextView>(R.id.tvMinReceived).text.startsWith("294.81"))
        view.findViewById<View>(R.id.imgSettings).performClick()
        AppStart.runUntil("the settings") { swap.childFragmentManager.fragments.any { it is app.swap.search.SwapSettingDialog && it.view != null } }
        swap.childFragmentManager.fragments.filterIsInstance<app.swap.search.SwapSettingDialog>().single().requireView()
            .findViewById<View>(R.id.slippageItem3).performClick()
        // The third slippage item sets 1%.
        assertEquals(0.01, swap.slippage, 0.0)
        // 296.294… × 0.99 = 293.33…, read right after the tap with no wait.
        assertTrue(view.findViewById<TextView>(R.id.tvMinReceived).text.startsWith("293.33"))
    }

    @Test
    fun aTokenIsFoundByItsAddressAndAdded() {
        val cake = "0x0e09fabb73bd3ade0a17ecc321fd13a19e81ce82"
        // The contract is registered on the node only, so the app has to find it through the
        // address search.
        AppStart.server.bsc.contracts[cake] = EthereumNode.Erc20("PancakeSwap Token", "CAKE", 18)
        val swap = openSwap()
        swap.requireView().findViewById<View>(R.id.layoutTokenTo).performClick()
        AppStart.runUntil("the token search") { swap.childFragmentManager.fragments.any { it is app.swap.search.TokenSearchDialog && it.view != null } }
        val search = swap.childFragmentManager.fragments.filterIsInstance<app.swap.search.TokenSearchDialog>().single().requireView()
        search.findViewById<EditText>(R.id.edtSearch).apply { requestFocus(); setText(cake) }
        // The row reads the symbol, a dash, and the contract's name as the node reports it.
        AppStart.row(search.findViewById(R.id.recyclerView), "CAKE - PancakeSwap Token").performClick()
        AppStart.runUntil("CAKE as the output") { swap.requireView().findViewById<TextView>(R.id.tvTokenTo).text == "CAKE" }
        // The address is compared without regard to case, and the token must be stored with type
        // custom.
        assertTrue(swap.sdk.allTokens.any { it.tokenId.equals(cake, true) && it.type == "custom" })
    }
}
