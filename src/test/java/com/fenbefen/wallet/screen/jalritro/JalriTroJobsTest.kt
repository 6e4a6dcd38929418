/*
 * Tests JalriTro merchant payments on MCASH, and setUp funds the wallet with 50 MCASH on the node.
 * The first test creates a payment on the gateway and scans its link from the send screen's
 * camera. It pays in MCASH through SignConfirmDialog and the PIN, then checks the node's transfer
 * and the History row. The second logs a merchant into the QR generator page, creates a payment
 * and decodes the shown QR back to the gateway's link. The gateway and node getters read
 * AppStart.server on each use, since property initializers run before setUp's prepare().
 */
package com.fenbefen.wallet.screen.jalritro

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.approve.SignConfirmDialog
import app.config.CoinType
import app.jalritro.scan.JalriTroScanFragment
import app.jalritro.scan.QrGeneratorFragment
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.helper.qrcode.QRCodeReaderView
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.EmptyRecyclerView
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import qrcode.QrCodeDecoder
import wallet.model.JalritroPayment
import java.math.BigDecimal

/** JalriTro merchant pay from the app's start, against the payment-gateway and MCASH node stand-ins. */
@RunWith(RobolectricTestRunner::class)
class JalriTroJobsTest {
    private val gateway get() = AppStart.server.paymentGateway
    private val node get() = AppStart.server.mcash
    private lateinit var address: String

    @Before
    fun setUp() {
        AppStart.prepare()
        address = SendFlow.wallet(CoinType.MCASH)
        node.account(address).balance = 50_00000000
    }

    @After
    fun tearDown() = AppStart.server.stop()

