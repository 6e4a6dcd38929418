package com.fenbefen.wallet.screen.welcome

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.pin.InputPinActivity
import com.fenbefen.wallet.screen.pin.PinBlockActivity
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README) is firstLaunchShowsTheIntroAndReachesHome: it prints each screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Indexed by digit value: for the character '7', it - '0' is 7, so num7 is clicked; any
     * character outside 0 to 9 gives an index out of range.
     */
    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    @Before
    fun setUp() = AppStart.prepare()

    /**
     * Stops the servers that this test's prepare started; the next prepare makes new ones.
     */
    @After
    fun tearDown() = AppStart.server.stop()

    private fun type(root: View, pin: String) {
        pin.forEach { root.findViewById<View>(digitKeys[it - '0']).performClick() }
        AppStart.runUntil("the keys") { true }
    }

    /**
     * Waits only for some dialog to be showing, then returns its window's decor view, where the
     * digit keys are looked up by id.
     */
    private fun pinDialogRoot(): View {
        AppStart.runUntil("the PIN dialog") { AppStart.latestDialog()?.isShowing == true }
        return AppStart.latestDialog()!!.window!!.decorView
    }

    @Test
    fun firstLaunchShowsTheIntroAndReachesHome() {
        val splash = AppStart.launch()
        val pager = splash.findViewById<ViewPager>(R.id.viewPager)
        // Waits, idling the main looper, until the intro pager shows.
        AppStart.runUntil("the intro") { pager.visibility == View.VISIBLE }
        AppStart.print(splash)
        assertEquals(4, pager.adapter!!.count)
        assertEquals(splash.getString(R.string.txt_title_intro_0), pager.findViewById<TextView>(R.id.tvTitle).text)

        // Skip leaves the intro at once; with no PIN saved, Home is the next screen the splash
        // starts.
        pager.findViewById<View>(R.id.tvSkip).performClick()
        val home = AppStart.follow(splash, HomeActivity::class.java)
        AppStart.print(home)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bottomNavigation).visibility)
        // The intro shows once; the display flag came from the stand-in of the dapps host.
        assertFalse(AppPreferences.getBoolean("IS_FIRST_SPLASH", true))
        assertTrue(AppStart.server.calls.any { it.host == "dapps.wallet.example" })
    }

    @Test
    fun homeOpensOnTheWalletTabAndSwitchesToTheMarket() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        // No PIN is saved here, so the splash starts Home without asking for one.
        val home = AppStart.follow(AppStart.launch(), HomeActivity::class.java)
        // The wallet tab is first: its token list shows the registry's tokens.
        assertTrue(home.findViewById<EmptyRecyclerView>(R.id.recyclerView).getAllItem<Token>().isNotEmpty())

        // Selecting the tab by id switches the shown fragment; its coin list exists only once that
        // tab's view is laid out and shown.
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_MARKET
        AppStart.runUntil("the market tab") { home.findViewById<View>(R.id.rvCoins)?.isShown == true }
        AppStart.print(home)
    }

    @Test
    fun theSettingsTabOpens() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        val home = AppStart.follow(AppStart.launch(), HomeActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_SETTINGS
        // The elvis binds tighter than the comparison, so a missing list or adapter counts as 0
        // items and the wait goes on.
        AppStart.runUntil("the settings") { home.findViewById<RecyclerView>(R.id.settingList)?.adapter?.itemCount ?: 0 > 0 }
        AppStart.print(home)
    }

    @Test
    fun aSetPinIsAskedAndOnlyTheRightOneReachesHome() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin("246810")
        val splash = AppStart.launch()

        val dialog = pinDialogRoot()
        // One wrong PIN leaves the dialog up, starts no screen and counts one failure.
        type(dialog, "111111")
        assertTrue(AppStart.latestDialog()!!.isShowing)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertEquals(1, AppPreferences.getInt("pin_block_count"))

        // The same dialog root is reused: the right PIN then reaches Home and resets the failure
        // count to 0.
        type(dialog, "246810")
        AppStart.print(AppStart.follow(splash, HomeActivity::class.java))
        assertEquals(0, AppPreferences.getInt("pin_block_count"))
    }

    @Test
    fun threeWrongPinsBlockTheApp() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin("246810")
        val splash = AppStart.launch()
        val dialog = pinDialogRoot()
        // Three wrong PINs in a row reach the block screen, and the block time is then set more
        // than 20 seconds ahead.
        repeat(3) { type(dialog, "000000") }

        val block = AppStart.follow(splash, PinBlockActivity::class.java)
        AppStart.print(block)
        assertTrue(AppPreferences.getLong("pin_block_time") > System.currentTimeMillis() + 20_000)
    }

    @Test
    fun theReferralDappsAndLuckyLinksAreHandled() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        val server = AppStart.server.backend

        // The link a profile shares: the user's id follows the "#".
        AppStart.launch("https://sample-app.example#123")
        AppStart.runUntil("the referral") { server.invites.isNotEmpty() && server.badgeEvents.isNotEmpty() }
        assertEquals("123", server.invites[0].get("inviteId").asString)

        // A dapps link stores its url parameter and sets the flag that a wallet be made for the
        // dapp.
        AppStart.launch("https://sample-app.example/dapps?url=https://dapp.example/")
        AppStart.runUntil("the dapps link") { AppPreferences.getString("dapps_link").isNotEmpty() }
        assertEquals("https://dapp.example/", AppPreferences.getString("dapps_link"))
        assertTrue(AppPreferences.getBoolean("create_wallet_for_dapp"))

        // A lucky link sends its invite code to the backend, which records exactly one referral.
        AppStart.launch("https://sample-app.example/lucky?inviteCode=ABC123")
        AppStart.runUntil("the invite code") { server.luckyReferrals.isNotEmpty() }
        assertEquals("ABC123", server.luckyReferrals.values.single())
    }

    @Test
    fun thePinIsChangedThroughInputPinActivity() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin("246810")
        val splash = AppStart.launch()
        type(pinDialogRoot(), "246810")
        val home = AppStart.follow(splash, HomeActivity::class.java)

        // Update mode asks for the current PIN first, then the new one twice.
        InputPinActivity.startInUpdateMode(home, true)
        val input = AppStart.follow(home, InputPinActivity::class.java)
        AppStart.print(input)
        val root = input.window.decorView
        type(root, "246810")
        type(root, "135790")
        type(root, "135790")

        // After the second matching entry the screen finishes and the stored PIN is the new one.
        assertTrue(input.isFinishing)
        assertEquals("135790", PinStorage.getPin())
    }
}
