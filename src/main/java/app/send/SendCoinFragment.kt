/*
 * Sends a coin with an optional numeric tag, which the user types or scans from a QR code, and
 * warns before sending to an address flagged as inactive. verifyAmount and submitTransaction share
 * the confirmed flag. Confirming the warning sets the flag and submits, so that send carries the
 * extra fixed amount. The next verifyAmount call sees the flag, reports the send as confirmed and
 * clears the flag.
 */
package app.send

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.view.View
import app.approve.AlertDialogFragment
import app.approve.DialogType
import app.approve.LoadingDialog
import app.extensions.formatWithUnit
import app.extensions.isNumeric
import app.extensions.selectIf
import app.config.DeviceSecurity
import app.wallet.NetworkWallet
import com.fenbefen.wallet.android.R
import com.fenbefen.wallet.screen.qrcode.ScanQrCodeActivity
import com.fenbefen.wallet.view.customviews.QrTransactionEditTextView
import java.math.BigInteger
import java.math.MathContext
import java.util.HashMap

class SendCoinFragment : MemoFragment() {
    private var confirmed: Boolean = false

    override fun submitTransaction() {
        // Each submit starts from an empty extras map, so a tag from an earlier send is never
        // reused; a tag that is empty or not an integer adds no DestinationTag.
        setExtras(HashMap())
        memoView?.text?.toBigIntegerOrNull()
            ?.also {
                getExtras()!!["DestinationTag"] = it
            }

        var amount: BigInteger? = viewModel.amountWei
        val isNft = currentToken.isNft
        // For an NFT the token description is parsed as the amount instead. BigInteger throws
        // NumberFormatException if it is not an integer, and it is also the fallback when
        // amountWei is null.
        if (isNft) {
            amount = null
        }
        amount = amount ?: BigInteger(currentToken.description)
        // Example: with amountWei 5 and confirmed true, the amount sent is 5 + 20000000 =
        // 20000005; with confirmed false it stays 5.
        presenter.sendToken2(
            amount + confirmed.selectIf(20000000L, 0L).toBigInteger(),
            viewModel.fee.toBigInteger(),
            viewModel.selectedAddress,
            NetworkWallet.walletFor(currentToken.chain).privateKey,
            getExtras() ?: HashMap()
        )
    }

    fun setConfirmed(confirmed: Boolean) {
        this.confirmed = confirmed
    }

    override fun onPreInit() {
        // The fee field is created so edtFee exists, but it stays hidden.
        edtFee = addSubView(
            getString(R.string.txt_fee),
            viewModel.gasPrice,
            "drops"
        ).apply {
            visibility = View.GONE
        }

        memoView = addSubExtraView(
            "Tag",
            inputType = InputType.TYPE_CLASS_NUMBER
        ).apply {
            enable = true
        }
        (memoView as? QrTransactionEditTextView)?.apply {
            // The QR button is shown only while the tag field is enabled, which the apply block
            // above has just set.
            getQrCode()?.visibility = if (enable) View.VISIBLE else View.GONE
            getQrCode()?.setOnClickListener {
                ScanQrCodeActivity.startScanFromFragment(this@SendCoinFragment, requestCode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == this.requestCode && resultCode == Activity.RESULT_OK -> {
                // A missing extra falls back to an empty string, and the tag field is only filled
                // when isNumeric accepts the scanned value.
                val price = data?.getStringExtra(DeviceSecurity.ExportAction.SEND_DATA.toString()) ?: ""

                if (price.isNumeric()) {
                    memoView?.etTextTev?.setText(price)
                }
            }
        }
    }

    override fun getFeeDecimals(): Int
        = 0
    override fun getFeeAmount(): Long
        = 10L

    override fun verifyAmount(fee: BigInteger, confirmActive : (Boolean) -> Unit) {

        // The second pass after the warning is confirmed lands here, and the flag is reset so the
        // next send warns again.
        if (this.confirmed) {
            confirmActive(true)
            this.confirmed = false
        } else {
            // The loading dialog stays up while the warning is open and is dismissed by either
            // button.
            LoadingDialog.show(sendTokenActivity)
            AlertDialogFragment.Builder(childFragmentManager)
                .setType(DialogType.WARNING)
                .setTitle(getString(R.string.address_inactive_title))
                .setMessage(
                    getString(
                        R.string.address_inactive_message,
                        fee
                            .toBigDecimal(token.decimals, MathContext.UNLIMITED)
                            .formatWithUnit(chain = currentToken.chain, decimal = token.decimals)
                    )
                )
                .addButton(getString(R.string.btn_cancel)) {
                    LoadingDialog.dismiss(sendTokenActivity)
                }
                .addButton(getString(R.string.txt_confirm)) {
                    LoadingDialog.dismiss(sendTokenActivity)
                    setConfirmed(true)
                    submitTransaction()
                }
                .build()
        }
    }

}
