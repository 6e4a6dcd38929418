/*
 * Checks the badges screen for a signed-in account. The test creates an account on the server and
 * records two addwallet events for its id, logs in, and moves from Home's settings tab through the
 * profile row to BadgesActivity. It checks the Bronze row's texts and opens the First wallet
 * badge's BadgeDetailFragment. It then recreates the activity and expects the re-created fragment
 * to show the same badge and group. tearDown logs out any current user before stopping the server,
 * so no signed-in user carries into the next test.
 */
package com.fenbefen.wallet.screen.badges

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.swap.badges.BadgeDetailFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.home.setting.profile.ProfileActivity
import app.account.AccountService
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.model.UserInfo

/** The badges screen from the app's start: a signed-in user's badges from the profile, and one badge's detail. */
@RunWith(RobolectricTestRunner::class)
class BadgesJobsTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() {
        // current is null when no login happened, and the ?. then skips logout.
        UserInfo.current?.logout {}
        AppStart.server.stop()
    }

    @Test
    fun theProfileShowsTheBadgesEarnedFromRecordedEventsAndOneBadgesDetail() {
        val account = AppStart.server.identity.addAccount("ana@wallet.example", "s3cret-pass")
        // Two events are recorded, each for the new account with its id written as a string,
        // giving the two wallets the comment below counts.
        repeat(2) { AppStart.server.backend.badgeEvents.add(JsonObject().apply {
            addProperty("type", "addwallet"); add("data", JsonObject().apply { addProperty("userId", "${account.id}") })
        }) }
        // blockingGet waits for the login to finish before Home is reached, so Home starts signed
        // in.
        AccountService.loginWithEmail(account.email, account.password).blockingGet()
        val home = AppStart.reachHome()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_SETTINGS
        // Waits until the settings tab's list exists after the tab switch.
        AppStart.runUntil("the settings") { home.findViewById<RecyclerView>(R.id.settingList) != null }
        // The profile is opened from the settings row that shows the account's email.
        AppStart.row(home.findViewById(R.id.settingList), account.email).performClick()
        val profile = AppStart.follow(home, ProfileActivity::class.java)

        profile.findViewById<View>(R.id.btnBadges).performClick()
        val badges = AppStart.follow(profile, BadgesActivity::class.java)
        val grid = badges.findViewById<RecyclerView>(R.id.rvBadges)
        val first = AppStart.row(grid, "First wallet")
        AppStart.print(badges)
        // Two wallets added: of the bronze badges only the first-wallet one is achieved, the three-wallet one is not yet.
        assertEquals(listOf("Bronze", "1", "/3"), AppStart.texts(AppStart.row(grid, "Bronze")))
        first.performClick()
        // Waits until a BadgeDetailFragment has a view; single() then requires exactly one.
        AppStart.runUntil("the badge's detail") { badges.supportFragmentManager.fragments.any { it is BadgeDetailFragment && it.view != null } }
        val detail = badges.supportFragmentManager.fragments.filterIsInstance<BadgeDetailFragment>().single().requireView()
        assertEquals("First wallet", detail.findViewById<TextView>(R.id.tv_badge_name).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.imv_badge_share).visibility)
        // The group's badges load after the detail appears, so this waits until four are listed.
        AppStart.runUntil("the group's badges") { detail.findViewById<RecyclerView>(R.id.rcv_badges).adapter!!.itemCount == 4 }

        // Rotated while it shows, the dialog is re-created with the same badge and group.
        val rotated = AppStart.recreate(badges)
        // The recreated activity has its own fragment manager, so the detail is awaited there and
        // not in the old one.
        AppStart.runUntil("the re-created detail") { rotated.supportFragmentManager.fragments.any { it is BadgeDetailFragment && it.view != null } }
        val again = rotated.supportFragmentManager.fragments.filterIsInstance<BadgeDetailFragment>().single().requireView()
        assertEquals("First wallet", again.findViewById<TextView>(R.id.tv_badge_name).text.toString())
        assertEquals(4, again.findViewById<RecyclerView>(R.id.rcv_badges).adapter!!.itemCount)
    }
}
