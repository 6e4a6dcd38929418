/*
 * Checks that scanning a payment URI fills the send form. An ETH wallet is imported from the
 * twelve-word seed, and the camera permission is granted so the scan screen can open. A URI is fed
 * straight to the reader view. The scan screen's result is then handed back to the send screen
 * before its receiver and amount fields are checked.
 */
package com.fenbefen.wallet.screen.qrcode

import android.Manifest
import android.view.View
import android.widget.EditText
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.helper.qrcode.QRCodeReaderView
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanQrCodeActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aScannedPaymentUriFillsTheSendScreen() {
        val home = AppStart.reachHome()
        CoinType.ETH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        shadowOf(home.application).grantPermissions(Manifest.permission.CAMERA)
        SendTokenActivity.start(home, Token(code = "ETH", symbol = "ETH", name = "Ethereum", chain = "ETH"))
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        // The camera button is only clicked once it has a listener; a click before that would do
        // nothing.
        AppStart.runUntil("the send form") { send.findViewById<View>(R.id.flCamera).hasOnClickListeners() }

        send.findViewById<View>(R.id.flCamera).performClick()
        val scan = AppStart.follow(send, ScanQrCodeActivity::class.java)
        val to = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
        scan.findViewById<QRCodeReaderView>(R.id.qrCodeReader).read("ethereum:$to?value=0.25")
        // Robolectric does not pass a finished activity's result back to its caller, so the scan
        // screen's result code and intent are given to the send screen by hand.
        shadowOf(send).receiveResult(scan.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)

        AppStart.runUntil("the payment to fill the form") { send.findViewById<EditText>(R.id.edtAmount).text.isNotEmpty() }
        AppStart.print(send)
        assertEquals(to, send.findViewById<EditText>(R.id.edtAddress).text.toString())
        // From ethereum:<to>?value=0.25 the address part lands in the receiver field and the value
        // in the amount field.
        assertEquals("0.25", send.findViewById<EditText>(R.id.edtAmount).text.toString())
    }
}
