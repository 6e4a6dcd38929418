/*
 * Checks the receive screen of an ETH wallet imported from the twelve-word seed. The address text
 * and the decoded QR image must both carry the wallet's address. Typing an amount must turn the QR
 * into a payment request, and the copy button must put the address on the clipboard.
 */
package com.fenbefen.wallet.screen.receive

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qrcode.QrCodeDecoder

@RunWith(RobolectricTestRunner::class)
class ReceiveActivityTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun receiveShowsTheAddressQrAndAPaymentRequestQrWithAnAmount() {
        val home = AppStart.reachHome()
        CoinType.ETH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        val address = WalletInfo.findWallet(CoinType.ETH.name)!!.address

        ReceiveActivity.start(home, Token(code = "ETH", symbol = "ETH", name = "Ethereum", chain = "ETH"))
        val screen = AppStart.follow(home, ReceiveActivity::class.java)
        AppStart.print(screen)
        // This is a lambda, not a value: each call decodes the bitmap the QR view holds at that
        // moment. The later check therefore sees the image redrawn after the amount is typed.
        val qr = { QrCodeDecoder.decode(QRCodeReader(), (screen.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap) }
        assertEquals(address, screen.findViewById<TextView>(R.id.tvAddress).text.toString())
        assertEquals(address, qr())

        screen.findViewById<EditText>(R.id.amount_edittext).setText("1.5")
        // With 1.5 typed, the QR holds an ethereum: URI with the address, value=1.5 and the ETH
        // symbol instead of the bare address.
        assertEquals("ethereum:$address?value=1.5&symbol=ETH", qr())

        screen.findViewById<View>(R.id.llCopy).performClick()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
