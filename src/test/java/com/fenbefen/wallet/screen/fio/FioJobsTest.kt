/*
 * Runs the FIO screens against the server's FIO node, starting from a wallet that imports a fixed
 * seed and owns alice@fiotestnet. addresses() sets the shared home and key and opens the address
 * list; wallet() goes from there to the address's wallet screen. confirmFee waits for the fee
 * alert, confirms it and types the PIN when one follows. requests() and carolRequests() open the
 * request manager and let a second key send a request through the app's own FIO client. Balances
 * and fees are in SUF: the renewal test shows 40 FIO taking 100_000_000_000 down to
 * 60_000_000_000.
 */
package com.fenbefen.wallet.screen.fio

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.approve.AlertDialogFragment
import app.config.CoinType
import app.fio.request.FioRequestFragment
import app.wallet.FioWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.WalletInfo
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.coindetail.TokenDetailActivity
import com.fenbefen.wallet.screen.home.HomeActivity
import com.fenbefen.wallet.screen.send.SendFlow
import com.fenbefen.wallet.screen.send.SendTokenActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import io.reactivex.Single
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import midas.shareView.chains.fio.FioRequest
import midas.shareView.chains.fio.FioSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The FIO screens from the app's start, against the FIO node stand-in. */
@RunWith(RobolectricTestRunner::class)
class FioJobsTest {
    /**
     * Every import here uses this twelve-word seed, so all of the tests' wallets come from one
     * key.
     */
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * A getter, so each use reads the FIO node that AppStart.server holds at that moment.
     */
    private val fio get() = AppStart.server.fio
    /**
     * Set by addresses(), or directly by a test that skips it.
     */
    private lateinit var home: HomeActivity
    /**
     * The FIO wallet's address, which owns alice@fiotestnet and whose balance the tests check.
     */
    private lateinit var key: String

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * Subscribes, lets runUntil drive until the wallet arrives, then persists it and returns it.
     */
    private fun import(single: Single<WalletInfo>): WalletInfo {
        var wallet: WalletInfo? = null
        single.subscribe { w -> wallet = w }
        AppStart.runUntil("the import") { wallet != null }
        return wallet!!.also { it.persist() }
    }

    /** Home with the seed's FIO wallet owning alice@fiotestnet and [balance] SUFs; answers the FIO address screen. */
    private fun addresses(balance: Long = 100_000_000_000L): FioAddressActivity {
        home = AppStart.reachHome()
        // The FIO wallet is imported and stored before the name is registered to its address.
        key = import(FioWallet.INSTANCE.importMnemonic(mnemonic)).address
        fio.registerName("alice@fiotestnet", key)
        // The default of 100_000_000_000 SUF is 100 FIO.
        fio.balances[key] = balance
        // TokenDetailActivity's FIO Addresses menu item opens it so.
        FioAddressActivity.start(home)
        return AppStart.follow(home, FioAddressActivity::class.java)
    }

    private fun wallet(screen: FioAddressActivity): FioWalletActivity {
        // Tapping the alice@fiotestnet row opens that address's wallet screen.
        AppStart.row(screen.findViewById(R.id.recyclerView), "alice@fiotestnet").performClick()
        return AppStart.follow(screen, FioWalletActivity::class.java)
    }

    /** The fee dialog (once it shows) confirmed; the PIN typed when [pin]. Gives the fee it showed. */
    private fun confirmFee(screen: AppCompatActivity, pin: Boolean = true): String {
        // The lookup is repeated on every call because the alert appears later. It takes the last
        // alert showing a text that ends in " FIO", the fee.
        val dialog = {
            screen.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>()
                .lastOrNull { d -> d.view?.let { v -> AppStart.texts(v).any { it.endsWith(" FIO") } } == true }
        }
        AppStart.runUntil("the fee") { dialog() != null }
        val fee = AppStart.texts(dialog()!!.requireView()).first { it.endsWith(" FIO") }
        // The first button in the alert's button row confirms the fee.
        dialog()!!.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(0).performClick()
        // Callers pass false where no PIN follows: the refused renewal and the payment that goes
        // on to the send screen.
        if (pin) AppStart.typePin()
        return fee
    }

