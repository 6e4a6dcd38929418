/*
 * Drives WalletConnect end to end in Robolectric. Each test reaches Home through AppStart, imports
 * the ETH wallet from a fixed mnemonic and opens WalletConnectActivity with a wc: link.
 * WalletConnectBridge plays the dapp's side: request() pushes a dapp call onto the topic, and
 * sent() returns the wallet's replies addressed to the dapp's peer id. connect() must run first in
 * every session test, because later requests reuse its topic and read replies by the peer id its
 * session request carried. Signatures are recovered or verified against the expected key rather
 * than compared as strings.
 */
package com.fenbefen.wallet.screen.home.setting.walletconnect

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.approve.AlertDialogFragment
import app.approve.SignConfirmDialog
import app.config.CoinType
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.welcome.AppStart
import java.math.BigInteger
import java.util.UUID
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric
import standin.WalletConnectBridge

/** WalletConnect from a scanned wc: link, opened as the settings' scan result opens it. */
@RunWith(RobolectricTestRunner::class)
class WalletConnectTest {
    @Before
    fun setUp() = AppStart.prepare()

    @After
    fun tearDown() = AppStart.server.stop()

    /**
     * JUnit builds a new instance for each test, so each test gets its own random topic and dapp
     * peer id.
     */
    private val topic = UUID.randomUUID().toString()
    private val dapp = UUID.randomUUID().toString()
    /**
     * Both the session approval and the personal_sign recovery must produce this address for the
     * mnemonic connect() imports. It is kept lowercase because the approved account is lowercased
     * before the comparison.
     */
    private val address = "0x9858effd232b4033e47d90003d41ec34ecaeda94"

    /**
     * Waits for the alert the screen shows, found by the tag
     * AlertDialogFragment::class.toString(), to hold a button in layoutButtons whose texts contain
     * the given text, then clicks that button. The non-null assertion holds because runUntil
     * returns only once button is set.
     */
    private fun press(screen: WalletConnectActivity, text: String) {
        var button: View? = null
        AppStart.runUntil("the $text button") {
            val alert = screen.supportFragmentManager.findFragmentByTag(AlertDialogFragment::class.toString())
            val row = alert?.view?.findViewById<ViewGroup>(R.id.layoutButtons)
            button = row?.let { r -> (0 until r.childCount).map { r.getChildAt(it) }.firstOrNull { text in AppStart.texts(it) } }
            button != null
        }
        button!!.performClick()
    }

    private fun connect(): WalletConnectActivity {
        val home = AppStart.reachHome()
        val mnemonic = (List(11) { "abandon" } + "about").joinToString(" ")
        CoinType.ETH.getNetworkParams().importMnemonic(mnemonic).blockingGet().persist()
        // The link carries the topic, version 1, a URL-encoded bridge and a key. The activity is
        // started from Home and then followed.
        WalletConnectActivity.start(home, "wc:$topic@1?bridge=https%3A%2F%2Fbridge.example&key=0a1b2c")
        val screen = AppStart.follow(home, WalletConnectActivity::class.java)
        val peer = mapOf("name" to "Example DEX", "url" to "https://dex.example", "description" to "Swaps", "icons" to listOf<String>())
        // The dapp's session request has id 1 and peer id dapp, and the wallet's approval goes
        // back to that peer, which is why sent(dapp) finds it.
        WalletConnectBridge.request(topic, 1, "wc_sessionRequest", mapOf("peerId" to dapp, "chainId" to 1, "peerMeta" to peer))
        press(screen, "Connect")
        return screen
    }

