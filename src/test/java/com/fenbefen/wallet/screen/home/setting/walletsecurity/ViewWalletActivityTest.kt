package com.fenbefen.wallet.screen.home.setting.walletsecurity

import android.view.View
import android.widget.TextView
import app.config.CoinType
import app.settings.AppPreferences
import app.settings.PinStorage
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewWalletActivityTest {
    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    private fun typePin(pin: String) {
        AppStart.runUntil("the PIN dialog") { AppStart.latestDialog()?.isShowing == true }
        val root = AppStart.latestDialog()!!.window!!.decorView
        pin.forEach { root.findViewById<View>(digitKeys[it - '0']).performClick() }
        AppStart.runUntil("the keys") { true }
    }

    @Test
    fun theAddressKeyAndSeedAreShownAfterThePin() {
        AppPreferences.putBoolean("IS_FIRST_SPLASH", false)
        PinStorage.savePin("246810")
        val splash = AppStart.launch()
        typePin("246810")
        val home = AppStart.follow(splash, HomeActivity::class.java)
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        val wallet = WalletInfo.findWallet(CoinType.ETH.name)!!

        ViewWalletActivity.start(home, wallet)
        typePin("246810")
        val screen = AppStart.follow(home, ViewWalletActivity::class.java)
        AppStart.print(screen)
        assertEquals(wallet.address, screen.findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals(wallet.getPrivateKeyPlain(), screen.findViewById<TextView>(R.id.tv_private_key).text.toString())
        assertEquals(64, wallet.getPrivateKeyPlain()!!.removePrefix("0x").length)
        assertEquals(mnemonic, screen.findViewById<TextView>(R.id.tv_seed_word).text.toString())
    }
}
