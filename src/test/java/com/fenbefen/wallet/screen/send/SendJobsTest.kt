/*
 * Sends coins and a token on EVM chains from Home and checks what the chain node received. Each
 * send imports the wallet from the twelve-word seed, loads Home's balances and waits for the fee.
 * It then types the receiver and amount, waits out the address pause, presses Next, confirms the
 * dialog and types a PIN. The node's recorded transaction is checked for sender, receiver, value,
 * nonce and chain id. Other tests cover an amount above the balance, a wrong PIN, a name resolved
 * to an address, and the MCASH address book with a favourite.
 */
package com.fenbefen.wallet.screen.send

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.SignConfirmDialog
import app.config.CoinType
import app.order.lending.ContactBookAdapter
import app.wallet.McashWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.model.Transaction
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.screen.welcome.AppStart
import com.fenbefen.wallet.view.customviews.FIOCheckImageView
import io.realm.Realm
import java.math.BigInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.web3j.crypto.SignedRawTransaction
import standin.EthereumNode

/** Sends on the EVM chains from the app's start, against the stand-in nodes and explorers. */
@RunWith(RobolectricTestRunner::class)
class SendJobsTest {
    private val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
    /**
     * This is the ETH address the seed gives. The BSC and MATIC test funds this same address, so
     * those chains must derive it too.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    private val to = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
    /**
     * One ether in wei is 10^18; shiftRight(2) is a quarter of it and shiftRight(1) a half.
     */
    private val ether = BigInteger.TEN.pow(18)

    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /** Home, a wallet of [chain] from the seed, then the send screen of [token] once its fee is known. */
    private val home by lazy { AppStart.reachHome() }

    private fun openSend(chain: CoinType, token: Token, fee: Boolean = true): SendTokenActivity {
        chain.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        AppStart.homeBalances(home)
        SendTokenActivity.start(home, token)
        val send = AppStart.follow(home, SendTokenActivity::class.java)
        // The wait ends once the fee text contains "≈". The MCASH test passes fee = false and
        // skips it.
        if (fee) AppStart.runUntil("the fee") { send.findViewById<TextView>(R.id.tvFee)?.text?.contains("≈") == true }
        return send
    }

    /** One ether on the wallet's address, then the ETH send screen. */
    private fun openEthSend(): SendTokenActivity {
        AppStart.server.ethereum.balances[address] = ether
        return openSend(CoinType.ETH, Token(code = "ETH", symbol = "ETH", name = "Ethereum", chain = "ETH"))
    }

    /** Types the receiver and amount and presses Next; answers the confirm dialog's PIN when it opens. */
    private fun send(send: SendTokenActivity, amount: String, pin: String? = AppStart.PIN, receiver: String = to) {
        send.findViewById<EditText>(R.id.edtAddress).setText(receiver)
        send.findViewById<EditText>(R.id.edtAmount).setText(amount)
        // The screen takes the typed address after a pause in typing.
        val typed = System.currentTimeMillis()
        AppStart.runUntil("the address") { System.currentTimeMillis() - typed > 800 }
        send.findViewById<View>(R.id.btnNext).performClick()
        // A null pin stops after Next, for sends that must be refused before any dialog opens.
        if (pin == null) return
        AppStart.runUntil("the confirm dialog") { confirm(send)?.view != null }
        confirm(send)!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin(pin)
    }

    /**
     * This takes the last alert, since a sent transfer shows its message and then a second alert
     * offering to save the receiver.
     */
    private fun alert(send: SendTokenActivity) = send.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().lastOrNull()

    private fun confirm(send: SendTokenActivity) = send.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull()

    /** The one transaction [node] took, once it has it. */
    private fun broadcast(node: EthereumNode): SignedRawTransaction {
        AppStart.runUntil("the broadcast") { node.sent.isNotEmpty() }
        // single() fails the test if the node took more than one transaction.
        return node.sent.single()
    }

