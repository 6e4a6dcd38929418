/*
 * Logs an account in on the identity server, imports an MCASH wallet and waits for the user's Pro
 * status. It then opens ProVersionActivity, checks the plans and the hidden trial and expired
 * views, and buys. The backend records an unpaid order, and after a user refresh the app still
 * reports no Pro user. tearDown logs out any current user before stopping the server.
 */
package com.fenbefen.wallet.screen.home.setting.proversion

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountService
import app.config.AppFlags
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wallet.model.UserInfo

/** The Pro server answers unpaid: the screen offers the plans, a purchase request stays an order. */
@RunWith(RobolectricTestRunner::class)
class ProVersionActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() {
        UserInfo.current?.logout {}
        AppStart.server.stop()
    }

    @Test
    fun aPurchaseRequestStaysUnpaidAndNoProViewShows() {
        val account = AppStart.server.identity.addAccount("ben@wallet.example", "pass-word-1")
        AccountService.loginWithEmail(account.email, account.password).blockingGet()
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        CoinType.MCASH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        val home = AppStart.reachHome()
        // A non-null proUser shows the status has been fetched. The screen opens only after that,
        // so its views reflect the unpaid answer.
        AppStart.runUntil("the Pro status") { UserInfo.current?.proUser != null }

        ProVersionActivity.start(home)
        val pro = AppStart.follow(home, ProVersionActivity::class.java)
        // Looks up the one-year plan among the listed prices. The returned row is not used.
        AppStart.row(pro.findViewById<RecyclerView>(R.id.rvProPrices), "Pro, one year")
        assertEquals(View.GONE, pro.findViewById<View>(R.id.llTrial).visibility)
        assertEquals(View.GONE, pro.findViewById<View>(R.id.tvProExpired).visibility)

        pro.findViewById<View>(R.id.btnBuy).performClick()
        AppStart.runUntil("the order") { AppStart.server.backend.proOrders.isNotEmpty() }
        // The single recorded order's paid field must be false.
        assertEquals(false, AppStart.server.backend.proOrders.single().get("paid").asBoolean)
        var refreshed = false
        // refreshUser calls back when it is done. The flag is polled so that the check below reads
        // the refreshed status and not the one from before the purchase.
        UserInfo.current!!.refreshUser { refreshed = true }
        AppStart.runUntil("the Pro status again") { refreshed }
        assertFalse(AppFlags.isProUser())
    }
}
