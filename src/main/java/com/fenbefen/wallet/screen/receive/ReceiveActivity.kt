/*
 * Shows where a token can be received: the address, a copy button and a QR code that follows an
 * optional amount. The token comes from the launching intent, and initViews picks the address. A
 * lazily built PaymentRequest holds the token and address, and each amount change rewrites its
 * amount and renders the QR code again. The request must not be touched before initViews sets the
 * address, or it would keep the empty one.
 */
package com.fenbefen.wallet.screen.receive

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Parcelable
import android.util.TypedValue.COMPLEX_UNIT_PX

import app.config.AppFlags
import app.extensions.hide
import app.extensions.show
import app.settings.ClipboardHelper
import app.settings.ToastHelper
import app.wallet.NetworkWallet

import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.base.BackButtonActivity
import com.fenbefen.wallet.model.crypto.Token
import com.fenbefen.wallet.view.customviews.CurrencyEditText

import kotlinx.android.synthetic.main.activity_receive.*

import qrcode.QrCodeRenderer

import java.math.BigDecimal

import wallet.model.PaymentRequest

class ReceiveActivity : BackButtonActivity() {
    /**
     * Empty until initViews picks either the watch address or the chain wallet's address.
     */
    private var address: String = ""

    private val token: Token by lazy {
        // a missing token extra fails with the intent's contents as message
        val tempToken = intent?.let {
            (it.getParcelableExtra<Parcelable>(Token::class.java.name)
                ?: throw NullPointerException(it.extras?.toString() ?: it.dataString)) as Token
        }
        // without an intent the screen closes and falls back to an empty token
        if (tempToken == null) {
            finish()
            Token()
        } else
            tempToken
    }

    /**
     * Built on first access, which is the updateQrCode call at the end of initViews, so it
     * captures the address already set there.
     */
    private val request: PaymentRequest by lazy {
        PaymentRequest(token = token, address = address)
    }

    override fun onResume() {
        super.onResume()
        tokenHeaderView.setTokenData(token)
    }

    companion object {
        /**
         * Stores the token under the class-name key that the lazy token property reads back.
         */
        fun start(context: Context, mToken: Token) {
            val intent = Intent(context, ReceiveActivity::class.java)
            intent.putExtra(Token::class.java.name, mToken)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return if (AppFlags.isProUser()) R.layout.activity_receive_pro else R.layout.activity_receive
    }

    override fun initViews() {
        // NFTs get no amount request row; other tokens do.
        if (token.isNft) {
            llRequest.hide()
        } else {
            llRequest.show()
        }

        val w = NetworkWallet.walletFor(token.chain)
        // For a watch-only token the receive address is the watched one rather than the wallet's
        // address for that chain.
        address = if (token.isWatchAddress) token.watchAddress else w.address
        tvAddressLabel.text = resources.getString(R.string.txt_my_address)
        tvAddressLabel.setTypeface(tvAddressLabel.getTypeface(), Typeface.BOLD)
        tvAddressLabel.setTextSize(COMPLEX_UNIT_PX, resources.getDimension(R.dimen._11sdp))
        tvAddress.text = address
        tvCurrency.text = token.symbol

        amount_edittext.setOnValueChange(object : CurrencyEditText.ValueListener {
            override fun onValueChanged(value: String) {
                // The field's value goes to the BigDecimal string constructor, so it has to be a
                // plain decimal string.
                updateQrCode(BigDecimal(value))
            }

            override fun onCleared() {
                updateQrCode(BigDecimal.ZERO)
            }
        })

        // Draws the first QR code with no amount, which shows only the address.
        updateQrCode(BigDecimal.ZERO)

        llCopy.setOnClickListener {
            ClipboardHelper.copyToClipboard("address", address)
            ToastHelper.showMessage(getString(R.string.msg_copy_alert, getString(R.string.txt_address)))
        }


        loadAd(bannerAdView)
    }

    fun updateQrCode(amount: BigDecimal) {
        // Mutates the shared request, so its toString reflects the latest amount.
        request.amount = amount
        // Any zero amount, whatever its scale, gives the bare address;
        // a non-zero amount gives the full request string.
        QrCodeRenderer.render(
            context = this,
            content = if (amount.signum() == 0) request.address else request.toString(),
            imageView = qrCode
        )
    }
}