    @Test
    fun aDappSessionIsApprovedWithTheEthereumAddress() {
        val screen = connect()
        // single() also proves the wallet sent nothing else to the dapp besides the approval.
        val approval = WalletConnectBridge.sent(dapp).single()
        assertEquals(1L, approval["id"].asLong)
        assertEquals(address, approval["result"].asJsonObject["accounts"].asJsonArray[0].asString.lowercase())
        assertEquals(1, approval["result"].asJsonObject["chainId"].asInt)
        assertEquals("Online", screen.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("Example DEX", screen.findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun aSessionSignsAPersonalMessageAndSendsATransaction() {
        val screen = connect()
        // Request id 2 asks the approved address for a personal signature over hex-encoded message
        // bytes.
        WalletConnectBridge.request(topic, 2, "personal_sign", "0x48656c6c6f", address)
        press(screen, "OK")
        // The result is 65 bytes as hex: r in bytes 0 to 31, s in 32 to 63 and v in byte 64, which
        // is how the SignatureData below is assembled.
        val signature = WalletConnectBridge.sent(dapp).last()["result"].asString.removePrefix("0x")
        val bytes = signature.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Recovery applies the Ethereum signed-message prefix to "Hello", so the check passes only
        // if the wallet signed those bytes with the key behind address.
        val key = Sign.signedPrefixedMessageToKey("Hello".toByteArray(),
            Sign.SignatureData(bytes[64], bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64)))
        assertEquals(address, "0x" + Keys.getAddress(key))

        // 10^18 wei gives the wallet one ether, enough for the value below plus fees.
        AppStart.server.ethereum.balances[address] = BigInteger.TEN.pow(18)
        val to = "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23"
        WalletConnectBridge.request(topic, 3, "eth_sendTransaction", mapOf("from" to address, "to" to to, "value" to "0x2386f26fc10000", "data" to ""))
        AppStart.runUntil("the confirm dialog") { confirm(screen)?.view != null }
        confirm(screen)!!.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        AppStart.typePin()
        // Three replies are expected by now: the approval, the signature and the transaction hash.
        AppStart.runUntil("the answer") { WalletConnectBridge.sent(dapp).size == 3 }
        // The node saw exactly one transaction, and its value must be 10^16 wei, the amount the
        // request carried.
        assertEquals(BigInteger.TEN.pow(16), AppStart.server.ethereum.sent.single().value)
        assertEquals(AppStart.server.ethereum.transfers.single().hash, WalletConnectBridge.sent(dapp).last()["result"].asString)
    }

    @Test
    fun aBinanceCancelOrderIsSignedWithTheBnbKey() {
        val screen = connect()
        // The BNB key is imported after the session exists but before the bnb_sign request that
        // needs it.
        CoinType.BNB.getNetworkParams().importMnemonic((List(11) { "abandon" } + "about").joinToString(" ")).blockingGet().persist()
        // The sign doc is a single-line JSON string, and the hash below is taken over exactly
        // these bytes, so the wallet must sign the document byte for byte as received.
        val order = """{"account_number":"1","chain_id":"Binance-Chain-Tigris","data":"","memo":"","msgs":[{"refid":"ABC-1",""" +
            """"sender":"bnb1grpf0955h0ykzq3ar5nmum7y6gdfl6lxfn46h2","symbol":"BNB_BTCB-1DE"}],"sequence":"5","source":"1"}"""
        WalletConnectBridge.request(topic, 2, "bnb_sign", com.google.gson.JsonParser.parseString(order))
        press(screen, "OK")
        // The result is itself a JSON string holding signature and publicKey as hex.
        val result = com.google.gson.JsonParser.parseString(WalletConnectBridge.sent(dapp).last()["result"].asString).asJsonObject
        val signature = Numeric.hexStringToByteArray(result["signature"].asString)
        // 64 bytes are r then s, 32 bytes each, with no recovery byte.
        assertEquals(64, signature.size)
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(order.toByteArray())
        val curve = ECDomainParameters(CustomNamedCurves.getByName("secp256k1"))
        // decodePoint accepts the public key in either compressed or uncompressed SEC encoding.
        val key = curve.curve.decodePoint(Numeric.hexStringToByteArray(result["publicKey"].asString))
        val verifier = ECDSASigner().apply { init(false, ECPublicKeyParameters(key, curve)) }
        assertTrue("the signature verifies against the key", verifier.verifySignature(hash,
            BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64))))
    }

    /**
     * Returns the first SignConfirmDialog in the activity's fragment manager, or null while none
     * is attached.
     */
    private fun confirm(screen: WalletConnectActivity) = screen.supportFragmentManager.fragments.filterIsInstance<SignConfirmDialog>().firstOrNull()

    @Test
    fun aLinkThatIsNotWalletConnectOpensNothing() {
        val home = AppStart.reachHome()
        WalletConnectActivity.start(home, "https://dex.example")
        AppStart.runUntil("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid QR", ShadowToast.getTextOfLatestToast())
        // Nothing was started from Home, so start() itself rejects a link that is not wc: and only
        // shows the toast.
        assertNull(org.robolectric.Shadows.shadowOf(home).nextStartedActivity)
    }
}
