/*
 * Checks the wallet-details screen. An ETH wallet is imported from a fixed mnemonic, and
 * ViewWalletActivity.start then asks for the PIN. Only after AppStart.typePin does the followed
 * activity show the address, the plain private key and the seed words, which must match the stored
 * WalletInfo.
 */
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
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun theAddressKeyAndSeedAreShownAfterThePin() {
        val home = AppStart.reachHome()
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        val wallet = WalletInfo.findWallet(CoinType.ETH.name)!!

        ViewWalletActivity.start(home, wallet)
        // The PIN is typed before the activity is followed, since start puts the PIN step ahead of
        // the details screen.
        AppStart.typePin()
        val screen = AppStart.follow(home, ViewWalletActivity::class.java)
        AppStart.print(screen)
        assertEquals(wallet.address, screen.findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals(wallet.getPrivateKeyPlain(), screen.findViewById<TextView>(R.id.tv_private_key).text.toString())
        // 64 hex digits without the 0x prefix make a 32-byte key.
        assertEquals(64, wallet.getPrivateKeyPlain()!!.removePrefix("0x").length)
        assertEquals(mnemonic, screen.findViewById<TextView>(R.id.tv_seed_word).text.toString())
    }
}