    @Test
    fun aScannedMerchantQrIsPaidInThePickedCoinAndTheHistoryShowsItPaid() {
        // The shop's address is built from hex bytes by the node's base58 helper and set as the
        // gateway's MCASH deposit, where the payment must land.
        val shop = node.base58("32" + "44".repeat(20))
        gateway.depositAddresses["MCASH"] = shop
        // The price is 5 in the gateway's currency; the screen shows it converted as 10 MCASH
        // below.
        val payment = gateway.payment("shop@example.com", "order-7", BigDecimal("5"), description = "Coffee")
        val home = AppStart.reachHome()
        // Camera permission is granted first so that the camera tile opens the scanner directly.
        shadowOf(home.application).grantPermissions(Manifest.permission.CAMERA)
        val send = SendFlow.open(home, "MCASH")
        send.findViewById<View>(R.id.flCamera).performClick()
        val scan = AppStart.follow(send, ScanQrCodeActivity::class.java)
        // read() feeds the payment link in as if the camera had decoded it, and the scanner then
        // routes it to JalriTroActivity.
        scan.findViewById<QRCodeReaderView>(R.id.qrCodeReader).read(gateway.link(payment))

        val pay = AppStart.follow(scan, JalriTroActivity::class.java)
        val page = pay.supportFragmentManager.fragments.filterIsInstance<JalriTroScanFragment>().single()
        // The description arrives with the payment details, so its text signals that the fetch is
        // done.
        AppStart.runUntil("the payment") { page.requireView().findViewById<TextView>(R.id.descriptionText).text == "Coffee" }
        page.requireView().findViewById<View>(R.id.tokenButton).performClick()
        val coins = shadowOf(pay.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        // The coin is looked up by symbol in the dropdown adapter, so its position in the list
        // does not matter.
        val mcash = (0 until coins.adapter.count).first { (coins.adapter.getItem(it) as Token).symbol == "MCASH" }
        coins.performItemClick(null, mcash, mcash.toLong())
        val confirm = page.requireView().findViewById<View>(R.id.confirmButton)
        // Confirm stays disabled until the amount in the chosen coin is known.
        AppStart.runUntil("the payment details") { confirm.isEnabled }
        AppStart.print(pay)
        assertEquals("10 MCASH", page.requireView().findViewById<TextView>(R.id.amountText).text.toString())
        confirm.performClick()
        val dialog = { page.childFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull() }
        AppStart.runUntil("the confirm dialog") { dialog()?.view != null }
        dialog()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        // The payment kept in local storage carries a tx hash only once the transfer is broadcast.
        AppStart.runUntil("the payment kept") { JalritroPayment.findAll().any { it.txHash.isNotEmpty() } }
        // The node records transfer destinations in hex form, so the shop is compared through
        // node.hex.
        assertEquals(node.hex(shop), node.transfers.last().to)
        // 10 MCASH in 8-decimal base units.
        assertEquals(10_00000000L, node.transfers.last().amount)

        page.requireView().findViewById<View>(R.id.showHistory2).performClick()
        val history = AppStart.follow(pay, JalriTroHistoryActivity::class.java)
        // The row found by its COMPLETED status must carry the transfer's hash.
        val row = AppStart.row(history.findViewById<EmptyRecyclerView>(R.id.recyclerView), "COMPLETED")
        AppStart.print(history)
        assertEquals(node.transfers.last().hash, row.findViewById<TextView>(R.id.tvTxHash).text.toString())
    }

    @Test
    fun aMerchantLogsInAndCreatesAPaymentQr() {
        // A merchant with one API key, key-1, named Coffee shop.
        gateway.merchant("shop@example.com", "s3cret").apiKeys["key-1"] = "Coffee shop"
        val home = AppStart.reachHome()
        shadowOf(home.application).grantPermissions(Manifest.permission.CAMERA)
        JalriTroActivity.startWithPermission(home)
        val screen = AppStart.follow(home, JalriTroActivity::class.java)
        // Page 1 of the pager holds the QrGeneratorFragment used below.
        screen.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val form = screen.supportFragmentManager.fragments.filterIsInstance<QrGeneratorFragment>().single().requireView()
        form.findViewById<EditText>(R.id.edtEmail).setText("shop@example.com")
        form.findViewById<EditText>(R.id.edtPassword).setText("s3cret")
        form.findViewById<View>(R.id.btnLogin).performClick()
        // The login view hides once sign-in succeeds.
        AppStart.runUntil("the sign-in") { form.findViewById<View>(R.id.loginView).visibility == View.GONE }

        // Clicks a select view, then the entry at position in the popup it opens.
        fun pick(select: Int, position: Int) {
            form.findViewById<View>(select).performClick()
            shadowOf(screen.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
                .performItemClick(null, position, position.toLong())
        }
        val key = form.findViewById<EditText>(R.id.etApiKeyName)
        // The API-key popup may not hold the keys until they load, so pick is retried under
        // runCatching until it succeeds and fills in the key name.
        AppStart.runUntil("the API keys") { runCatching { pick(R.id.viewApiSelect, 0) }.isSuccess && key.text.toString() == "Coffee shop" }
        // Position 3 of the accepted-coins list is the entry the assertions below expect to be
        // MCASH, as the payment's single coin.
        pick(R.id.viewAcceptSelect, 3)
        form.findViewById<EditText>(R.id.edtReference).setText("order-8")
        form.findViewById<EditText>(R.id.edtAmount).setText("12.5")
        form.findViewById<View>(R.id.btnCreate).performClick()
        AppStart.runUntil("the QR code") { form.findViewById<View>(R.id.rl_generator_info).visibility == View.VISIBLE }
        AppStart.print(screen)

        val payment = gateway.payments.values.single()
        // The gateway's payment carries the reference, the price, one coin and the wallet's MCASH
        // address.
        assertEquals(listOf("order-8", "12.5", "MCASH", address), listOf(payment.refCode, payment.price.toPlainString(), payment.coins.single(), payment.address))
        val qr = (form.findViewById<ImageView>(R.id.imvQrCode).drawable as BitmapDrawable).bitmap
        // The QR bitmap must decode back to exactly the gateway's link for this payment.
        assertEquals(gateway.link(payment), QrCodeDecoder.decode(QRCodeReader(), qr))
        assertEquals("$12.5", form.findViewById<TextView>(R.id.tvAmount).text.toString())
    }
}
