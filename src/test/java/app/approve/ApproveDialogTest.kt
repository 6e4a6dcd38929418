/*
 * Drives ApproveDialog against the app's test server. A persisted Ethereum wallet with a PIN and a
 * funded balance builds an approve call for an unlimited allowance, and the dialog must show
 * sender, token contract, fee and the transaction's own amount as the chosen allowance. After the
 * approve button and the PIN pad, exactly one raw transaction must reach the server, its hash must
 * be what the success callback got, and its data must approve the router for the transaction
 * amount, not the unlimited one.
 */
package app.approve

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import app.settings.PinStorage
import app.setup.ViewIds
import app.wallet.EthWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BaseActivity
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigInteger
import midas.base.model.Token
import midas.chain.eth.BaseEthChannel
import midas.chain.eth.EthereumTransaction
import midas.chain.eth.data.AbiParameter
import midas.math.toPrefixedHexString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.web3j.crypto.Hash
import org.web3j.crypto.TransactionDecoder

/** The app's screens are BaseActivity ones; the approve dialog shows the loading through it. */
class ApproveHostActivity : BaseActivity() {
    /**
     * Any layout serves; the activity only hosts the dialog, so initViews does nothing.
     */
    override fun getLayoutId() = R.layout.dialog_base_bottom_sheet
    override fun initViews() {}
}

@RunWith(RobolectricTestRunner::class)
class ApproveDialogTest {

    /**
     * Indexed by digit, so the character '2' minus '0' picks num2.
     */
    private val digitKeys = intArrayOf(
        R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
        R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9
    )

    @Test
    fun approveShowsTheCallAndAfterThePinBroadcastsTheApprovalOfTheTransactionValue() {
        AppStart.prepare()
        val activity = Robolectric.buildActivity(ApproveHostActivity::class.java).setup().get()
        // The PIN the PIN dialog checks the typed digits against.
        PinStorage.savePin("246810")
        EthWallet.importPrivateKey("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1").blockingGet().persist()
        // The node refuses a transaction whose gas the sender cannot pay.
        AppStart.server.ethereum.balances[EthWallet.address.lowercase()] = BigInteger.TEN.pow(18)
        // The channel encodes the expected calldata, so test and dialog build it the same way.
        val channel = EthWallet.channel as BaseEthChannel
        val router = "0x7a250d5630b4cf539739df2c5dacb4c659f2488d"
        val usdt = "0xdac17f958d2ee523a2206206994597c13d831ec7"

        // As the swap screen asks to approve the router for the amount being swapped.
        val unlimited = BigInteger.ONE.shiftLeft(256) - BigInteger.ONE
        val calldata = channel.encodeAbi("approve", listOf(
            AbiParameter.address().copy(value = router),
            AbiParameter.uint256().copy(value = unlimited.toPrefixedHexString())
        ))
        // With the token's 6 decimals, 1,500,000 is 1.5 USDT, the value the radio choice shows.
        val amountIn = BigInteger.valueOf(1_500_000)
        // Fee inputs: a gas price of 20,000,000,000 wei with a gas limit of 52,500.
        val tx = EthereumTransaction(EthWallet.address, usdt, null, amountIn, BigInteger.valueOf(20_000_000_000), 52_500, calldata)
        var approvedTx: String? = null
        val dialog = ApproveDialog.Builder(activity.supportFragmentManager, EthWallet)
            .setTransaction(tx)
            .setToken(Token(tokenId = usdt, chainCode = "ETH", symbol = "USDT", decimals = 6))
            .setOnApproveSuccess { approvedTx = it }
            .build()
        activity.supportFragmentManager.executePendingTransactions()
        // The views are read only once the dialog is resumed.
        AppStart.runUntil("the dialog to open") { dialog.isResumed }
        val view = dialog.requireView()

        assertEquals("Approve USDT", view.findViewById<TextView>(ViewIds.tvTitle).text.toString())
        assertEquals(EthWallet.address, view.findViewById<TextView>(ViewIds.tvFrom).text.toString())
        assertEquals(usdt, view.findViewById<TextView>(ViewIds.tvTo).text.toString())
        // 20,000,000,000 × 52,500 = 1,050,000,000,000,000 wei, which is 0.00105 ETH.
        assertTrue(view.findViewById<TextView>(ViewIds.tvFee).text.contains("0.00105"))
        val valueChoice = view.findViewById<AppCompatRadioButton>(ViewIds.rbTransactionValue)
        assertTrue(valueChoice.text.contains("1.5"))
        // The transaction's value is the preselected allowance.
        assertTrue(valueChoice.isChecked)

        view.findViewById<Button>(ViewIds.btnApprove).performClick()
        idleMainLooper()
        // The approve button opens a PIN dialog, the latest dialog shown.
        val pinDialog = ShadowDialog.getLatestDialog() as PinDialog
        "246810".forEach { pinDialog.findViewById<Button>(digitKeys[it - '0']).performClick() }
        AppStart.runUntil("the approval to be broadcast") { approvedTx != null }

        // single() fails unless exactly one raw transaction reached the server.
        val raw = AppStart.server.ethereum.rawTransactions.single()
        // The callback gets the transaction hash, the Keccak-256 of the signed raw transaction.
        assertEquals(Hash.sha3(raw), approvedTx)
        val sent = TransactionDecoder.decode(raw)
        assertEquals(usdt, sent.to)
        // An approve call moves no ether.
        assertEquals(BigInteger.ZERO, sent.value)
        assertEquals(channel.encodeAbi("approve", listOf(
            AbiParameter.address().copy(value = router),
            AbiParameter.uint256().copy(value = amountIn.toPrefixedHexString())
        )), sent.data.let { if (it.startsWith("0x")) it else "0x$it" })
        // The dialog closes itself after a successful approval.
        assertFalse(dialog.isAdded)
    }
}