    @Test
    fun etherIsSentSignedByTheWalletsKeyAndShowsInTheBalanceAndHistory() {
        val node = AppStart.server.ethereum
        val send = openEthSend()
        send(send, "0.25")

        val tx = broadcast(node)
        assertEquals(address, tx.from.lowercase())
        assertEquals(to, tx.to)
        // The typed 0.25 is 10^18 >> 2 = 250,000,000,000,000,000 wei.
        assertEquals(ether.shiftRight(2), tx.value)
        // This is the address's first transaction, so its nonce is zero; chain id 1 is the ETH
        // network.
        assertEquals(BigInteger.ZERO, tx.nonce)
        assertEquals(1L, tx.chainId)
        // The balance is one ether less the 0.25 sent and 21,000 gas at the node's gas price. For
        // example, at 20 gwei the fee is 420,000 gwei, leaving 0.74958 ETH.
        assertEquals(ether - ether.shiftRight(2) - node.gasPrice * BigInteger.valueOf(21_000), node.balances[address])
        // The success message, then the offer to save the unknown receiver: not now.
        AppStart.runUntil("the success message") { alert(send)?.view != null }
        alert(send)!!.dismiss()
        AppStart.runUntil("the contact offer") { alert(send)?.view?.findViewById<ViewGroup>(R.id.layoutButtons)?.childCount == 2 }
        alert(send)!!.requireView().findViewById<ViewGroup>(R.id.layoutButtons).getChildAt(0).performClick()
        // The node's recorded transfer gives the hash that both the backend's log and the local
        // Transaction row must carry.
        val hash = node.transfers.single().hash
        AppStart.runUntil("the logged transfer") { AppStart.server.backend.transferLogs.isNotEmpty() }
        assertEquals(hash, AppStart.server.backend.transferLogs.single().get("txHash").asString)
        assertEquals(to, Realm.getDefaultInstance().where(Transaction::class.java).equalTo("txHash", hash).findFirst()!!.to)
        assertTrue(send.isFinishing)
    }

    @Test
    fun anErc20TokenIsSentAsATransferCallOnItsContract() {
        val node = AppStart.server.ethereum
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"
        // The token has 6 decimals, so 5,000,000 base units are 5 tokens; the ether on the next
        // line pays the fee.
        node.contracts[usdt] = EthereumNode.Erc20("Tether USD", "USDT", 6).apply { balances[address] = BigInteger.valueOf(5_000_000) }
        node.balances[address] = ether
        val send = openSend(CoinType.ETH, Token(code = "ETH@$usdt", symbol = "USDT", name = "Tether USD", contractAddress = usdt, decimals = 6, chain = "ETH"))
        // The fee is paid in ether: 120,000 gas at 20 gwei, once both the estimate and the gas price are in.
        AppStart.runUntil("a fee of 0.0024 ETH") { send.findViewById<TextView>(R.id.tvFee).text.toString() == "0.0024 ETH ≈ $7.68" }
        // 1.5 tokens is 1,500,000 base units. The $7.68 shown for 0.0024 ETH works out to 3,200
        // per ether.
        send(send, "1.5")

        val tx = broadcast(node)
        // A token send goes to the contract with zero ether, and the node moves the token:
        // 5,000,000 − 1,500,000 leaves 3,500,000.
        assertEquals(usdt, tx.to)
        assertEquals(BigInteger.ZERO, tx.value)
        assertEquals(BigInteger.valueOf(3_500_000), node.contracts[usdt]!!.balances[address])
        assertEquals(BigInteger.valueOf(1_500_000), node.contracts[usdt]!!.balances[to])
        assertEquals(usdt, node.transfers.single().contract)
    }

    @Test
    fun coinsAreSentOnBscAndPolygonUnderTheirChainIds() {
        // Each pass funds that chain's node and opens a new send screen on the same Home. It then
        // checks the chain id signed into the transaction: 56 for BSC and 137 for MATIC.
        for ((chain, node, id) in listOf(Triple(CoinType.BSC, AppStart.server.bsc, 56L), Triple(CoinType.MATIC, AppStart.server.polygon, 137L))) {
            node.balances[address] = ether
            send(openSend(chain, Token(code = chain.name, symbol = chain.name, name = chain.name, chain = chain.name)), "0.5")
            assertEquals(id, broadcast(node).chainId)
            // The 0.5 arrives on the receiver as 10^18 >> 1 wei.
            assertEquals(ether.shiftRight(1), node.balances[to])
        }
    }

