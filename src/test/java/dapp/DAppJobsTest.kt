package dapp

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.approve.SignConfirmDialog
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Bookmark
import com.fenbefen.wallet.screen.bookmark.AddBookmarkActivity
import com.fenbefen.wallet.screen.bookmark.BookmarksActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign

/** The DApp tab from the app's start: a page, its provider, and its requests through the bridge. */
@RunWith(RobolectricTestRunner::class)
class DAppJobsTest {
    /**
     * The account the mnemonic imported in openPage is expected to give; the injected provider
     * must offer it and a personal signature must recover to it.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val to = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
    /**
     * Set by openPage; tab and confirmDialog read it, so both can be used only after a page was
     * opened.
     */
    private lateinit var home: HomeActivity

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** Home with an ETH wallet, the DApp tab, and [url] typed into its address bar. */
    private fun openPage(url: String = "dex.example/swap"): WebView {
        home = AppStart.reachHome()
        // Persisted so that the tab's provider has an ETH account to offer the page.
        CoinType.ETH.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = HomeActivity.TAB_DAPP
        AppStart.runUntil("the DApp tab") { tab()?.view != null }
        val bar = tab()!!.requireView().findViewById<AutoCompleteTextView>(R.id.edtDappUrl)
        // Typed without a scheme; the first test checks that the WebView ends at the https form.
        bar.setText(url)
        bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        val web = tab()!!.requireView().findViewById<WebView>(R.id.webView)
        // The page starts loading, as the WebView reports it.
        shadowOf(web).webViewClient.onPageStarted(web, web.url, null)
        return web
    }

    /**
     * Null until the DApp fragment has been added to Home.
     */
    private fun tab() = home.supportFragmentManager.fragments.filterIsInstance<DAppFragment>().firstOrNull()

    /** The page's provider sends [json] through the midasNative bridge; answers what the app hands back. */
    private fun call(web: WebView, json: String, answer: () -> Unit = {}): String {
        // The object the app registered under midasNative; its handler is reached by reflection,
        // with access forced, the way the page's script would call it.
        val bridge = shadowOf(web).getJavascriptInterface("midasNative")
        bridge.javaClass.getDeclaredMethod("onCallNativeMethod", String::class.java).apply { isAccessible = true }.invoke(bridge, json)
        // Runs before the wait so that a request held up by a dialog can be answered.
        answer()
        // Both sendResponse and sendError begin with this prefix, so the wait ends on either an
        // answer or an error.
        AppStart.runUntil("the answer") { shadowOf(web).lastEvaluatedJavascript.startsWith("window.midasProvider.send") }
        return shadowOf(web).lastEvaluatedJavascript
    }

    private fun confirmDialog() = home.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull()

    @Test
    fun aTypedAddressOpensWithTheProviderThatGivesTheWalletsAccount() {
        val web = openPage()
        assertEquals("https://dex.example/swap", web.url)
        val injected = shadowOf(web).lastEvaluatedJavascript
        assertTrue(injected.contains("window.MidasProvider = MidasProvider"))
        assertTrue(injected.contains("address: \"$address\"") && injected.contains("chainId: \"1\""))
        // The visited address is offered in the bar's list.
        val bar = tab()!!.requireView().findViewById<AutoCompleteTextView>(R.id.edtDappUrl)
        assertEquals("https://dex.example/swap", bar.adapter.getItem(0))
    }

    @Test
    fun aPersonalSignIsConfirmedAndRecoversToTheWallet() {
        val web = openPage()
        val answer = call(web, """{"name":"signPersonalMessage","type":"","id":7,"data":"\"0x48656c6c6f\""}""") {
            AppStart.runUntil("the sign dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The answer quotes the 65-byte signature as 130 hex digits.
        val signature = Regex("sendResponse\\(7, '0x([0-9a-f]{130})'\\)").find(answer)!!.groupValues[1]
        val bytes = signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // r is bytes 0 to 31, s bytes 32 to 63 and v byte 64; the key recovered from the prefixed
        // message must give the wallet's address.
        val key = Sign.signedPrefixedMessageToKey("Hello".toByteArray(),
            Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64)))
        assertEquals(address, "0x" + Keys.getAddress(key))
    }

