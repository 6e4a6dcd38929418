/*
 * Tests the lucky wheel opened by the /lucky link. linkToHome launches the link, types the PIN and
 * follows to Home, which then starts LuckyWheelActivity; openWheel waits for the wheel fragment to
 * load its user. The wheel's screens live in the activity's navigation host, so screen() searches
 * the primary navigation fragment's children, while alert() reads AlertDialogFragments from a
 * fragment's own child manager. The server-side state lives on AppStart.server.backend.lucky:
 * users keyed by device, prizes, wins, purchases, referrals and auto-claim addresses. Tests seed
 * this state before opening the wheel and assert on it afterwards.
 */
package com.fenbefen.wallet.screen.luckywheel

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.approve.AlertDialogFragment
import app.approve.SignConfirmDialog
import app.config.CoinType
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.service.luckywheel.LuckyApi
import org.junit.Assert.assertTrue
import android.widget.TextView
import app.luckywheel.LuckyPrizeDialog
import com.google.android.gms.ads.rewarded.RewardedAd
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import standin.LuckyServer

/** Lucky-wheel jobs from the app's start (the /lucky link opens the wheel), against the lucky-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LuckyWheelJobsTest {
    /**
     * This is a getter because property initializers run before setUp's prepare().
     */
    private val lucky get() = AppStart.server.backend.lucky

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * openWheel sets this, and screen() reads it, so screen() works only after openWheel.
     */
    private lateinit var activity: LuckyWheelActivity

    /** Follows the /lucky link through the PIN to Home, which opens the wheel; the wheel once its user shows. */
    private fun openWheel(): LuckyWheelFragment {
        val home = linkToHome()
        activity = AppStart.follow(home, LuckyWheelActivity::class.java)
        val wheel = screen<LuckyWheelFragment>()
        AppStart.runUntil("the wheel's user") { wheel.user != null }
        AppStart.print(activity)
        return wheel
    }

    private fun linkToHome(): HomeActivity {
        // Both values are stored before launch, so the launch meets a saved PIN that typePin then
        // enters.
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin(AppStart.PIN)
        val splash = AppStart.launch("https://sample-app.example/lucky")
        AppStart.typePin()
        return AppStart.follow(splash, HomeActivity::class.java)
    }

    /** The wheel's screen of type [T], once it shows. */
    private inline fun <reified T : Fragment> screen(): T {
        // Returns null while the host or the fragment is missing, and the view check below also
        // waits for the fragment's view to exist.
        val find = { activity.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull() }
        AppStart.runUntil("the ${T::class.java.simpleName}") { find()?.view != null }
        return find()!!
    }

    /** The message of the alert [fragment] shows, once it shows. */
    private fun alert(fragment: Fragment, count: Int = 1): String {
        // count picks the count-th alert, because earlier alerts stay in the child manager; a
        // count of 2 reads the second one.
        val find = { fragment.childFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().getOrNull(count - 1)?.view }
        AppStart.runUntil("the alert") { find() != null }
        return find()!!.findViewById<TextView>(R.id.tvMessage).text.toString()
    }

    /** A user the server already knows for this device, with [spins] turns. */
    private fun knownUser(spins: Int = 0) = LuckyServer.User(1, LuckyApi.getDeviceId(), "LW0001", spins, 0).also { lucky.users[it.device] = it }

    @Test
    fun theWheelOpensFromTheLinkAndASpinWinsAPrize() {
        // With no misses and only prize 1 left, the single spin must win prize 1.
        lucky.missWeight = 0
        lucky.prizes.removeAll { it.id != 1 }
        val wheel = openWheel()
        val spin = wheel.requireView().findViewById<Button>(R.id.btnSpin)
        // A new user starts with one spin.
        assertEquals("Spin (1)", spin.text.toString())

        spin.performClick()
        val prize = { ShadowDialog.getShownDialogs().filterIsInstance<LuckyPrizeDialog>().firstOrNull { it.isShowing } }
        AppStart.runUntil("the prize") { prize() != null }
        assertEquals("10 MCASH", prize()!!.findViewById<TextView>(R.id.tvPrizeName).text.toString())
        // With no spins left, the button offers more spins instead.
        assertEquals("Get more spins", spin.text.toString())
        assertEquals(0, lucky.users.values.single().spins)
        assertEquals(4, lucky.prizes.single().remain)
    }

    @Test
    fun aRewardedAdShownFromTheClaimButtonAddsASpin() {
        // Points the luckywheel_rewarded unit at the lucky server's reward endpoint under the API
        // override, so the reward is recorded on the server.
        RewardedAd.units["luckywheel_rewarded"] = System.getProperty("wallet.api.override") + "/api.wallet.example/lucky/ads/reward"
        val wheel = openWheel()
        RewardedAd.fill()
        val claim = wheel.requireView().findViewById<Button>(R.id.btnClaim0)
        AppStart.runUntil("the ad") { claim.isEnabled && claim.isShown }
        claim.performClick()
        // The server reaching 2 spins proves the reward arrived; returnTo then brings the wheel
        // back so it shows the new total.
        AppStart.runUntil("the reward") { lucky.users.values.single().spins == 2 }
        AppStart.returnTo(activity)
        AppStart.runUntil("the added spin") { wheel.user?.getTotalSpin() == 2 }
        assertEquals(2, lucky.users.values.single().admod)
    }

    @Test
    fun aFreeSpinIsAddedThroughTheCaptcha() {
        // A known user with no paid spins but one free spin.
        knownUser().freeSpins = 1
        val wheel = openWheel()
        wheel.requireView().findViewById<View>(R.id.btnFreeSpin).performClick()
        AppStart.runUntil("the free spin") { wheel.user?.getTotalSpin() == 1 }
        assertEquals(0, lucky.users.values.single().freeSpins)
        assertEquals(View.GONE, wheel.requireView().findViewById<View>(R.id.btnFreeSpin).visibility)
    }

    @Test
    fun aPrizeIsClaimedToAnAddressAfterThePin() {
        val user = knownUser()
        // A prize won by this device and not yet claimed.
        lucky.wins.add(LuckyServer.Win(1, user.device, lucky.prizes.first(), 1_700_000_000L))
        openWheel().requireView().findViewById<View>(R.id.btnPrizeList).performClick()
        val prizes = screen<LuckyWheelPrizeFragment>()
        val row = AppStart.row(prizes.requireView().findViewById(R.id.rvPrize), "10 MCASH")
        row.findViewById<View>(R.id.btnClaim).performClick()
        val claim = AppStart.follow(activity, LuckyWheelSelectAddressActivity::class.java)
        claim.findViewById<EditText>(R.id.edtAddress).setText(address)
        val button = claim.findViewById<View>(R.id.btn_claim)
        // The claim button enables once the typed address is accepted.
        AppStart.runUntil("the claim button") { button.isEnabled }
        button.performClick()
        AppStart.typePin()
        // After the claim, the server's win reaches status 2 with the typed address.
        AppStart.runUntil("the claim") { lucky.wins.single().status == 2 }
        assertEquals(address, lucky.wins.single().address)
    }

    @Test
    fun anAutoClaimAddressIsSetForAChain() {
        knownUser()
        // Only MCASH prizes are kept, so the auto-claim form deals with the MCASH chain.
        lucky.prizes.removeAll { it.chain != "MCASH" }
        openWheel().requireView().findViewById<View>(R.id.btnPrizeList).performClick()
        screen<LuckyWheelPrizeFragment>().requireView().findViewById<View>(R.id.ivMenu).performClick()
        val menu = shadowOf(activity.application).latestPopupWindow.contentView.findViewById<android.widget.ListView>(R.id.dropdownList)
        // The first menu entry opens the auto-claim form.
        menu.performItemClick(null, 0, 0)
        val form = screen<LuckyWheelAutoClaimFragment>().requireView()
        form.findViewById<EditText>(R.id.edtAddress).setText(address)
        form.findViewById<android.widget.CheckBox>(R.id.cbAutoClaim).isChecked = true
        form.findViewById<View>(R.id.btn_confirm).performClick()
        // The server keeps auto-claim addresses per device, and within a device per chain.
        AppStart.runUntil("the auto-claim address") { lucky.autoClaim[LuckyApi.getDeviceId()]?.get("MCASH") == address }
    }

    @Test
    fun anInviteCodeIsTakenOnceAndASecondIsRefused() {
        // Another user, whose invite code LW0002 is entered below.
        val friend = LuckyServer.User(2, "friend-device", "LW0002", 0, 0).also { lucky.users[it.device] = it }
        openWheel().requireView().findViewById<View>(R.id.btnInvite).performClick()
        val invite = screen<LuckyWheelInviteFragment>()
        invite.requireView().findViewById<EditText>(R.id.etInviteCode).setText("LW0002")
        invite.requireView().findViewById<View>(R.id.btnSubmitCode).performClick()
        assertEquals("The invite code was accepted", alert(invite))
        // Accepting the code credits its owner with one invite.
        assertEquals(1, friend.invites)
        invite.requireView().findViewById<EditText>(R.id.etInviteCode).setText("LW0003")
        invite.requireView().findViewById<View>(R.id.btnSubmitCode).performClick()
        // The second code is refused, and only LW0002 stays as this device's referral.
        assertEquals("An invite code was already entered on this device", alert(invite, 2))
        assertEquals("LW0002", lucky.referrals.values.single())
    }

    @Test
    fun theSpinPurchasesAreListed() {
        val user = knownUser()
        // A paid purchase with hash ab12; its row is found by that hash and must list MCASH, 2, 20
        // and Paid.
        lucky.purchases.add(LuckyServer.Purchase(user.device, 2, 1, 20, "lucky-spin-1", 1_700_000_000L).apply { txHash = "ab12" })
        openWheel().requireView().findViewById<View>(R.id.btnHistory).performClick()
        val history = screen<LuckyWheelHistoryFragment>()
        val row = AppStart.row(history.requireView().findViewById(R.id.rvHistory), "ab12")
        assertTrue(AppStart.texts(row).containsAll(listOf("MCASH", "2", "20", "Paid")))
    }

    @Test
    fun aCompromisedDeviceIsRefused() {
        // Build.TAGS of test-keys counts as a compromised device here, so Home shows an alert and
        // starts no wheel activity.
        ShadowBuild.setTags("test-keys")
        val home = linkToHome()
        AppStart.runUntil("the refusal") { home.supportFragmentManager.fragments.any { it is AlertDialogFragment } }
        assertEquals(null, shadowOf(home).nextStartedActivity)
    }

    @Test
    fun spinsAreBoughtWithAnMcashSend() {
        // The MCASH wallet is imported and funded with 100 MCASH before the wheel opens.
        CoinType.MCASH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        val mine = AppStart.server.mcash.account(WalletInfo.findWallet(CoinType.MCASH.name)!!.address).apply { balance = 100_00000000 }
        knownUser()
        openWheel().requireView().findViewById<View>(R.id.btnInvite).performClick()
        val invite = screen<LuckyWheelInviteFragment>()
        invite.requireView().findViewById<EditText>(R.id.etAmount).setText("2")
        invite.requireView().findViewById<View>(R.id.btnBuySpin).performClick()
        val confirm = { invite.childFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { confirm()?.view != null }
        confirm()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        // The wallet's balance dropping below 100 MCASH shows the purchase transfer went out.
        AppStart.runUntil("the payment") { mine.balance < 100_00000000 }
        // Buying 2 spins moves 20 MCASH to the lucky wallet, 10 per spin.
        assertEquals(20_00000000L, AppStart.server.mcash.account(lucky.wallet).balance)
        // Going back returns to the wheel, which is looked up again and awaited until the bought
        // spins show.
        activity.onBackPressedDispatcher.onBackPressed()
        val wheel = screen<LuckyWheelFragment>()
        AppStart.runUntil("the bought spins") { wheel.user?.getTotalSpin() == 3 }
    }

    /**
     * A getter that builds a fixed MCASH address from hex bytes through the node's base58 helper,
     * used by the claim and auto-claim tests.
     */
    private val address get() = AppStart.server.mcash.base58("32" + "ab".repeat(20))
}