    @Test
    fun aSendAboveTheBalanceIsRefusedBeforeSigning() {
        val node = AppStart.server.ethereum
        val send = openEthSend()
        // 2 ether is more than the one funded, so the send stops at Next with a toast, no confirm
        // dialog and nothing sent to the node.
        send(send, "2", pin = null)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Insufficient balance"))
        assertNull(confirm(send))
        assertTrue(node.rawTransactions.isEmpty())
    }

    @Test
    fun aWrongPinDoesNotSign() {
        val node = AppStart.server.ethereum
        val send = openEthSend()
        send(send, "0.25", pin = "135790")
        // This condition holds from the start, so the call waits on nothing. The checks then
        // expect no raw transaction and the full ether still on the address.
        AppStart.runUntil("a while") { true }
        assertTrue(node.rawTransactions.isEmpty())
        assertEquals(ether, node.balances[address])
    }

    @Test
    fun aFioNameIsResolvedByTheFioApiAndTheSendGoesToItsAddress() {
        AppStart.server.fio.register("alice@wallet", "ETH", to)
        val send = openEthSend()
        val check = send.findViewById<FIOCheckImageView>(R.id.iv_fio_address)
        // A name the FIO API has no address for leaves the check hidden.
        send.findViewById<EditText>(R.id.edtAddress).setText("nobody@wallet")
        // Even for an unknown name the lookup sets the check view's address, which is what this
        // wait watches; the view stays GONE.
        AppStart.runUntil("the unknown name's lookup") { check.address != null }
        assertEquals(View.GONE, check.visibility)
        send.findViewById<EditText>(R.id.edtAddress).setText("alice@wallet")
        AppStart.runUntil("the check") { check.visibility == View.VISIBLE }
        assertEquals(to, check.address)
        // The name, not the hex address, is typed as receiver, and the node must get the resolved
        // address.
        send(send, "0.25", receiver = "alice@wallet")
        assertEquals(to, broadcast(AppStart.server.ethereum).to)
    }

    @Test
    fun theMcashAddressBookOffersTheContactsForTheTypedTextAndKeepsAFavourite() {
        val book = AppStart.server.backend
        // Three address-to-label entries on the backend; typing "ali" must offer Alice and Alina
        // and leave Bob out.
        book.labels.putAll(mapOf("MAliceAddr" to "Alice", "MAlinaAddr" to "Alina", "MBobAddr" to "Bob"))
        val send = openSend(CoinType.MCASH, Token(code = "MCASH", symbol = "MCASH", name = "MCASH", chain = "MCASH"), fee = false)
        val field = send.findViewById<AutoCompleteTextView>(R.id.edtAddress)
        field.setText("ali")
        val adapter = field.adapter as ContactBookAdapter
        // The contacts come from the backend after typing, so the count is waited for.
        AppStart.runUntil("the book's contacts") { adapter.count == 2 }
        assertEquals(listOf("Alice", "Alina"), (0 until 2).map { adapter.getItem(it)!!.label })
        assertTrue(field.isPopupShowing)
        // Alina, second in the list, starts as no favourite. Her row is then built by getView on a
        // new FrameLayout just to reach its star.
        assertFalse(adapter.getItem(1)!!.isFriend)
        // The star of Alina's row marks her as the wallet's favourite; the list comes back with her first.
        adapter.getView(1, null, FrameLayout(send)).findViewById<View>(R.id.imgStar).performClick()
        AppStart.runUntil("the favourite") { adapter.count == 2 && adapter.getItem(0)!!.isFriend }
        assertEquals("MAlinaAddr", adapter.getItem(0)!!.address)
        // The backend keeps favourites under the MCASH wallet's address, and the only one stored
        // there is Alina's address.
        assertEquals(setOf("MAlinaAddr"), book.favourites[McashWallet.address])
    }
}