    @Test
    fun aSentTransactionIsConfirmedWithThePinAndReachesTheNode() {
        // Funds the account with 10^18 wei, one ether, before the page asks for a send.
        AppStart.server.ethereum.balances[address] = BigInteger.TEN.pow(18)
        val web = openPage()
        // The page gives no gas or gas price, only a value that the check below expects to be
        // 10^16 wei.
        val answer = call(web, """{"name":"signTransaction","type":"","id":8,"data":"{\"from\":\"$address\",\"to\":\"$to\",\"value\":\"0x2386f26fc10000\"}"}""") {
            AppStart.runUntil("the confirm dialog") { confirmDialog()?.view != null }
            confirmDialog()!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
            // Confirming asks for the PIN before the transaction is signed and sent.
            AppStart.typePin()
        }
        val sent = AppStart.server.ethereum.sent.single()
        assertEquals(to, sent.to)
        assertEquals(BigInteger.TEN.pow(16), sent.value)
        // The page gave no gas: signed with the node's gas price and the estimate × 1.5 the dialog showed.
        assertEquals(AppStart.server.ethereum.gasPrice, sent.gasPrice)
        // 31,500 is 21,000 × 1.5.
        assertEquals(BigInteger.valueOf(31_500), sent.gasLimit)
        // The page is answered with the hash of the one transfer the node recorded.
        assertEquals("window.midasProvider.sendResponse(8, '${AppStart.server.ethereum.transfers.single().hash}')", answer)
    }

    @Test
    fun aRefusedTransactionAnswersThePageWithAnError() {
        val web = openPage()
        val answer = call(web, """{"name":"signTransaction","type":"","id":9,"data":"{\"from\":\"$address\",\"to\":\"$to\",\"value\":\"0x1\"}"}""") {
            AppStart.runUntil("the confirm dialog") { confirmDialog()?.view != null }
            // Closing the dialog refuses the request: the page gets an error and the node receives
            // nothing.
            confirmDialog()!!.requireView().findViewById<View>(R.id.imvClose).performClick()
        }
        assertEquals("window.midasProvider.sendError(9, 'You rejected the transaction!')", answer)
        assertTrue(AppStart.server.ethereum.sent.isEmpty())
    }

    @Test
    fun aBookmarkIsAddedPickedAndDeleted() {
        val web = openPage()
        val fragment = tab()!!
        fragment.requireView().findViewById<View>(R.id.btnAddBookmark).performClick()
        // The add screen is built by follow, so its result is not delivered by itself and is
        // handed to Home below with receiveResult.
        val add = AppStart.follow(home, AddBookmarkActivity::class.java)
        add.findViewById<EditText>(R.id.edtName).setText("Example DEX")
        add.findViewById<View>(R.id.btnSave).performClick()
        shadowOf(home).receiveResult(add.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        assertEquals("Example DEX", Realm.getDefaultInstance().where(Bookmark::class.java).findFirst()!!.name)

        // Picked from the bookmarks, it opens in the tab.
        web.loadUrl("https://other.example")
        fragment.requireView().findViewById<View>(R.id.btnBookmarks).performClick()
        var list = AppStart.follow(home, BookmarksActivity::class.java)
        // Each outer row of the list holds an inner list of bookmarks: the outer row showing the
        // name is found first, then the matching row of its inner list is clicked.
        AppStart.row(list.findViewById(R.id.rvBookmarks), "Example DEX").findViewById<RecyclerView>(R.id.rvBookmarks).let {
            AppStart.row(it, "Example DEX").performClick()
        }
        // Picking finishes the list with RESULT_OK, which Home then receives and loads the
        // bookmark's address from.
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        shadowOf(home).receiveResult(list.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals("https://dex.example/swap", web.url)

        // Deleted from the bookmark's menu.
        fragment.requireView().findViewById<View>(R.id.btnBookmarks).performClick()
        list = AppStart.follow(home, BookmarksActivity::class.java)
        val chainRow = AppStart.row(list.findViewById(R.id.rvBookmarks), "Example DEX").findViewById<RecyclerView>(R.id.rvBookmarks)
        AppStart.row(chainRow, "Example DEX").findViewById<View>(R.id.imvMore).performClick()
        // The row's menu opens as a popup window; its entry at position 1 is clicked, after which
        // no bookmark is left.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        menu.performItemClick(null, 1, 1L)
        assertTrue(Realm.getDefaultInstance().where(Bookmark::class.java).findAll().isEmpty())
    }
}
