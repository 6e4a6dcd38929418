/*
 * Runs each wallet job from Home as a user would. A new wallet is created through the alert's
 * first button, and its twelve words are read off the seed screen and clicked back in order before
 * the PIN. Recovery goes through the recover screen's current pager page for a seed, a private key
 * or a watched address. A seed with a bad checksum must be refused on its field, and a recovered
 * address's transfers must show on Home. The add/remove screen must enable one coin from the
 * stored seed and disable another.
 */
package com.fenbefen.wallet.screen.seedword

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.approve.AlertDialogFragment
import app.config.CoinType
import app.wallet.tokens.TransactionListFragment
import app.wallet.tokens.WalletFragment
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import java.math.BigInteger
import app.order.lending.TabPagerAdapter
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import profile.ProfileManager
import wallet.model.SeedInfo

/** The wallet jobs, each from the app's start: create, recover, enable and disable. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * Collects the text of each TextView with the given id under v, depth first in child order, so
     * seed words come back in layout order. A matching view that is not a TextView is searched
     * like any other group.
     */
    private fun texts(v: View, id: Int): List<String> =
        if (v.id == id && v is TextView) listOf(v.text.toString())
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) } else emptyList()

    @Test
    fun aWalletIsCreatedFromNewSeedWordsConfirmedInOrder() {
        val home = AppStart.reachHome()
        CoinType.ETH.getNetworkParams().showCreateWallet(home.supportFragmentManager)
        AppStart.runUntil("the create dialog") {
            home.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())?.view != null
        }
        val alert = home.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())!!
        val buttons = alert.requireView().findViewById<ViewGroup>(R.id.layoutButtons)
        // Child 0 of the alert's button row is the choice that leads to the seed screen followed
        // next.
        buttons.getChildAt(0).performClick()

        val seed = AppStart.follow(home, SeedWordActivity::class.java)
        AppStart.print(seed)
        val words = texts(seed.window.decorView, R.id.tvSeed)
        assertEquals(12, words.size)
        seed.findViewById<View>(R.id.llBtnNext).performClick()

        val confirm = AppStart.follow(seed, SeedWordConfirmActivity::class.java)
        val choices = confirm.findViewById<ViewGroup>(R.id.wordChoices)
        // Each word is matched, in seed order, to the first enabled chip with its text, so a word
        // that appears twice can land on another enabled chip.
        for (word in words) {
            (0 until choices.childCount).map { choices.getChildAt(it) as TextView }
                .first { it.isEnabled && it.text == word }.performClick()
        }
        confirm.findViewById<View>(R.id.confirmButton).performClick()
        AppStart.typePin()
        // The wallet is stored after the PIN; the confirm screen finishing marks that point.
        AppStart.runUntil("the wallet to be stored") { confirm.isFinishing }

        val wallet = WalletInfo.findWallet(CoinType.ETH.name)!!
        assertEquals(ProfileManager.profileIdForWallet, wallet.profileId)
        assertEquals(words.joinToString(" "), wallet.getSeedWordPlain())
        assertTrue(wallet.address.startsWith("0x"))
        assertEquals(words.joinToString(" "), SeedInfo.findFirst()!!.seedWordPlain)
        assertNotNull(wallet.getPrivateKeyPlain())
    }

    /**
     * Recovers a wallet from text typed on the pager page shown at start and returns the stored
     * wallet once the screen finishes. Only a watched wallet passes the typed address to
     * findWallet as its second argument.
     */
    private fun recover(home: HomeActivity, network: CoinType, text: String, watch: Boolean = false): WalletInfo {
        RecoverWalletActivity.start(home, network, watch)
        val screen = AppStart.follow(home, RecoverWalletActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.tabContainer)
        val page = (pager.adapter as TabPagerAdapter).fragments[pager.currentItem].requireView()
        page.findViewById<EditText>(R.id.edtRecoverInput).setText(text)
        page.findViewById<View>(R.id.btnRecover).performClick()
        AppStart.runUntil("the recovered wallet") { screen.isFinishing }
        return WalletInfo.findWallet(network.name, if (watch) text else "")!!
    }

    @Test
    fun walletsAreRecoveredBySeedByKeyAndWatchedByAddress() {
        val home = AppStart.reachHome()
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        val bySeed = recover(home, CoinType.ETH, mnemonic)
        // The address is compared in lower case, so mixed-case checksum letters in the stored form
        // do not matter.
        assertEquals("0x9858effd232b4033e47d90003d41ec34ecaeda94", bySeed.address.lowercase())
        assertEquals(mnemonic, bySeed.getSeedWordPlain())

        val key = "4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        val byKey = recover(home, CoinType.BSC, key)
        assertEquals("0x2c7536e3605d9c16a7a3d7b1898e529396a65c23", byKey.address.lowercase())
        assertEquals(key, byKey.getPrivateKeyPlain())

        val watched = recover(home, CoinType.BTC, "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2", watch = true)
        // A wallet made from an address alone is watch-only, yet it belongs to the same profile as
        // the others.
        assertTrue(watched.isWatchOnly())
        assertEquals(ProfileManager.profileIdForWallet, watched.profileId)
    }

    @Test
    fun aRecoveredWalletsHistoryShowsOnHomeWithoutAPull() {
        val home = AppStart.reachHome()
        val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
        // Three transfers of 10^17 wei (a tenth of an ether each) to the seed's ETH address, with
        // timestamps one second apart.
        repeat(3) { AppStart.server.ethereum.transfer("0x1111111111111111111111111111111111111111", address, BigInteger.TEN.pow(17), 1_700_000_000L + it) }
        recover(home, CoinType.ETH, (List(11) { "abandon" } + "about").joinToString(" "))
        home.findViewById<View>(R.id.tvTransaction).performClick()
        // The fragment is looked up afresh on each call, since its view may not exist yet; the ?.
        // chain then gives null and the wait goes on.
        val history = {
            home.supportFragmentManager.fragments.filterIsInstance<WalletFragment>().single().childFragmentManager.fragments
                .filterIsInstance<TransactionListFragment>().single().view?.findViewById<EmptyRecyclerView>(R.id.recyclerView)
        }
        // No pull to refresh here: all three transfers must appear on their own after the
        // recovery.
        AppStart.runUntil("the three transfers") { history()?.getAllItem<Transaction>()?.size == 3 }
    }

    @Test
    fun aSeedWithABadChecksumIsRefusedOnTheField() {
        val home = AppStart.reachHome()
        RecoverWalletActivity.start(home, CoinType.BTC, false)
        val screen = AppStart.follow(home, RecoverWalletActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.tabContainer)
        val page = (pager.adapter as TabPagerAdapter).fragments[pager.currentItem].requireView()
        val input = page.findViewById<EditText>(R.id.edtRecoverInput)
        // The test expects this phrase to fail the seed checksum.
        input.setText("legal winner thank year wave sausage worth useful legal winner thank zebra")
        page.findViewById<View>(R.id.btnRecover).performClick()
        AppStart.runUntil("the error") { input.error != null }
        // The refusal shows as the field's error with the invalid-seed string, and no BTC wallet
        // is stored.
        assertEquals(screen.getString(R.string.txt_recover_invalid_seed), input.error.toString())
        assertNull(WalletInfo.findWallet(CoinType.BTC.name))
    }

    @Test
    fun aWalletIsEnabledFromTheSeedAndAnotherDisabled() {
        val home = AppStart.reachHome()
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        // ETH starts enabled from the seed, so the clicks below turn BTC on and ETH off.
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()

        AddRemoveWalletActivity.start(home)
        val screen = AppStart.follow(home, AddRemoveWalletActivity::class.java)
        val pager = screen.findViewById<ViewPager>(R.id.tabContainer)
        val page = (pager.adapter as TabPagerAdapter).fragments[0].requireView()
        val search = page.findViewById<EditText>(R.id.edtSearch)
        val list = page.findViewById<RecyclerView>(R.id.list)
        // The search filters the list after each change, so each row is waited for. A row matches
        // when its coin name ends with " - BTC" or " - ETH".
        for (code in listOf("BTC", "ETH")) {
            search.setText(code)
            var row: View? = null
            AppStart.runUntil("the $code row") {
                row = (0 until list.childCount).map { list.getChildAt(it) }
                    .firstOrNull { texts(it, R.id.txtCoinName).any { t -> t.endsWith(" - $code") } }
                row != null
            }
            row!!.performClick()
        }
        page.findViewById<View>(R.id.save).performClick()
        AppStart.typePin()
        AppStart.runUntil("the wallets to change") { screen.isFinishing }

        // BTC now comes from the same seed as the ETH wallet that was removed.
        assertEquals(mnemonic, WalletInfo.findWallet(CoinType.BTC.name)!!.getSeedWordPlain())
        assertNull(WalletInfo.findWallet(CoinType.ETH.name))
    }
}