    @Test
    fun theWalletsFioAddressesAreListed() {
        addresses()
        // From the FIO token's page, its menu.
        TokenDetailActivity.start(home, Token(code = "FIO", symbol = "FIO", name = "FIO", chain = "FIO"))
        val detail = AppStart.follow(home, TokenDetailActivity::class.java)
        detail.findViewById<View>(R.id.rlMenu).performClick()
        // The menu is the latest popup window; the item is found by its text rather than by
        // position.
        val menu = shadowOf(detail.application).latestPopupWindow.contentView.findViewById<ListView>(R.id.dropdownList)
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == detail.getString(R.string.fio_addresses) }
        menu.performItemClick(null, position, position.toLong())
        val screen = AppStart.follow(detail, FioAddressActivity::class.java)
        AppStart.row(screen.findViewById(R.id.recyclerView), "alice@fiotestnet")
        // The request button shows for a wallet that owns a FIO address.
        assertTrue(screen.findViewById<View>(R.id.btnRequest).visibility == View.VISIBLE)
    }

    @Test
    fun withoutAFioWalletTheKeysAreDerivedFromTheStoredSeed() {
        home = AppStart.reachHome()
        // Storing a wallet recovered from the seed stores the seed too.
        import(CoinType.ETH.getNetworkParams().importMnemonic(mnemonic))
        // The FIO key is computed from the seed without persisting a FIO wallet, only so the name
        // can be registered to it.
        var fioKey: String? = null
        FioWallet.INSTANCE.importMnemonic(mnemonic).subscribe { w -> fioKey = w.address }
        AppStart.runUntil("the FIO key") { fioKey != null }
        fio.registerName("alice@fiotestnet", fioKey!!)
        FioAddressActivity.start(home)
        // alice@fiotestnet is listed even though no FIO wallet was stored, because the keys come
        // from the seed stored with the ETH wallet.
        AppStart.row(AppStart.follow(home, FioAddressActivity::class.java).findViewById(R.id.recyclerView), "alice@fiotestnet")
    }

    @Test
    fun anEthAndABtcAddressAreMappedAndOneRemoved() {
        val screen = addresses()
        // ETH and BTC wallets from the same seed supply the two addresses to map.
        val eth = import(CoinType.ETH.getNetworkParams().importMnemonic(mnemonic)).address!!
        val btc = import(CoinType.BTC.getNetworkParams().importMnemonic(mnemonic)).address!!
        val chains = wallet(screen)
        val list = chains.findViewById<RecyclerView>(R.id.walletList)
        // Tapping both rows marks both for the apply below.
        AppStart.row(list, eth).performClick()
        AppStart.row(list, btc).performClick()
        chains.findViewById<Button>(R.id.applyButton).performClick()
        confirmFee(chains)
        // The node keeps mappings under keys of the form chain:token, so "BTC:BTC" and "ETH:ETH".
        AppStart.runUntil("the addresses") { fio.names["alice@fiotestnet"]?.get("BTC:BTC") == btc }
        assertEquals(eth, fio.names["alice@fiotestnet"]!!["ETH:ETH"])

        // The next tap waits until the apply button is disabled again and the list is refilled;
        // the tap on the ETH row then marks it for removal.
        AppStart.runUntil("the list again") { !chains.findViewById<Button>(R.id.applyButton).isEnabled && list.childCount > 0 }
        AppStart.row(list, eth).performClick()
        chains.findViewById<Button>(R.id.applyButton).performClick()
        confirmFee(chains)
        AppStart.runUntil("the removal") { fio.names["alice@fiotestnet"]?.containsKey("ETH:ETH") == false }
        assertEquals(btc, fio.names["alice@fiotestnet"]!!["BTC:BTC"])
        // The add and the removal each cost one add_pub_address fee: 100_000_000_000 − 2 × fee.
        assertEquals(100_000_000_000L - 2 * fio.fees.getValue("add_pub_address"), fio.balances[key])
    }

    @Test
    fun theFioAddressIsRenewed() {
        val chains = wallet(addresses())
        // The expiry is kept so it can be compared after the renewal.
        val expiry = fio.owned.getValue("alice@fiotestnet").expiration
        chains.findViewById<View>(R.id.renewButton).performClick()
        val renew = AppStart.follow(chains, FioRenewActivity::class.java)
        renew.findViewById<View>(R.id.renewButton).performClick()
        // The fee shown is 40 FIO; 100 FIO − 40 FIO leaves the 60_000_000_000 SUF awaited next.
        assertEquals("40 FIO", confirmFee(renew))
        AppStart.runUntil("the renewal") { fio.balances[key] == 60_000_000_000L }
        assertTrue(fio.owned.getValue("alice@fiotestnet").expiration > expiry)
    }

    @Test
    fun tooLowAFioBalanceForTheFeeIsRefused() {
        // 1_000_000_000 SUF is 1 FIO, below the 40 FIO renewal fee.
        val chains = wallet(addresses(balance = 1_000_000_000L))
        val expiry = fio.owned.getValue("alice@fiotestnet").expiration
        chains.findViewById<View>(R.id.renewButton).performClick()
        val renew = AppStart.follow(chains, FioRenewActivity::class.java)
        renew.findViewById<View>(R.id.renewButton).performClick()
        // No PIN is typed here; the confirm is followed by the refusal instead.
        confirmFee(renew, pin = false)
        val refusal = {
            renew.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>()
                .firstOrNull { d -> d.view?.let { renew.getString(R.string.txt_insufficient_fee) in AppStart.texts(it) } == true }
        }
        AppStart.runUntil("the refusal") { refusal() != null }
        // The refused renewal leaves both the expiry and the balance as they were.
        assertEquals(expiry, fio.owned.getValue("alice@fiotestnet").expiration)
        assertEquals(1_000_000_000L, fio.balances[key])
    }

    /** The request manager from the address screen, and its tab of [status] once loaded. */
    private fun requests(screen: FioAddressActivity, status: FioRequestStatus): Pair<FioRequestManagerActivity, FioRequestFragment> {
        // The request button appears only once the screen has loaded, so it is awaited before the
        // click.
        AppStart.runUntil("the request button") { screen.findViewById<View>(R.id.btnRequest).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.btnRequest).performClick()
        val manager = AppStart.follow(screen, FioRequestManagerActivity::class.java)
        // A tab counts only when its type matches and its view exists, since the tabs are created
        // asynchronously.
        val tab = { manager.supportFragmentManager.fragments.filterIsInstance<FioRequestFragment>().firstOrNull { it.requestType == status && it.view != null } }
        AppStart.runUntil("the tab") { tab() != null }
        return manager to tab()!!
    }

    /** carol@fiotestnet (another seed's key) asks alice@fiotestnet for 0.5 ETH, through the app's own FIO client. */
    private fun carolRequests(memo: String = "lunch"): String {
        val channel = CoinType.FIO.getNetworkParams().channel
        // Another seed gives a key unrelated to the wallet's own.
        val carol = channel.deriveFromMnemonic((List(11) { "zoo" } + "wrong").joinToString(" "))
        val carolKey = channel.privateToAddress(carol)
        fio.registerName("carol@fiotestnet", carolKey)
        // Carol is funded with 10_000_000_000 SUF, 10 FIO.
        fio.balances[carolKey] = 10_000_000_000L
        val request = FioRequest(0, "alice@fiotestnet", "carol@fiotestnet", key, carolKey).apply {
            payeePublicAddress = "0x8ba1f109551bd432803012645ac136ddd64dba72"; amount = "0.5"; chainCode = "ETH"; symbol = "ETH"; this.memo = memo
        }
        // The call runs on its own thread, so runBlocking blocks only that thread while runUntil
        // below goes on. Its fee argument is 800_000_000 SUF, 0.8 FIO.
        Thread { runBlocking { FioSdk(carol).newFundRequest(request, 800_000_000L) } }.start()
        AppStart.runUntil("carol's request") { fio.requests.isNotEmpty() }
        return carolKey
    }

    @Test
    fun aFundRequestIsCreatedToAnotherFioAddress() {
        val screen = addresses()
        val eth = import(CoinType.ETH.getNetworkParams().importMnemonic(mnemonic)).address!!
        // alice@fiotestnet gets an ETH address, so a request in ETH has somewhere to be paid.
        fio.register("alice@fiotestnet", "ETH", eth)
        val channel = CoinType.FIO.getNetworkParams().channel
        // Bob's key comes from the same seed that carolRequests uses for carol.
        val bobKey = channel.privateToAddress(channel.deriveFromMnemonic((List(11) { "zoo" } + "wrong").joinToString(" ")))
        fio.registerName("bob@fiotestnet", bobKey)
        val (manager, sent) = requests(screen, FioRequestStatus.SENT)
        sent.requireView().findViewById<View>(R.id.btnCreate).performClick()
        val create = AppStart.follow(manager, FioCreateRequestActivity::class.java)
        create.findViewById<EditText>(R.id.edtFioAddress).setText("bob@fiotestnet")
        create.findViewById<View>(R.id.llToken).performClick()
        val popup = shadowOf(create.application).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.dropdownSearch).setText("ETH")
        val list = popup.findViewById<ListView>(R.id.dropdownList)
        // The token is matched on both symbol and chain, so an ETH token on another chain is not
        // picked.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Token).let { t -> t.symbol == "ETH" && t.chain == "ETH" } }
        list.performItemClick(null, position, position.toLong())
        create.findViewById<EditText>(R.id.etAmount).setText("0.5")
        create.findViewById<EditText>(R.id.etMemo).setText("dinner")
        create.findViewById<View>(R.id.btnNext).performClick()
        confirmFee(create)
        AppStart.runUntil("the request") { fio.requests.isNotEmpty() }
        val request = fio.requests.single()
        assertEquals("bob@fiotestnet" to "alice@fiotestnet", request.payer to request.payee)
        // The request names bob as payer and alice as payee, by name and by key alike.
        assertEquals(bobKey to key, request.payerKey to request.payeeKey)
        // The memo does not appear as plain text in the request's stored content.
        assertTrue("dinner" !in request.content)
    }

    @Test
    fun aPendingRequestIsRejected() {
        val screen = addresses()
        carolRequests()
        val (manager, pending) = requests(screen, FioRequestStatus.PENDING)
        // The pending row is found by its memo.
        AppStart.row(pending.requireView().findViewById(R.id.cvFioRequests), "lunch").performClick()
        val view = AppStart.follow(manager, FioCreateRequestActivity::class.java)
        // The request's 0.5 is shown in the amount field.
        assertEquals("0.5", view.findViewById<EditText>(R.id.etAmount).text.toString())
        view.findViewById<View>(R.id.btnReject).performClick()
        confirmFee(view)
        // Rejecting the request sets its status on the node to rejected.
        AppStart.runUntil("the rejection") { fio.requests.single().status == "rejected" }
    }

    @Test
    fun aPendingRequestIsPaidItsObtRecordedAndItShowsCompleted() {
        val screen = addresses()
        val eth = import(CoinType.ETH.getNetworkParams().importMnemonic(mnemonic)).address!!
        // 10^18 wei is 1 ETH. The address is lowercased to match the key under which the node's
        // balances are looked up.
        AppStart.server.ethereum.balances[eth.lowercase()] = BigInteger.TEN.pow(18)
        // A memo with spaces passes to the send screen in the payment request's URI.
        carolRequests("bars coffee beans")
        val (manager, pending) = requests(screen, FioRequestStatus.PENDING)
        AppStart.row(pending.requireView().findViewById(R.id.cvFioRequests), "bars coffee beans").performClick()
        val view = AppStart.follow(manager, FioCreateRequestActivity::class.java)
        view.findViewById<View>(R.id.btnPay).performClick()
        // No PIN here: confirming leads on to the send screen.
        confirmFee(view, pin = false)
        val send = AppStart.follow(view, SendTokenActivity::class.java)
        AppStart.runUntil("the request's receiver and amount") {
            send.findViewById<EditText>(R.id.edtAddress).text.toString() == "0x8ba1f109551bd432803012645ac136ddd64dba72" &&
                send.findViewById<EditText>(R.id.edtAmount).text.toString() == "0.5"
        }
        SendFlow.send(send, "0x8ba1f109551bd432803012645ac136ddd64dba72", "0.5")
        // The payment must reach the node before the success message and the contact offer are
        // handled.
        AppStart.runUntil("the payment") { AppStart.server.ethereum.sent.isNotEmpty() }
        // The success message, then the offer to save the receiver as a contact: not now.
        val alert = { send.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull() }
        AppStart.runUntil("the success message") { alert()?.view != null }
        alert()!!.dismiss()
        // The contact offer is the alert with two buttons; per the comment above, the first
        // declines it.
        AppStart.runUntil("the contact offer") { alert()?.view?.findViewById<ViewGroup>(R.id.layoutButtons)?.childCount == 2 }
        alert()!!.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(0).performClick()
        // The payment's hash is set on the request screen's holder; it is needed for the record
        // that follows.
        AppStart.runUntil("its hash") { view.fioRequestHolder.txHash.isNotEmpty() }
        // Going back to the request screen lets it record the payment, after which the node marks
        // the request sent_to_blockchain.
        AppStart.returnTo(view)
        AppStart.runUntil("the OBT record") { fio.requests.single().status == "sent_to_blockchain" }
        // Once recorded, the request is listed in the completed tab.
        val completed = manager.supportFragmentManager.fragments.filterIsInstance<FioRequestFragment>().first { it.requestType == FioRequestStatus.COMPLETED }
        AppStart.row(completed.requireView().findViewById(R.id.cvFioRequests), "bars coffee beans")
    }

    @Test
    fun aFioAddressOfTheWrongFormIsRefused() {
        val screen = addresses()
        val (manager, sent) = requests(screen, FioRequestStatus.SENT)
        sent.requireView().findViewById<View>(R.id.btnCreate).performClick()
        val create = AppStart.follow(manager, FioCreateRequestActivity::class.java)
        create.findViewById<EditText>(R.id.edtFioAddress).setText("bob@@fio--testnet")
        // The malformed address is refused on the screen, with an error on the field, before any
        // fee alert.
        create.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(create.getString(R.string.msg_error_address_not_validate), create.findViewById<EditText>(R.id.edtFioAddress).error?.toString())
        // No request reaches the node.
        assertTrue(fio.requests.isEmpty())
    }
}
