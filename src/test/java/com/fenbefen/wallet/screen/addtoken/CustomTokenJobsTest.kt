/*
 * Drives the custom-token flow through real screens under Robolectric, starting each test from
 * AppStart.prepare. openAddScreen goes from Home through the add/remove screen's second tab to
 * AddCustomTokenActivity, and it sets the home, customTab and customList fields that the tests
 * read later. The first test registers an ERC-20 contract on the server's Ethereum node and lets
 * the form fill itself from the chain. It then saves the token, checks the stored Token, the Home
 * list and the custom list, and removes the token through a confirm alert. The second test checks
 * that a malformed address and an address with no contract both show the same error and save
 * nothing.
 */
package com.fenbefen.wallet.screen.addtoken

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.order.lending.TabPagerAdapter
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.seedword.AddRemoveWalletActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.EthereumNode

/** Custom tokens, from the Wallet tab's add/remove screen: added by contract, removed, refused. */
@RunWith(RobolectricTestRunner::class)
class CustomTokenJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * Forty hex characters after 0x give it the length of an Ethereum address; the first test
     * registers it as a contract, and the saved token's code is built from it.
     */
    private val contract = "0x" + "ab".repeat(20)
    /**
     * Kept so homeCodes can still read the Wallet tab's list after the add screen has closed.
     */
    private lateinit var home: HomeActivity
    /**
     * Set only by openAddScreen, so reading it earlier throws; the remove confirmation is looked
     * up in this fragment's child fragment manager.
     */
    private lateinit var customTab: Fragment
    private lateinit var customList: EmptyRecyclerView

    /** Home, the Wallet tab's add/remove screen on its custom-token tab, then its add row. */
    private fun openAddScreen(): AddCustomTokenActivity {
        home = AppStart.reachHome()
        home.findViewById<View>(R.id.btnAddWallet).performClick()
        val screen = AppStart.follow(home, AddRemoveWalletActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.tabContainer)
        // Index 1 is the custom-token tab; the same index is then read from the adapter's
        // fragments list.
        pager.currentItem = 1
        customTab = (pager.adapter as TabPagerAdapter).fragments[1]
        customList = customTab.requireView().findViewById(R.id.list)
        // The add row is located by its title among the list's items; indexOfFirst gives -1 when
        // no item matches.
        val add = customList.getAllItem<Token>().indexOfFirst { it.name == screen.getString(R.string.add_custom_token) }
        // getChildAt only sees attached views, not adapter items, so this waits until at least add
        // + 1 rows are laid out.
        AppStart.runUntil("the add row") { customList.childCount > add }
        customList.getChildAt(add).performClick()
        return AppStart.follow(screen, AddCustomTokenActivity::class.java)
    }

    /**
     * Waits until an AlertDialogFragment in the given manager has a view, then returns the first
     * one; callers pass the activity's manager for the save alert and the tab's child manager for
     * the remove confirmation.
     */
    private fun alert(fm: FragmentManager): DialogFragment {
        AppStart.runUntil("an alert") { fm.fragments.any { it is AlertDialogFragment && it.view != null } }
        return fm.fragments.first { it is AlertDialogFragment } as DialogFragment
    }

    /**
     * Codes of the Token items in Home's wallet list, read again on every poll.
     */
    private fun homeCodes() = home.findViewById<EmptyRecyclerView>(R.id.recyclerView).getAllItem<Token>().map { it.code }

    @Test
    fun aTokenIsAddedByItsContractAndRemovedAgain() {
        // Name, symbol and decimals registered here are what the form is expected to read back
        // from the chain.
        AppStart.server.ethereum.contracts[contract] = EthereumNode.Erc20("Test Token", "TST", 6)
        val add = openAddScreen()
        add.findViewById<EditText>(R.id.edtAddress).setText(contract)
        AppStart.runUntil("the token read from the chain") {
            add.findViewById<EditText>(R.id.edtTokenName).text.toString() == "Test Token"
        }
        assertEquals("TST", add.findViewById<EditText>(R.id.edtTokenCode).text.toString())
        assertEquals("6", add.findViewById<EditText>(R.id.edtTokenDecimals).text.toString())
        add.findViewById<View>(R.id.btnNext).performClick()
        // The alert after Next is cancelled instead of answered, and the test then waits for the
        // add screen to finish by itself.
        alert(add.supportFragmentManager).requireDialog().cancel()
        AppStart.runUntil("the add screen to close") { add.isFinishing }

        // The stored code is the chain prefix, an @, and the contract address, for example
        // ETH@0xabab…ab.
        val code = "ETH@$contract"
        val saved = Token.findByCode(code)!!
        assertEquals(listOf("Test Token", "TST", 6, Token.PRIORITY_CUSTOM), listOf(saved.name, saved.symbol, saved.decimals, saved.priority))
        AppStart.runUntil("the token on the Wallet tab") { code in homeCodes() }
        // Exactly one custom token is listed, and it is the one just added.
        assertEquals(listOf(code), customList.getAllItem<Token>().filter { it.isCustomToken }.map { it.code })

        // More than one child means the token's row at position 0 and at least one more row are
        // attached, since the test expects the token to come first.
        AppStart.runUntil("the token row") { customList.childCount > 1 }
        customList.getChildAt(0).performClick()
        val confirm = alert(customTab.childFragmentManager)
        (confirm.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(0) as Button).performClick()
        AppStart.runUntil("the token to go") { code !in homeCodes() }
        // The token is gone from storage as well as from both lists.
        assertNull(Token.findByCode(code))
        assertFalse(customList.getAllItem<Token>().any { it.isCustomToken })
    }

    @Test
    fun anAddressWithoutAContractShowsTheErrorAndAddsNothing() {
        val add = openAddScreen()
        val address = add.findViewById<EditText>(R.id.edtAddress)
        val error = add.getString(R.string.msg_error_address_not_validate)
        // The address is too short to be valid, so the test only waits for the error text.
        address.setText("0x12345")
        AppStart.runUntil("the error for a malformed address") { address.error?.toString() == error }
        // Well formed, but never registered on the node, so the lookup finds no contract.
        val noContract = "0x" + "cd".repeat(20)
        address.setText(noContract)
        // Both inputs show the same message, so without waiting for the node call, the error still
        // shown from the malformed address could satisfy the next wait early.
        AppStart.runUntil("the node to be asked") { AppStart.server.calls.any { noContract in it.body } }
        AppStart.runUntil("the error for an address without a contract") { address.error?.toString() == error }
        // Next stays disabled and no token is stored for the rejected address.
        assertFalse(add.findViewById<View>(R.id.btnNext).isEnabled)
        assertNull(Token.findByCode("ETH@$noContract"))
    }
}
